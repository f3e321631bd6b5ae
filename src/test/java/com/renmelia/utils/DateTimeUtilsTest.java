/*
 * Checks DateTimeUtils' today and tomorrow tests and its date text, using instants built in UTC so
 * that the day boundaries are fixed.
 */
package com.renmelia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateTimeUtilsTest {

    private static long utc(int year, int month, int day, int hour) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes all fields, so minutes, seconds and milliseconds are 0; months are
        // counted from 0, as in the Calendar constants.
        c.clear();
        c.set(year, month, day, hour, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void todayComparesDayAndYearInTheGivenZone() {
        TimeZone utc = TimeZone.getTimeZone("UTC");
        Calendar lastYear = Calendar.getInstance();
        lastYear.setTimeInMillis(utc(2025, Calendar.MARCH, 5, 10));
        // 10:00 and 23:00 on 5 March 2025 UTC fall on the same day.
        assertTrue(DateTimeUtils.isToday(lastYear, utc(2025, Calendar.MARCH, 5, 23), utc));
        // The same day and month a year later is not today, so the year is compared too.
        assertFalse(DateTimeUtils.isToday(lastYear, utc(2026, Calendar.MARCH, 5, 10), utc));
    }

    @Test
    public void tomorrowRollsOverTheYear() {
        // isTomorrow takes no zone, so the default zone is set to UTC, the zone of the instants
        // utc() builds.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        assertTrue(DateTimeUtils.isTomorrow(new java.util.Date(utc(2026, Calendar.JANUARY, 1, 8)), utc(2025, Calendar.DECEMBER, 31, 8)));
        // 1 January in the reference's own year fails, so the year is part of the check.
        assertFalse(DateTimeUtils.isTomorrow(new java.util.Date(utc(2025, Calendar.JANUARY, 1, 8)), utc(2025, Calendar.DECEMBER, 31, 8)));
    }

    @Test
    public void fullDateWithoutYearDropsTheYear() {
        // Locale.US makes the day and month names English; 4 July 2025 is a Friday.
        Locale.setDefault(Locale.US);
        String text = DateTimeUtils.getFullDateWithoutYear(utc(2025, Calendar.JULY, 4, 12), TimeZone.getTimeZone("UTC"));
        assertEquals("Friday, July 4", text);
    }
}
