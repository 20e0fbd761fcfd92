/*
 * Sets up a QMUI top bar in one call: the title, a left button with id icon_back that finishes the
 * activity, and a background colour.
 */
package com.norvorix.singlelead.util;

import android.app.Activity;

import androidx.core.content.ContextCompat;

import com.norvorix.singlelead.R;
import com.qmuiteam.qmui.widget.QMUITopBar;

/**
 * 标题栏：标题、返回按钮（关闭页面）和背景色
 */
public class MUITopBar {

    public static void init(Activity activity, QMUITopBar topBar, String title, int backIconRes, int bgColorRes) {
        topBar.setTitle(title);
        topBar.addLeftImageButton(backIconRes, R.id.icon_back).setOnClickListener(v -> activity.finish());
        // bgColorRes is a colour resource id, not a colour value; it is resolved through the
        // activity's resources.
        topBar.setBackgroundColor(ContextCompat.getColor(activity, bgColorRes));
    }
}
