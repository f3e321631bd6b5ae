package com.renmelia.utils;

public class StringUtils {

    /**
     * True for a whole number above zero written with digits only, such as "4" or "12". Null,
     * empty, signed, spaced or decimal text gives false, as does a value too large for an int, so
     * a true result can always be read with Integer.valueOf.
     */
    public static boolean isNaturalNumber(String text) {
        if (text == null || !text.matches("[0-9]+")) {
            return false;
        }
        try {
            return Integer.parseInt(text) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
