/*
 * Checked exception for parse failures that keeps both a message and its underlying cause.
 */
package com.renmelia.driver.exceptions;

public class ParsingException extends Exception {

    public ParsingException(final String detailMessage, final Exception e) {
        super(detailMessage, e);
    }

}
