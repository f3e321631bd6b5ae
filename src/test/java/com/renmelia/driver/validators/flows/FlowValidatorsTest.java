/*
 * Checks FlowValidatorFactory's choice of validator by name, and how the min, max and regex
 * validators treat their bounds and values. validate returns null for a value that passes and the
 * configured message, here "bad", for one that fails.
 */
package com.renmelia.driver.validators.flows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlowValidatorsTest {

    private static String check(String name, String param, String value) {
        // A null param gives a null parameter array, which means no limit.
        return FlowValidatorFactory.getValidator(name, param == null ? null : new String[] {param}, "bad").validate(value);
    }

    @Test
    public void factoryPicksByExactNameAndPassesUnknownNames() {
        assertTrue(FlowValidatorFactory.getValidator("min", null, null) instanceof MinValueFlowValidator);
        assertTrue(FlowValidatorFactory.getValidator("max", null, null) instanceof MaxValueFlowValidator);
        assertTrue(FlowValidatorFactory.getValidator("regex", null, null) instanceof RegexFlowValidator);
        // Names are matched with their exact case: "MIN" and a null name both give a validator
        // that lets "1" pass under a limit of 10.
        assertNull(check("MIN", "10", "1"));
        assertNull(check(null, "10", "1"));
    }

    @Test
    public void minAndMaxAreInclusiveAndRefuseEmptyValues() {
        // Both bounds are inclusive: 10 passes for min 10 and for max 10.
        assertNull(check("min", "10", "10"));
        assertEquals("bad", check("min", "10", "9.5"));
        assertNull(check("max", "10", "10"));
        assertEquals("bad", check("max", "10", "10.5"));
        // An empty or null value fails whenever a limit is set.
        assertEquals("bad", check("min", "10", ""));
        assertEquals("bad", check("max", "10", null));
        assertNull("no limit: every value passes", check("max", null, ""));
        assertEquals("a value that is not a number fails", "bad", check("min", "10", "ten"));
    }

    @Test
    public void regexMustMatchTheWholeValue() {
        assertNull(check("regex", "[0-9]{4}", "1234"));
        assertEquals("bad", check("regex", "[0-9]{4}", "12345"));
        // "[" does not compile as a pattern, and the validator passes the value instead of
        // failing.
        assertNull("an invalid pattern passes", check("regex", "[", "x"));
    }
}
