/*
 * Lets the user turn a high heart-rate reminder on and set two thresholds, both chosen from
 * pickers. The saved on/off flag and values are read from ACache in initData. They are written
 * back only when the user leaves through the top-bar back button, which the system back key also
 * triggers. Leaving is blocked with a warning while the reminder is on and the thresholds are
 * missing or out of order.
 */
package com.norvorix.singlelead.app.setting;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.norvorix.singlelead.R;
import com.norvorix.singlelead.common.BaseActivity;
import com.norvorix.singlelead.util.ACache;
import com.norvorix.singlelead.util.PickerUtil;
import com.norvorix.singlelead.util.ToastUtil;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.qmuiteam.qmui.layout.QMUILinearLayout;
import com.qmuiteam.qmui.widget.QMUITopBar;

import java.util.ArrayList;
import java.util.List;

public class HrHighRemindActivity extends BaseActivity {
    private QMUITopBar topBar;

    private SwitchCompat switchHigh;
    private TextView textValue1;
    private TextView textValue2;
    private QMUILinearLayout layoutHigh1;
    private QMUILinearLayout layoutHigh2;

    private OptionsPickerView<String> pickerView1;
    private OptionsPickerView<String> pickerView2;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_hr_high_remind;
    }

    @Override
    protected void initView() {
        topBar = findView(R.id.topBar);
        topBar.setTitle(getString(R.string.high_hr_remind));

        switchHigh = findView(R.id.switchHigh);
        textValue1 = findView(R.id.textValue1);
        textValue2 = findView(R.id.textValue2);
        layoutHigh1 = findView(R.id.layoutHigh1);
        layoutHigh2 = findView(R.id.layoutHigh2);
    }

    @Override
    protected void initData() {
        // The top-bar back button gets the id icon_back here. onBackPressed looks it up by that
        // id, so both exits go through checkSelect.
        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back).setOnClickListener(v -> {
            checkSelect();
        });

        // The switch is on only when the stored flag is exactly "1". A missing value leaves it
        // off.
        String open = ACache.get(this).getString("hr_open");
        switchHigh.setChecked("1".equals(open));

        String value1 = ACache.get(this).getString("hr_remind_value1");
        String value2 = ACache.get(this).getString("hr_remind_value2");
        // Stored values replace the layout's text only when present, so the layout text stays on
        // first use.
        if (!TextUtils.isEmpty(value1)) {
            textValue1.setText(value1);
        }
        if (!TextUtils.isEmpty(value2)) {
            textValue2.setText(value2);
        }
    }

    /**
     * Saves the switch state first, even if the checks below then stop the screen from closing.
     * While the reminder is on, threshold 1 must be strictly below threshold 2: for example, 120
     * and 150 are saved, but 150 and 150 show a warning. When the switch is off, the thresholds
     * are not checked or saved and the screen closes at once.
     */
    private void checkSelect() {
        ACache.get(this).put("hr_open", switchHigh.isChecked() ? "1" : "0");

        String value1 = textValue1.getText().toString();
        String value2 = textValue2.getText().toString();
        if (switchHigh.isChecked()) {
            if (!TextUtils.isEmpty(value1) && !TextUtils.isEmpty(value2)) {
                if (Integer.parseInt(value1) < Integer.parseInt(value2)) {
                    ACache.get(this).put("hr_remind_value1", value1);
                    ACache.get(this).put("hr_remind_value2", value2);
                } else {
                    ToastUtil.showWarn(this, getString(R.string.threshold_1_must_be_smaller_than_threshold_2));
                    return;
                }
            } else {
                ToastUtil.showWarn(this, getString(R.string.complete_the_threshold_selection));
                return;
            }
        }
        // RESULT_OK is set only on a successful save or when the switch is off.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    protected void initListener() {
        layoutHigh1.setOnClickListener(this);
        layoutHigh2.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // Runs the same save-and-validate path as the top-bar button instead of finishing
        // directly.
        findView(R.id.icon_back).performClick();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layoutHigh1) {
            // Each picker is built once, on first tap, and reused. Its closure keeps the same
            // option list, so later indexes match.
            if (pickerView1 == null) {
                List<String> list = new ArrayList<>();
                // Keeps multiples of 5 from 100 to 300 inclusive, which gives 41 options: 100,
                // 105, …, 300.
                for (int i = 100; i <= 300; i++) {
                    if (i % 5 == 0) {
                        list.add(String.valueOf(i));
                    }
                }
                pickerView1 = PickerUtil.getOptionsPicker(this, getString(R.string.threshold_1), (options1, option2, options3, v1) -> {
                    // options1 is the index of the chosen row. For example, index 4 maps to "120".
                    String value = list.get(options1);
                    textValue1.setText(value);
                });
                pickerView1.setPicker(list);
            }
            pickerView1.show();
        }
        if (v.getId() == R.id.layoutHigh2) {
            if (pickerView2 == null) {
                List<String> list = new ArrayList<>();
                for (int i = 100; i <= 300; i++) {
                    if (i % 5 == 0) {
                        list.add(String.valueOf(i));
                    }
                }
                pickerView2 = PickerUtil.getOptionsPicker(this, getString(R.string.threshold_2), (options1, option2, options3, v1) -> {
                    String value = list.get(options1);
                    textValue2.setText(value);
                });
                pickerView2.setPicker(list);
            }
            pickerView2.show();
        }
    }
}
