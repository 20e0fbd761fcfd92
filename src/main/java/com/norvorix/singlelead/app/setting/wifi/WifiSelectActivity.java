/*
 * Shows the activity_wifi_select layout with no further behaviour, because the initView, initData
 * and initListener hooks that BaseActivity calls are all empty.
 */
package com.norvorix.singlelead.app.setting.wifi;

import com.norvorix.singlelead.R;
import com.norvorix.singlelead.common.BaseActivity;

public class WifiSelectActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_wifi_select;
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initListener() {

    }
}
