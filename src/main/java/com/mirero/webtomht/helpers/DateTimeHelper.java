/*
 * Turns epoch-millisecond timestamps into short display strings: getReadableDateTime gives month,
 * day and 24-hour time, and getReadableDate gives only month and day, both through one private
 * formatting routine.
 */
package com.mirero.webtomht.helpers;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeHelper {
    public final static String FORMAT_DATE_TIME = "MMM dd, HH:mm";
    public final static String FORMAT_DATE = "MMM dd";

    private static String getReadableDate(long timeInMillis, String format) {
        if (TextUtils.isEmpty(format)) {
            format = FORMAT_DATE_TIME;
        }
        // A new SimpleDateFormat is built on each call, with the device's default locale and time
        // zone, so no formatter instance is shared between threads.
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(new Date(timeInMillis));
    }

    public static String getReadableDateTime(long timeInMillis) {
        return getReadableDate(timeInMillis, FORMAT_DATE_TIME);
    }

    public static String getReadableDate(long timeInMillis) {
        return getReadableDate(timeInMillis, FORMAT_DATE);
    }
}
