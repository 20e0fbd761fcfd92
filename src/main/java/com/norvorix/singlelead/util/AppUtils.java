/*
 * Answers package queries through PackageManager: the app's own version name, and whether a given
 * package is installed. In both cases NameNotFoundException is treated as absent instead of being
 * thrown.
 */
package com.norvorix.singlelead.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtils {

    /**
     * 当前 App 的版本名，取不到时返回 ""
     */
    public static String getAppVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName can be null when the manifest sets none. Both that case and a failed
            // lookup give "" rather than null.
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * 是否安装了微信
     */
    public static boolean isWechatAvailable(Context context) {
        return isInstalled(context, "com.tencent.mm");
    }

    /**
     * 是否安装了 QQ
     */
    public static boolean isQQClientAvailable(Context context) {
        return isInstalled(context, "com.tencent.mobileqq");
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            // A successful lookup means installed, and the returned info is discarded. On Android
            // 11 and later other apps are visible only as package visibility allows; otherwise the
            // lookup fails and this reports not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
