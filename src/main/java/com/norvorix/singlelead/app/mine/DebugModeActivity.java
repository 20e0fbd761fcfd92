/*
 * Debug settings screen that maps four cached string flags (mac_filter, mode_request,
 * voltage_switch, local_upgrade) onto pairs of radio buttons and writes them back. initData reads
 * each flag and treats an empty value or "0" as the off choice of its pair. onPause writes "0"
 * when that off choice is checked and "1" otherwise, so this screen only ever stores those two
 * values. initData relies on the views that initView looks up.
 */
package com.norvorix.singlelead.app.mine;

import android.text.TextUtils;
import android.widget.RadioButton;

import com.norvorix.singlelead.R;
import com.norvorix.singlelead.common.BaseActivity;
import com.norvorix.singlelead.util.ACache;
import com.qmuiteam.qmui.widget.QMUITopBar;

/** @Description: 调试模式 */
public class DebugModeActivity extends BaseActivity {

  private QMUITopBar topBar;
  private RadioButton rbOpen, rbClose;
  private RadioButton rbHttps, rbHttp;
  private RadioButton rbVoltageShow, rbVoltageHide;
  private RadioButton rbUpdateOpen, rbUpdateClose;

  @Override
  protected int getLayoutId() {
    return R.layout.activity_debug_mode;
  }

  @Override
  protected void initView() {
    topBar = findView(R.id.topBar);
    topBar.setTitle(getString(R.string.debug_options));

    rbOpen = findView(R.id.rbOpen);
    rbClose = findView(R.id.rbClose);
    rbHttps = findView(R.id.rbHttps);
    rbHttp = findView(R.id.rbHttp);
    rbVoltageShow = findView(R.id.rbVoltageShow);
    rbVoltageHide = findView(R.id.rbVoltageHide);
    rbUpdateOpen = findView(R.id.rbUpdateOpen);
    rbUpdateClose = findView(R.id.rbUpdateClose);
  }

  @Override
  protected void initData() {
    // Any value other than empty or "0", such as "1", selects rbOpen.
    String filter = ACache.get(this).getString("mac_filter");
    if (TextUtils.isEmpty(filter) || "0".equals(filter)) {
      rbClose.setChecked(true);
    } else {
      rbOpen.setChecked(true);
    }

    // For mode_request, "0" or no value selects the Https choice and anything else selects Http.
    String modeReq = ACache.get(this).getString("mode_request");
    if (TextUtils.isEmpty(modeReq) || "0".equals(modeReq)) {
      rbHttps.setChecked(true);
    } else {
      rbHttp.setChecked(true);
    }

    String voltage = ACache.get(this).getString("voltage_switch");
    if (TextUtils.isEmpty(voltage) || "0".equals(voltage)) {
      rbVoltageHide.setChecked(true);
    } else {
      rbVoltageShow.setChecked(true);
    }

    String upgrade = ACache.get(this).getString("local_upgrade");
    if (TextUtils.isEmpty(upgrade) || "0".equals(upgrade)) {
      rbUpdateClose.setChecked(true);
    } else {
      rbUpdateOpen.setChecked(true);
    }
  }

  @Override
  protected void initListener() {
    // The back button only finishes; the choices are still saved because finishing passes through
    // onPause.
    topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back)
        .setOnClickListener(v -> finish());
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saving in onPause keeps the choices however the screen is left, whether by the top bar
    // button or by system back.
    ACache.get(this).put("mac_filter", rbClose.isChecked() ? "0" : "1");
    ACache.get(this).put("mode_request", rbHttps.isChecked() ? "0" : "1");
    ACache.get(this).put("voltage_switch", rbVoltageHide.isChecked() ? "0" : "1");
    ACache.get(this).put("local_upgrade", rbUpdateClose.isChecked() ? "0" : "1");
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }
}
