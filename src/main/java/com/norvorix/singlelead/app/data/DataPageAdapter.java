package com.norvorix.singlelead.app.data;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Caches both fragments so that getItem always returns the same instance for a position, the one
 * the pager shows (a pager restored with its fragment manager takes them without getItem). Any
 * position other than 0 or 1 yields null.
 */
public class DataPageAdapter extends FragmentPagerAdapter {
    private int count;
    private DataServerFragment serverFragment;
    private DataLocalFragment localFragment;

    public DataPageAdapter(@NonNull FragmentManager fm, int count) {
        super(fm);
        this.count = count;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position){
            case 0:
                if (serverFragment == null) serverFragment = new DataServerFragment();
                return serverFragment;
            case 1:
                if (localFragment == null) localFragment = new DataLocalFragment();
                return localFragment;
        }
        return null;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Object fragment = super.instantiateItem(container, position);
        if (position == 0) serverFragment = (DataServerFragment) fragment;
        if (position == 1) localFragment = (DataLocalFragment) fragment;
        return fragment;
    }

    @Override
    public int getCount() {
        return count;
    }
}
