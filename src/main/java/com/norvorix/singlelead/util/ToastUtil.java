/*
 * Shows toast messages on screen; the two methods differ only in how long the message stays
 * visible.
 */
package com.norvorix.singlelead.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    /**
     * 普通提示
     */
    public static void showNormal(Context context, String message) {
        // LENGTH_SHORT keeps the message up for about two seconds.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * 警告提示，显示时间更长
     */
    public static void showWarn(Context context, String message) {
        // LENGTH_LONG keeps the message up for about 3.5 seconds.
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
