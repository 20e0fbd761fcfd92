/*
 * A TabLayout subclass that adds no behaviour; its three constructors forward to TabLayout, so it
 * can be built in code or inflated from XML with or without a default style attribute.
 */
package com.norvorix.singlelead.view;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.tabs.TabLayout;

/**
 * 主页底部的 Tab 栏
 */
public class MyTabLayout extends TabLayout {

    public MyTabLayout(Context context) {
        super(context);
    }

    public MyTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
