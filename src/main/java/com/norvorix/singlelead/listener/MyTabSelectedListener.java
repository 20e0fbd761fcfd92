/*
 * Only reselection gets an empty body, so a concrete subclass still has to implement the selected
 * and unselected tab callbacks.
 */
package com.norvorix.singlelead.listener;

import com.google.android.material.tabs.TabLayout;

/**
 * MyTabLayout 的选中监听，onTabReselected 默认不处理
 */
public abstract class MyTabSelectedListener implements TabLayout.OnTabSelectedListener {

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }
}
