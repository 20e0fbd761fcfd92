/*
 * Backs the main ViewPager with five pages at fixed positions 0 to 4 (measure, device, data,
 * report and mine), matching the tab order MainActivity sets up.
 */
package com.norvorix.singlelead.app;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.norvorix.singlelead.app.data.DataFragment;
import com.norvorix.singlelead.app.device.DeviceFragment;
import com.norvorix.singlelead.app.measure.MeasureFragment;
import com.norvorix.singlelead.app.mine.MineFragment;
import com.norvorix.singlelead.app.report.ReportFragment;

/**
 * Creates each of the five fragments once and returns that same instance afterwards, the one the
 * pager shows (a pager restored with its fragment manager takes them without getItem). MainActivity
 * relies on this when it casts getItem(n) to call page methods.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    /**
     * getCount returns this value. Only positions 0 to 4 have pages, so a count above five would
     * make getItem return null.
     */
    private int tabCount;
    private MeasureFragment measureFragment;
    private DataFragment dataFragment;
    private ReportFragment reportFragment;
    private DeviceFragment deviceFragment;
    private MineFragment mineFragment;

    public MainPagerAdapter(int tabCount, FragmentManager fm) {
        super(fm);
        this.tabCount = tabCount;
    }

    @Override
    public Fragment getItem(int position) {
        // Creates the fragment for a position on the first request and returns the cached one
        // afterwards; any position outside 0 to 4 returns null.
        switch (position) {
            case 0:
                if (measureFragment == null) {
                    measureFragment = new MeasureFragment();
                }
                return measureFragment;
            case 1:
                if (deviceFragment == null) {
                    deviceFragment = new DeviceFragment();
                }
                return deviceFragment;
            case 2:
                if (dataFragment == null) {
                    dataFragment = new DataFragment();
                }
                return dataFragment;
            case 3:
                if (reportFragment == null) {
                    reportFragment = new ReportFragment();
                }
                return reportFragment;
            case 4:
                if (mineFragment == null) {
                    mineFragment = new MineFragment();
                }
                return mineFragment;
        }
        return null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super returns either the fragment the manager already holds for this position (for
        // example one restored after recreation) or one from getItem. Storing it keeps the field
        // pointing at the page on screen; after a rotation, getItem(2) then returns the restored
        // DataFragment instead of building a new detached one.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        switch (position) {
            case 0:
                measureFragment = (MeasureFragment) fragment;
                break;
            case 1:
                deviceFragment = (DeviceFragment) fragment;
                break;
            case 2:
                dataFragment = (DataFragment) fragment;
                break;
            case 3:
                reportFragment = (ReportFragment) fragment;
                break;
            case 4:
                mineFragment = (MineFragment) fragment;
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return tabCount;
    }
}
