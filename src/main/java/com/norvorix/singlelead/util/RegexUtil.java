/*
 * Null-safe whole-string checks against two precompiled patterns. Null input or any partial match
 * returns false.
 */
package com.norvorix.singlelead.util;

import java.util.regex.Pattern;

public class RegexUtil {

    /**
     * A "1", then a digit 3–9, then nine more digits: exactly 11 digits. A number starting "12"
     * fails.
     */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * Five two-digit hex pairs each followed by a colon, then a final pair. Either letter case is
     * accepted; dashes or missing colons fail.
     */
    private static final Pattern MAC = Pattern.compile("^([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}$");

    /**
     * 11 位中国大陆手机号
     */
    public static boolean isMobile(String phone) {
        return phone != null && MOBILE.matcher(phone).matches();
    }

    /**
     * 蓝牙 MAC 地址，如 AA:BB:CC:DD:EE:FF
     */
    public static boolean isMac(String mac) {
        return mac != null && MAC.matcher(mac).matches();
    }
}
