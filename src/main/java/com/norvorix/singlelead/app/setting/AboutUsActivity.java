/*
 * Opens a hidden debug screen when the logo is tapped quickly enough times in a row. Each tap
 * timestamp goes into a fixed-size window, and the debug activity starts once the oldest kept tap
 * is recent enough.
 */
package com.norvorix.singlelead.app.setting;

import android.content.Intent;
import android.os.SystemClock;
import android.widget.ImageView;

import com.norvorix.singlelead.R;
import com.norvorix.singlelead.app.mine.DebugModeActivity;
import com.norvorix.singlelead.common.BaseActivity;
import com.norvorix.singlelead.util.MUITopBar;
import com.qmuiteam.qmui.widget.QMUITopBar;

public class AboutUsActivity extends BaseActivity {
    private QMUITopBar topBar;

    private ImageView imageLogo;

    /**
     * Time window in milliseconds within which all COUNTS taps must fall.
     */
    static final long DURATION = 2500;
    static final int COUNTS = 11;
    /**
     * Sliding window of the last COUNTS tap times, oldest first. The zeros it starts with never
     * pass the check once the device has been up longer than DURATION.
     */
    long[] mHits = new long[COUNTS];

    @Override
    protected int getLayoutId() {
        return R.layout.activity_about_us;
    }

    @Override
    protected void initView() {
        topBar = findViewById(R.id.topBar);
        MUITopBar.init(this, topBar, getString(R.string.about_us), R.mipmap.icon_back, R.color.pageBackground);

        imageLogo = findView(R.id.imageLogo);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initListener() {
        imageLogo.setOnClickListener(v->{
            continuousClick();
        });
    }

    private void continuousClick() {
        // Shift every entry one slot toward the front, dropping the oldest, so the newest time can
        // go in the last slot.
        System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
        // 获得当前系统已经启动的时间
        mHits[mHits.length - 1] = SystemClock.uptimeMillis();
        // The first slot holds the tap from ten taps ago, so this is true only when 11 taps land
        // within 2500 ms. For example, a first slot of 10000 passes at a current time of 12400 and
        // fails at 12600.
        if (mHits[0] >= (SystemClock.uptimeMillis() - DURATION)) {
            // Clear the window so another full run of 11 taps is needed to open the screen again.
            mHits = new long[COUNTS];

            startActivity(new Intent(this, DebugModeActivity.class));
        }
    }
}
