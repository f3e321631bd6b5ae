/*
 * Accepts every value and ignores its params and error; the factory returns it for a null or
 * unknown rule name.
 */
package com.renmelia.driver.validators.flows;

public class PassingFlowValidator extends FlowValidator {

    public PassingFlowValidator(String[] params, String error) {
        super(params, error);
    }

    @Override
    public String validate(String val) {
        return null;
    }

}
