/*
 * Builds random alphanumeric strings from the 62-character alphabet below, with one shared
 * SecureRandom. Each character is picked independently.
 */
package com.norvorix.singlelead.util;

import java.security.SecureRandom;

public class MD5Util {

    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private static final SecureRandom random = new SecureRandom();

    /**
     * 指定长度的随机字母数字串
     */
    public static String getRandomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // nextInt(62) yields 0..61, so every index is valid. A length of 0 returns "", and a
            // negative length throws in the StringBuilder constructor.
            builder.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return builder.toString();
    }
}
