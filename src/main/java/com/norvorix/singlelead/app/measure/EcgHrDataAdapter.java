/*
 * Supplies the two measurement pages to a pager: the ECG waveform at position 0 and the heart-rate
 * bars at position 1.
 */
package com.norvorix.singlelead.app.measure;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class EcgHrDataAdapter extends FragmentPagerAdapter {

    /**
     * Each page is created on first request and then cached, so later requests return the same
     * instance.
     */
    private EcgDataFragment ecgDataFragment;
    private HrDataFragment hrDataFragment;

    public EcgHrDataAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                if (null == ecgDataFragment) {
                    ecgDataFragment = new EcgDataFragment();
                }
                return ecgDataFragment;
            case 1:
                if (null == hrDataFragment){
                    hrDataFragment = new HrDataFragment();
                }
                return hrDataFragment;
            default:
                // Not reached through normal paging, because getCount reports exactly two pages.
                return null;
        }
    }


    @Override
    public int getCount() {
        return 2;
    }

}
