/*
 * Base for field checks: validate returns the stored error text on failure or null on success, and
 * takes its rule arguments from params.
 */
package com.renmelia.driver.validators.flows;

public abstract class FlowValidator {

    protected final String TAG = getClass().getSimpleName();

    public FlowValidator(String[] params, String error) {
        this.params = params;
        this.error = error;
    }

    protected String[] params;

    protected String error;

    public abstract String validate(String value);
}
