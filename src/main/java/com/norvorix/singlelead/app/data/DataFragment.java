/*
 * Hosts a pager of server and local ECG file lists under a top bar titled with the first entry of
 * the titles array. The segment tab bar and the pager follow each other both ways, but the tab bar
 * is hidden, so pages change by swiping. refreshData lets outside code reload the server list.
 */
package com.norvorix.singlelead.app.data;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.norvorix.singlelead.R;
import com.norvorix.singlelead.common.BaseFragment;
import com.norvorix.singlelead.listener.MyPageChangeListener;
import com.flyco.tablayout.SegmentTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.qmuiteam.qmui.widget.QMUITopBar;

public class DataFragment extends BaseFragment {
    private SegmentTabLayout tabLayout;
    private ViewPager viewPager;
    private QMUITopBar topBar;
    private String[] mTitles;
    private DataPageAdapter pageAdapter;

    @Override
    protected void initView() {
        mTitles = getResources().getStringArray(R.array.array_file_data);
        tabLayout = findView(R.id.tabLayout);
        tabLayout.setTabData(mTitles);
        // While hidden, the tab bar shows no tab, and the top bar keeps the first title whichever
        // page is shown.
        tabLayout.setVisibility(View.GONE);
        tabLayout.setBackgroundColor(getResources().getColor(R.color.pageBackground));
        viewPager = findView(R.id.viewPager);
        topBar = findView(R.id.topBar);
        topBar.setBackgroundColor(getResources().getColor(R.color.pageBackground));
        topBar.setTitle(mTitles[0]);
    }

    @Override
    protected void initData() {
        // The page count comes from the titles array. DataPageAdapter builds fragments only for
        // positions 0 and 1, so the array must have no more than two entries.
        pageAdapter = new DataPageAdapter(getChildFragmentManager(), mTitles.length);
        viewPager.setAdapter(pageAdapter);
    }

    public void refreshData(){
        // This works only because the adapter caches its fragments, the ones the pager shows, and
        // returns the same instance each time.
        DataServerFragment serverFragment = (DataServerFragment) pageAdapter.getItem(0);
        serverFragment.refreshData();
    }

    @Override
    protected void initListener() {
        tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                viewPager.setCurrentItem(position);
            }

            @Override
            public void onTabReselect(int position) {

            }
        });

        viewPager.addOnPageChangeListener(new MyPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                tabLayout.setCurrentTab(position);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_patch_data_layout;
    }
}
