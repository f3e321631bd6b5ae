/*
 * Keeps one current City in a static field shared by callers.
 */
package com.renmelia.driver.i18n;

public class I18nManager {
    private static City currentCity;

    public static City getCity() {
        return currentCity;
    }

    public static void setCity(City city) {
        currentCity = city;
    }
}
