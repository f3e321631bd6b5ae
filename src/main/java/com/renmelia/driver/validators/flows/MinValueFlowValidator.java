/*
 * Checks that a numeric value is at least the limit in params[0], returning the error text or
 * null.
 */
package com.renmelia.driver.validators.flows;

import com.renmelia.utils.Log;

public class MinValueFlowValidator extends FlowValidator {

    public MinValueFlowValidator(String[] params, String error) {
        super(params, error);
    }

    @Override
    public String validate(String val) {
        String err = null;
        // With no limit any value passes, even an empty one; with a limit, an empty or null value
        // fails.
        if (params == null || params.length == 0) {

        } else {
            if (val == null || val.length() == 0) {
                err = error;
            } else {
                try {
                    double min = Double.parseDouble(params[0]);
                    // A value that is not a number fails.
                    err = error;
                    double cur = Double.parseDouble(val);
                    // The limit is inclusive: with params {"5"}, "5" passes while "4.9" returns
                    // the error.
                    if (cur >= min) {
                        err = null;
                    }
                } catch (Exception e) {
                    // An unparseable limit is only logged, and the value passes.
                    Log.e(TAG, "Invalid number rules " + params[0] + " checking " + val);
                }
            }
        }

        return err;
    }
}
