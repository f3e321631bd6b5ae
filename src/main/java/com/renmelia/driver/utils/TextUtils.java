/*
 * Formats and joins strings: money amounts with a pattern built once from the city's currency
 * decimal count, plus comma-separated and JSON-array forms of string lists.
 */
package com.renmelia.driver.utils;

import com.renmelia.driver.i18n.I18nManager;

import java.text.DecimalFormat;
import java.util.List;

import org.json.JSONArray;

public class TextUtils {

    /**
     * Cached DecimalFormat pattern, built on first use of getDecimalFormatter and reused
     * afterwards.
     */
    private static String decimalFormat = null;

    /**
     * Returns true if the passed numeric string is in decimal format.
     * @param s
     * @return true or false
     */
    public static boolean isDecimal(String s) {
        // The whole string must match: digits with an optional point and fraction, or a point then
        // digits; "12", "12." and ".5" pass, "-1", "" and "1e3" fail.
        return s != null && s.matches("\\d+(\\.\\d*)?|\\.\\d+");
    }

    /**
     * Format amount value to cash value string
     * 
     * @param amount
     * @return
     */
    public static String formatAmount(double amount) {
        return getDecimalFormatter().format(amount);
    }
    
    /**
     * Format amount value to cash value string without decimal places
     * @param amount
     * @return
     */
    public static String formatAmountNoDecimals(double amount) {
    	// The "#" pattern drops all decimals with DecimalFormat's default half-even rounding, so
    	// 2.5 gives "2" and 3.5 gives "4".
    	DecimalFormat decimalFormat = new DecimalFormat("#");
    	return decimalFormat.format(amount);
    }

    private static DecimalFormat getDecimalFormatter() {
        if (decimalFormat == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("#,##0");
            // With 2 decimals the pattern becomes "#,##0.00", so 1234.5 formats as "1,234.50" in
            // an English locale; with 0 it stays "#,##0".
            int numDecimals = I18nManager.getCity().getCurrencyNumDecimals();
            if (numDecimals > 0) {
                sb.append(".");
                for (int i = 0; i < numDecimals; i++) {
                    sb.append("0");
                }
            }
            decimalFormat = sb.toString();
        }
        return new DecimalFormat(decimalFormat);
    }

    public static String getCSVValues(List<String> values) {
        if (values == null || values.size() == 0) {
            return "";
        }

        return getCSVValues(values.toArray(new String[values.size()]));
    }

    public static String getCSVValues(String[] values) {
        if (values == null || values.length == 0) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        // Every element but the last is followed by a comma, so ["a","b","c"] gives "a,b,c"; a
        // null element is appended as "null".
        for (int i = 0; i < values.length-1; i++) {
            sb.append(values[i]);
            sb.append(",");
        }

        if (values.length > 0) {
            sb.append(values[values.length-1]);
        }

        return sb.toString();
    }
    
    public static JSONArray getJsonArray(String[] values) {
        if (values == null || values.length == 0) {
            return new JSONArray();
        }

        JSONArray json = new JSONArray();
        for (int i = 0; i < values.length; i++) {
            json.put(values[i]);
        }
        return json;
    }
}
