/*
 * Formats a Date as year-month-day text in the device's default time zone, with Locale.US so the
 * digits stay ASCII.
 */
package com.norvorix.singlelead.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /**
     * 日期文本，如 2024-06-01
     */
    public static String getTime(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }
}
