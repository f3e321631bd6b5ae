/*
 * Lists the states a pre-booked job can be in and maps status text onto them.
 */
package com.renmelia.driver.model.job;

public enum PreBookedJobStatus {
    UNKNOWN, OPEN, ACCEPTED, CONFIRMED, ACTIVATED, COMPLETED, URGENT, PANIC, LOST, CANCELLED, INVALID;

    public static PreBookedJobStatus createFrom(String status) {
        PreBookedJobStatus[] values = PreBookedJobStatus.values();
        for (PreBookedJobStatus currentStatus : values) {
            // Case-insensitive name match; any other text, null included, falls through to
            // UNKNOWN.
            if (currentStatus.name().equalsIgnoreCase(status)) {
                return currentStatus;
            }
        }

        return UNKNOWN;
    }
}
