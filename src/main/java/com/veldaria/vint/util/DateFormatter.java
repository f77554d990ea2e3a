/*
 * Builds shared date patterns from the device's 12/24-hour setting and keeps them in public static
 * fields that stay null until setDateFormats runs. The 24-hour branch puts the day before the
 * month and uses HH, while the 12-hour branch puts the month first and adds an AM/PM marker.
 */
package com.veldaria.vint.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;

public class DateFormatter {
    public static SimpleDateFormat timeShort;
    public static SimpleDateFormat dateFormat;
    public static SimpleDateFormat dateFormatShort;
    public static SimpleDateFormat dateShort;
    public static SimpleDateFormat calendarDate;

    public static void setDateFormats(Context context){
        if (DateFormat.is24HourFormat(context)) {
            DateFormatter.dateFormat = new SimpleDateFormat("EEE, dd MMM, HH:mm");
            DateFormatter.timeShort  = new SimpleDateFormat("HH:mm");
            DateFormatter.dateShort = new SimpleDateFormat("dd MMM yyyy");
            DateFormatter.calendarDate = new SimpleDateFormat("EEE, dd MMM");
        }else{
            DateFormatter.dateFormat = new SimpleDateFormat("EEE, MMM dd, hh:mm a");
            DateFormatter.timeShort  = new SimpleDateFormat("hh:mm a");
            DateFormatter.dateShort = new SimpleDateFormat("MMM dd yyyy");
            DateFormatter.calendarDate = new SimpleDateFormat("EEE, MMM dd");
        }

        // Set outside the branch because it ignores the clock preference: year-month-day, a
        // literal T, then 24-hour hours and minutes.
        DateFormatter.dateFormatShort = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
    }
}
