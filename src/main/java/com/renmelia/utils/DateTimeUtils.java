/*
 * Formats millisecond timestamps as localized time and date strings, and tests whether a date
 * falls today or tomorrow. Each public format method first calls its setup method. That method
 * runs checkLocale, which clears every cached formatter when the default locale or the 24-hour
 * setting has changed, and then builds and stores a formatter keyed by time-zone ID if none is
 * cached. The getter then formats through that map entry. The year-less formats rewrite the
 * locale's full-date pattern through stripYear, with per-language fixed patterns when the
 * rewritten pattern is rejected.
 */
package com.renmelia.utils;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DateTimeUtils {

	private static final String TAG = DateTimeUtils.class.getSimpleName();
	/**
	 * Locale the caches were built for; null until the first checkLocale call, which then clears
	 * the caches and sets it.
	 */
	private static Locale cacheLocale = null;
	/**
	 * 24-hour setting last read from a Context; only the short-time setup supplies a Context, so
	 * the other formats compare against this stored value.
	 */
	private static boolean cache24h;

	/**
	 * Formatter caches, one per style, keyed by TimeZone ID so each zone gets its own instance
	 * with that zone already set; clearCache empties all eight together.
	 */
	private static final Map<String, DateFormat> mapDateFormatCacheShortDate = new HashMap<String, DateFormat>();
	private static final Map<String, DateFormat> mapDateFormatCacheShortTime = new HashMap<String, DateFormat>();
	private static final Map<String, DateFormat> mapDateFormatCacheMediumDate = new HashMap<String, DateFormat>();
	private static final Map<String, DateFormat> mapDateFormatCacheFullDate = new HashMap<String, DateFormat>();
	private static final Map<String, DateFormat> mapDateFormatCacheMediumDateWithoutYear = new HashMap<String, DateFormat>();
	private static final Map<String, DateFormat> mapDateFormatCacheFullDateWithoutYear = new HashMap<String, DateFormat>();
	private static final Map<String, DateFormat> mapDateFormatCacheFullDateWithoutYearShorter = new HashMap<String, DateFormat>();
	private static final Map<String, DateFormat> mapDateFormatCacheMonthOnly = new HashMap<String, DateFormat>();

	/**
	 * checkLocale runs before the lookup so that a formatter cached under an old locale or
	 * 12/24-hour setting is discarded instead of reused.
	 */
	private static void setupDateFormatShortTime(Context context, TimeZone timeZone) {
		checkLocale(context);
		if (mapDateFormatCacheShortTime.containsKey(timeZone.getID())) {
			return;
		}

		// Android's time format follows the Context's 12/24-hour preference, which is why this is
		// the one setup that needs a Context.
		DateFormat dateFormatCacheShortTime = android.text.format.DateFormat.getTimeFormat(context);
		dateFormatCacheShortTime.setTimeZone(timeZone);

		mapDateFormatCacheShortTime.put(timeZone.getID(), dateFormatCacheShortTime);
	}

	/**
	 * @param context
	 * @param dateTime
	 *            time in ms
	 * @return formatted time
	 */
	public static String getShortTime(Context context, long dateTime) {
		return getShortTime(context, dateTime, TimeZone.getDefault());
	}

	/**
	 * @param context
	 * @param dateTime
	 *            time in ms
	 * @param timeZone
	 *            time zone
	 * @return formatted time
	 */
	public static String getShortTime(Context context, long dateTime, TimeZone timeZone) {
		// Setup guarantees an entry for this zone ID, so the map lookup below finds a formatter.
		setupDateFormatShortTime(context, timeZone);
		return mapDateFormatCacheShortTime.get(timeZone.getID()).format(new Date(dateTime));
	}

	private static void setupDateFormatMediumDate(TimeZone timeZone) {
		// With a null Context, checkLocale compares cache24h with itself, so only a locale change
		// clears the caches here.
		checkLocale(null);
		if (mapDateFormatCacheMediumDate.containsKey(timeZone.getID())) {
			return;
		}
		DateFormat dateFormatCacheMediumDate = DateFormat.getDateInstance(java.text.DateFormat.MEDIUM);
		dateFormatCacheMediumDate.setTimeZone(timeZone);

		mapDateFormatCacheMediumDate.put(timeZone.getID(), dateFormatCacheMediumDate);
	}

	/**
	 * @param dateTime
	 *            time in ms
	 * @return formatted date
	 */
	public static String getMediumDate(long dateTime) {
		return getMediumDate(dateTime, TimeZone.getDefault());
	}

	/**
	 * @param dateTime
	 *            time in ms
	 * @param timeZone
	 *            time zone
	 * @return formatted date
	 */
	public static String getMediumDate(long dateTime, TimeZone timeZone) {
		setupDateFormatMediumDate(timeZone);
		return mapDateFormatCacheMediumDate.get(timeZone.getID()).format(new Date(dateTime));
	}

	private static void setupDateFormatFullDateWithoutYear(TimeZone timeZone) {
		checkLocale(null);
		if (mapDateFormatCacheFullDateWithoutYear.containsKey(timeZone.getID())) {
			return;
		}
		DateFormat dateFormatCacheFullDateWithoutYear = DateFormat.getDateInstance(java.text.DateFormat.FULL);
		dateFormatCacheFullDateWithoutYear.setTimeZone(timeZone);
		// stripYear returns the same instance, either rewritten or given a fallback pattern, so
		// the zone set above carries over.
		dateFormatCacheFullDateWithoutYear = stripYear(dateFormatCacheFullDateWithoutYear);

		mapDateFormatCacheFullDateWithoutYear.put(timeZone.getID(), dateFormatCacheFullDateWithoutYear);
	}

	/**
	 * @param dateTime
	 *            time in ms
	 * @return formatted date
	 */
	public static String getFullDateWithoutYear(long dateTime) {
		return getFullDateWithoutYear(dateTime, TimeZone.getDefault());
	}

	/**
	 * @param dateTime
	 *            time in ms
	 * @param timeZone
	 *            time zone
	 * @return formatted date
	 */
	public static String getFullDateWithoutYear(long dateTime, TimeZone timeZone) {
		setupDateFormatFullDateWithoutYear(timeZone);
		return mapDateFormatCacheFullDateWithoutYear.get(timeZone.getID()).format(new Date(dateTime));
	}

	private static void setupDateFormatFullDateWithoutYearShorter(TimeZone timeZone) {
		checkLocale(null);
		if (mapDateFormatCacheFullDateWithoutYearShorter.containsKey(timeZone.getID())) {
			return;
		}

		DateFormat dateFormatCacheFullDateWithoutYearShorter;
		// cacheLocale was just set by checkLocale, so it is non-null here. The fixed pattern has
		// no y, EEEE or MMMM, so the stripping and shortening steps below leave it unchanged.
		if ("ja".equalsIgnoreCase(cacheLocale.getLanguage())) {
			// fixed Japanese pattern instead of the locale's full date format
			dateFormatCacheFullDateWithoutYearShorter = new SimpleDateFormat("M月d日(EEE)", Locale.getDefault());
		} else {
			dateFormatCacheFullDateWithoutYearShorter = DateFormat.getDateInstance(java.text.DateFormat.FULL);
		}

		dateFormatCacheFullDateWithoutYearShorter.setTimeZone(timeZone);
		// The year goes first, then EEEE becomes EEE, then MMMM becomes MMM; e.g. 'EEEE, MMMM d,
		// y' becomes 'EEEE, MMMM d', then 'EEE, MMMM d', then 'EEE, MMM d'.
		dateFormatCacheFullDateWithoutYearShorter = makeMonthShorter(makeDayShorter(stripYear(dateFormatCacheFullDateWithoutYearShorter)));

		mapDateFormatCacheFullDateWithoutYearShorter.put(timeZone.getID(), dateFormatCacheFullDateWithoutYearShorter);
	}

	/**
	 * @param dateTime
	 *            time in ms
	 * @return formatted date
	 */
	public static String getFullDateWithoutYearShorter(long dateTime) {
		return getFullDateWithoutYearShorter(dateTime, TimeZone.getDefault());
	}

	/**
	 * @param dateTime
	 *            time in ms
	 * @param timeZone
	 *            time zone
	 * @return formatted date
	 */
	public static String getFullDateWithoutYearShorter(long dateTime, TimeZone timeZone) {
		setupDateFormatFullDateWithoutYearShorter(timeZone);
		return mapDateFormatCacheFullDateWithoutYearShorter.get(timeZone.getID()).format(new Date(dateTime));
	}

	/**
	 * Requires a SimpleDateFormat, since the cast throws otherwise; it rewrites the passed
	 * formatter in place and returns the same object.
	 */
	private static DateFormat makeDayShorter(DateFormat df) {
		SimpleDateFormat sdf = (SimpleDateFormat) df;
		String pattern = sdf.toPattern();
		String result = pattern.replace("EEEE", "EEE");
		sdf.applyPattern(result);

		return sdf;
	}

	/**
	 * Same in-place rewrite as makeDayShorter, applied to full month names.
	 */
	private static DateFormat makeMonthShorter(DateFormat df) {
		SimpleDateFormat sdf = (SimpleDateFormat) df;
		String pattern = sdf.toPattern();
		String result = pattern.replace("MMMM", "MMM");
		sdf.applyPattern(result);

		return sdf;
	}

	private static DateFormat stripYear(DateFormat df) {
		SimpleDateFormat sdf = (SimpleDateFormat) df;
		try {
			// The regex removes each run of y together with the non-letter characters around it,
			// so 'EEEE, MMMM d, y' loses ', y'. Quote marks count as non-letters, so "EEEE, d 'de'
			// MMMM 'de' y" loses "' y" and leaves an unterminated quote; applyPattern then throws
			// and the special cases take over.
			sdf.applyPattern(sdf.toPattern().replaceAll("[^\\p{Alpha}]*y+[^\\p{Alpha}]*", ""));
		} catch (IllegalArgumentException e) {
			return stripYearSpecialCases(df, e);
		}
		return sdf;
	}

	/**
	 * Builds the calendar in the default zone and delegates using the default zone.
	 */
	public static boolean isToday(Date date, long currentSystemTime) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return isToday(calendar, currentSystemTime, TimeZone.getDefault());
	}

	/**
	 * The caller's calendar has its zone changed to timeZone. Comparing the year as well as the
	 * day of year means the same date a year apart does not count as today.
	 */
	public static boolean isToday(Calendar calendar, long currentSystemTime, TimeZone timeZone) {
		Calendar calendarToday = Calendar.getInstance();
		calendarToday.setTimeInMillis(currentSystemTime);
		calendarToday.setTimeZone(timeZone);
		calendar.setTimeZone(timeZone);

		// the day of the year
		return (calendar.get(Calendar.DAY_OF_YEAR) == calendarToday.get(Calendar.DAY_OF_YEAR) &&
		// the year
				calendar.get(Calendar.YEAR) == calendarToday.get(Calendar.YEAR));
	}

	public static boolean isTomorrow(Date date, long currentSystemTime) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);

		Calendar calendarTomorrow = Calendar.getInstance();
		calendarTomorrow.setTimeInMillis(currentSystemTime);
		// Calendar.add rolls across month and year ends: from 31 December the result is day 1 of
		// the next year, which the year check then matches.
		calendarTomorrow.add(Calendar.DATE, 1); // number of days to add

		// the day of the year
		return (calendar.get(Calendar.DAY_OF_YEAR) == calendarTomorrow.get(Calendar.DAY_OF_YEAR) &&
		// the year
				calendar.get(Calendar.YEAR) == calendarTomorrow.get(Calendar.YEAR));
	}

	@SuppressWarnings("deprecation")
	private static DateFormat stripYearSpecialCases(DateFormat df, Exception e) {
		SimpleDateFormat sdf = (SimpleDateFormat) df;
		try {
			// Uses Locale.getDefault() rather than cacheLocale, so it follows the default as it is
			// at the time of the call.
			String localeLang = Locale.getDefault().getLanguage();

			if ("es".equalsIgnoreCase(localeLang)) {
				sdf.applyPattern("EEEE d 'de' MMMM");
			} else if ("pt".equalsIgnoreCase(localeLang)) {
				sdf.applyPattern("EEEE, d 'de' MMMM");
			} else if ("ca".equalsIgnoreCase(localeLang)) {
				sdf.applyPattern("EEEE d MMMM");
			} else if ("eu".equalsIgnoreCase(localeLang)) {
				sdf.applyPattern("EEEE, MMMM'ren' dd'a'");
			} else if ("lv".equalsIgnoreCase(localeLang)) {
				sdf.applyPattern("EEEE, d. MMMM");
			} else if ("lt".equalsIgnoreCase(localeLang)) {
				sdf.applyPattern("'m'. MMMM d 'd'., EEEE");
			} else if ("ru".equalsIgnoreCase(localeLang)) {
				sdf.applyPattern("EEEE, d MMMM");
			} else if ("uk".equalsIgnoreCase(localeLang)) {
				sdf.applyPattern("EEEE, d MMMM");
			} else {
				Log.e(TAG, "DateTime stripping YEAR, pattern = " + sdf.toPattern() + "  (locale language = " + localeLang + ")");
			}
		} catch (IllegalArgumentException ex) {
			// Even if a fixed pattern is rejected, the same formatter is still returned after this
			// Log.e call.
			Log.e(TAG, "pattern " + sdf.toPattern() + " locale " + Locale.getDefault().getDisplayLanguage() + " "
					+ Locale.getDefault().getDisplayCountry());
		}

		return sdf;
	}

	/**
	 * The 24-hour preference is read only when a Context is given. Locales are compared by
	 * toString, ignoring case, so switching from en_US to en_GB clears every cache, including
	 * formatters for other zone IDs.
	 */
	private static void checkLocale(Context context) {
		Locale locale = Locale.getDefault();
		boolean is24h = true;
		if (context != null) {
			is24h = android.text.format.DateFormat.is24HourFormat(context);
		} else {
			is24h = cache24h;
		}

		if (cacheLocale == null || !cacheLocale.toString().equalsIgnoreCase(locale.toString()) || is24h != cache24h) {
			cacheLocale = locale;
			cache24h = is24h;
			clearCache();
		}
	}

	/**
	 * After this, the next call to any setup method rebuilds its formatter from scratch.
	 */
	private static void clearCache() {
		mapDateFormatCacheShortDate.clear();
		mapDateFormatCacheShortTime.clear();
		mapDateFormatCacheMediumDate.clear();
		mapDateFormatCacheFullDate.clear();
		mapDateFormatCacheMediumDateWithoutYear.clear();
		mapDateFormatCacheFullDateWithoutYear.clear();
		mapDateFormatCacheFullDateWithoutYearShorter.clear();
		mapDateFormatCacheMonthOnly.clear();
	}
}
