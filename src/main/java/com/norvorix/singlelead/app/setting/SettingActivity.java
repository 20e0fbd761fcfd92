/*
 * Settings screen whose body is the MineFragment placed into the container view. The top bar shows
 * the settings title, and its back button closes the activity.
 */
package com.norvorix.singlelead.app.setting;

import android.os.Bundle;

import com.norvorix.singlelead.R;
import com.norvorix.singlelead.app.mine.MineFragment;
import com.norvorix.singlelead.common.BaseActivity;
import com.qmuiteam.qmui.widget.QMUITopBar;

public class SettingActivity extends BaseActivity {
    private QMUITopBar topBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting;
    }

    @Override
    protected void initView() {
        topBar = findView(R.id.topBar);
        topBar.setTitle(getString(R.string.app_setting));

        // replace swaps out any fragment already in the container rather than stacking another on
        // top.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, new MineFragment())
                .commit();
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initListener() {
        // The back button is added in initListener, which needs topBar to be set in initView
        // first.
        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back).setOnClickListener(v -> finish());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


    }
}
