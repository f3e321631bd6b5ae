/*
 * Declares a class with no members, so it defines no error code constants.
 */
package com.renmelia.constants;

public class ErrorCodes {
}
