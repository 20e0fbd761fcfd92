/*
 * Three shared date-time patterns, one for each place a time is read or shown; Locale.US keeps the
 * digits and separators the same whatever the phone's language.
 */
package com.norvorix.singlelead.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class TimeUtils {

    // 本地心电文件的测量时间
    public static final SimpleDateFormat measureTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    // 心电文件头的记录时间，年份只取两位
    public static final SimpleDateFormat headerTimeFormat = new SimpleDateFormat("yy-MM-dd HH:mm:ss", Locale.US);

    // 设备文件列表的记录时间
    public static final SimpleDateFormat recordTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
}
