/*
 * Applies a language code to Android resources in two ways. attachBaseContext returns a new
 * context built from a copy of the configuration, so the given context keeps its locale.
 * changeLanguage stores the code in ACache and rewrites the locale of the application-wide
 * resources in place.
 */
package com.norvorix.singlelead.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * 多语言：选中的语言保存在 ACache 的 "language" 中，BaseActivity 创建时读取
 */
public class LanguageUtil {

    /**
     * 返回使用指定语言的 Context
     */
    public static Context attachBaseContext(Context context, String language) {
        // The copy constructor keeps the caller's configuration unchanged, and only the returned
        // context sees the new locale.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(language));
        return context.createConfigurationContext(configuration);
    }

    /**
     * 切换语言并保存，之后新建的页面使用该语言
     */
    public static void changeLanguage(Context context, String language) {
        // The choice is saved first, so it is stored even if applying it below fails.
        ACache.get(context).put("language", language);
        Resources resources = context.getApplicationContext().getResources();
        // This is the application's live configuration object, so setLocale changes it for
        // everything that shares these resources.
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(new Locale(language));
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
