/*
 * Checks that a whole value matches the pattern in params[0], returning the error text or null.
 */
package com.renmelia.driver.validators.flows;

import com.renmelia.utils.Log;

import java.util.regex.Pattern;

public class RegexFlowValidator extends FlowValidator {

    public RegexFlowValidator(String[] params, String error) {
        super(params, error);
    }

    @Override
    public String validate(String val) {
        String err = null;
        if (params == null || params.length == 0) {
            Log.e(TAG, "No reg exp");
        } else {
            try {
                // The pattern is compiled again on every call, and any exception thrown in this
                // block is logged while the value passes.
                Pattern pattern = Pattern.compile(params[0]);
                // matches needs the entire input to match: with "[0-9]{3}", "123" passes but
                // "1234" fails.
                if (!pattern.matcher(val).matches()) {
                    err = error;
                }
            } catch (Exception e) {
                Log.e(TAG, "Invalid reg exp " + params[0]);
            }
        }

        return err;
    }
}
