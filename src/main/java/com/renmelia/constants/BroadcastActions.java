/*
 * Declares a class with no members, so it defines no broadcast action constants.
 */
package com.renmelia.constants;

public class BroadcastActions {
}
