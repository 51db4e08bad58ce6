/*
 * Counts seconds of local wall time by adding the default zone's offset for the given instant to
 * its epoch milliseconds and dividing by 1000; getCurrentTimestamp applies this to the present
 * moment.
 */
package com.garlalin.ocssmartlibrary.utils;

import java.util.Date;
import java.util.TimeZone;

/**
 * Timestamps in seconds of local wall time: epoch seconds plus the default zone's offset, since
 * the lock keeps local time.
 */
public abstract class LocalDateAndTime {

    public static long getCurrentTimestamp() {
        return getTimestampFromDate(new Date());
    }

    public static long getTimestampFromDate(Date date) {
        long millis = date.getTime();
        // The offset is looked up for this instant, so daylight saving is counted: at UTC+2, epoch
        // millis 0 gives (0 + 7_200_000) / 1000 = 7200.
        return (millis + TimeZone.getDefault().getOffset(millis)) / 1000;
    }
}
