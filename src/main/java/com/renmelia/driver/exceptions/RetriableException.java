/*
 * Checked exception with no message or cause, so callers tell it apart only by its type.
 */
package com.renmelia.driver.exceptions;

public class RetriableException extends Exception {
    
    public RetriableException() {
        // Do nothing
    }
}
