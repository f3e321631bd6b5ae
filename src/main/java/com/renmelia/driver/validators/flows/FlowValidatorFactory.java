/*
 * Picks a validator by exact, case-sensitive name: "min", "max" or "regex". A null name or any
 * other name gets a validator that always passes, and params and error go unchanged to whichever
 * validator is chosen.
 */
package com.renmelia.driver.validators.flows;

public class FlowValidatorFactory {

    public static FlowValidator getValidator(String validatorName, String[] params, String error) {
        if (validatorName == null) {
            return new PassingFlowValidator(params, error);
        }

        if ("min".equals(validatorName)) {
            return new MinValueFlowValidator(params, error);
        } else if ("max".equals(validatorName)) {
            return new MaxValueFlowValidator(params, error);
        } else if ("regex".equals(validatorName)) {
            return new RegexFlowValidator(params, error);
        }
        return new PassingFlowValidator(params, error);
    }
}
