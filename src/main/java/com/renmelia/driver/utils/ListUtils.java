/*
 * Groups pre-booked jobs into day buckets keyed by the local-midnight timestamp of each pickup
 * time.
 */
package com.renmelia.driver.utils;

import com.renmelia.driver.model.job.PreBookedJob;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ListUtils {

    public static Map<Long, List<PreBookedJob>> groupByDate(List<PreBookedJob> jobs) {
        // The TreeMap keeps days in ascending order and each day keeps its jobs in input order;
        // pickups at 09:00 and 18:30 on one day share that day's 00:00 key.
        Map<Long, List<PreBookedJob>> result = new TreeMap<Long, List<PreBookedJob>>();
        Calendar d = new GregorianCalendar();
        for (PreBookedJob job : jobs) {
            Long key = dateMidnight(d, job.getPickup().getTime());
            if (result.containsKey(key)) {
                result.get(key).add(job);
            } else {
                ArrayList<PreBookedJob> group = new ArrayList<PreBookedJob>();
                group.add(job);
                result.put(key, group);
            }
        }

        return result;
    }

    /**
     * Overwrites the shared Calendar, in the default time zone, and clears the time fields to get
     * the start of that day.
     */
    private static Long dateMidnight(Calendar d, long time) {
        d.setTimeInMillis(time);
        d.set(Calendar.HOUR_OF_DAY, 0);
        d.set(Calendar.MINUTE, 0);
        d.set(Calendar.SECOND, 0);
        d.set(Calendar.MILLISECOND, 0);
        return d.getTime().getTime();
    }
}
