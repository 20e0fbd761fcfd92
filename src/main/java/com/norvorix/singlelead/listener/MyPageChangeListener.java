/*
 * Implements the three ViewPager page-change callbacks as empty methods, so a subclass reacts only
 * to the scroll, selection or scroll-state events it overrides.
 */
package com.norvorix.singlelead.listener;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager 页面监听，只需重写用到的方法
 */
public abstract class MyPageChangeListener implements ViewPager.OnPageChangeListener {

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
