/*
 * Common view of bookings and booking requests: start time, formatted times, activity type,
 * whether current, and cancellation.
 */
package com.veldaria.vint.model;

import java.util.Date;

public interface Bookable {
    Date getStartTime();
    String getTimeFormatted();
    String getTimeFormattedShort();
    ActivityType getActivityType();

    boolean isCurrent();

    void cancel(boolean force, ApiCallback<Boolean> callback);
}
