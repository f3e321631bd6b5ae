/*
 * Schedules the next alarm for both peak-time receivers through one static entry point, first the
 * peak-time-changed receiver and then the upcoming-peak-time receiver.
 */
package com.renmelia.driver.utils;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.receivers.PeakTimeChangedReceiver;
import com.renmelia.driver.receivers.UpcomingPeakTimeReceiver;

public class AlarmUtils {

    public static void setNextAlarmIfNeeded(HailoDriverApplication application) {
        PeakTimeChangedReceiver.setNextAlarmIfNeeded(application);
        UpcomingPeakTimeReceiver.setNextAlarmIfNeeded(application);
    }
}
