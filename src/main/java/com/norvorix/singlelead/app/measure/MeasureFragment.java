/*
 * Runs the measurement screen for a Bluetooth ECG device, offering a short recording kept by the
 * app and a Holter recording run by the device. Device data arrives as MsgEvent objects on the
 * main thread through EventBus, and onMsgEvent routes each action to its handler: wave samples go
 * to pager page 0, heart rate goes to the text and pager page 1, and lead, charge and Holter
 * replies update the flags and layouts. A short recording turns BLEManager saving on, counts down
 * locally, and when it finishes saveMeasureData writes a header plus the buffered packets to a
 * file. A Holter start or stop only sends commands; the layout and countdown change when the
 * matching EVENT_HOLTER_SET or DEVICE_HOLTER_MODE reply arrives. The autoHolter timer repeats the
 * status and channel requests every 10 s until both replies have been seen.
 */
package com.norvorix.singlelead.app.measure;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.norvorix.singlelead.R;
import com.norvorix.singlelead.app.MainActivity;
import com.norvorix.singlelead.app.ble.BLEManager;
import com.norvorix.singlelead.common.BaseFragment;
import com.norvorix.singlelead.event.ChargeInfoEvent;
import com.norvorix.singlelead.event.HolterModeEvent;
import com.norvorix.singlelead.event.HolterSetEvent;
import com.norvorix.singlelead.event.HrBatteryEvent;
import com.norvorix.singlelead.event.LeadInfoEvent;
import com.norvorix.singlelead.event.EventAction;
import com.norvorix.singlelead.event.MsgEvent;
import com.norvorix.singlelead.listener.NorvorixCountDownTimer;
import com.norvorix.singlelead.listener.MyPageChangeListener;
import com.norvorix.singlelead.util.ACache;
import com.norvorix.singlelead.util.PickerUtil;
import com.norvorix.singlelead.util.StringUtil;
import com.norvorix.singlelead.util.TimeUtils;
import com.norvorix.singlelead.util.ToastUtil;
import com.norvorix.singlelead.view.EcgWaveData;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MeasureFragment extends BaseFragment {

    private QMUITopBar topBar;
    private ViewPager viewPager;
    private TextView textHr, textShortTime, textHolterTime, textHolter, textShort;
    private ImageView imageShort, imageHolter;
    private LinearLayout layoutHolter, layoutShort, layoutHR;
    private LinearLayout measureShort, measureHolter;
    private OptionsPickerView<String> shortOptions;
    private OptionsPickerView<String> holterOptions;
    private ImageView indicator1, indicator2;
    private CountDownTimer timerShort;
    private CountDownTimer timerHolter;
    private EcgHrDataAdapter dataAdapter;
    /**
     * Loaded from resources in initData; the picker position is the index. Short positions 0 to 3
     * map to 30 s, 60 s, 3 min and 5 min in startShortSuccess and saveMeasureData, and Holter
     * positions 0 and 1 map to 12 h and 24 h.
     */
    private String[] shortTimeArray, holterTimeArray;
    /**
     * Raw threshold strings, read only while hasLimit is true and parsed to int on every valid
     * heart rate event.
     */
    private String hrValue1, hrValue2;
    /**
     * Static, so the value is shared by all instances; it is read again when the delayed start
     * command runs and again when the start reply arrives.
     */
    public static int holterIndex = 0;
    /**
     * Also read on a background thread by saveMeasureData after the timer ends, so it must still
     * hold the picked duration when the recording finishes.
     */
    public static int shortIndex = 0;
    /**
     * Holter length byte sent to the device, indexed by holterIndex. 0x0C and 0x18 are 12 and 24,
     * matching the 12 h and 24 h countdowns that startHolterSuccess picks for the same index.
     */
    public static final byte[] dataHolter = {0x0C, 0x18};
    /**
     * Length of the ring buffer used by lbo; the output is taken from the slot 26 positions behind
     * the write position, which is half of 52.
     */
    private final int N = 52;//平滑点数
    private final float[] hfData = new float[N];
    private int hfPtr = 0;
    /**
     * Running sum of the values currently held in hfData, updated incrementally by lbo.
     */
    private float hfy = 0;
    private boolean shortMode = false;//短时模式
    private boolean holterMode = false;//holter模式
    private boolean isCharging = false;//是否在充电
    private int batteryLevel = 0;//电池电量
    /**
     * Set only by ECG_LEAD_STATE. While it is false, the heart rate shows NA and neither the chart
     * nor the background is updated.
     */
    private boolean leadState = false;//导联状态
    /**
     * True only when the cached "hr_open" value is exactly "1"; refreshed by initData and
     * updateLimitLine.
     */
    private boolean hasLimit = false;
    public static final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");

    /**
     * True from startShortSuccess until stopShortSuccess or the short timer's onFinish runs.
     */
    public boolean isShortMode() {
        return shortMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregister at the end of onDestroy, so events are delivered for the whole
        // life of the fragment, not just while it is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void initView() {
        topBar = findView(R.id.topBar);
        viewPager = findView(R.id.viewPager);
        textHr = findView(R.id.textHr);
        textShortTime = findView(R.id.textShortTime);
        textHolterTime = findView(R.id.textHolterTime);
        textHolter = findView(R.id.textHolter);
        textShort = findView(R.id.textShort);
        imageShort = findView(R.id.imageShort);
        imageHolter = findView(R.id.imageHolter);
        layoutHR = findView(R.id.layoutHR);
        layoutShort = findView(R.id.layoutShort);
        layoutHolter = findView(R.id.layoutHolter);
        measureShort = findView(R.id.measureShort);
        measureHolter = findView(R.id.measureHolter);
        indicator1 = findView(R.id.indicator1);
        indicator2 = findView(R.id.indicator2);
    }

    @Override
    protected void initData() {
        shortTimeArray = getResources().getStringArray(R.array.array_measure_short_time);
        holterTimeArray = getResources().getStringArray(R.array.array_measure_holter_time);
        // The thresholds are read only when the option is on, so hrValue1 and hrValue2 keep their
        // previous values, or stay null, while it is off.
        hasLimit = "1".equals(ACache.get(requireActivity()).getString("hr_open"));
        if (hasLimit) {
            hrValue1 = ACache.get(requireActivity()).getString("hr_remind_value1");
            hrValue2 = ACache.get(requireActivity()).getString("hr_remind_value2");
        }
        topBar.setTitle(getString(R.string.measure));
        topBar.setBackgroundColor(getResources().getColor(R.color.pageBackground));
        topBar.addRightImageButton(R.drawable.ic_baseline_add_icon_small, R.id.right)
                .setOnClickListener(v -> {
                    // The cast requires the host activity to be MainActivity, because the category
                    // pop-up lives there.
                    MainActivity activity = (MainActivity) getActivity();
                    activity.showCategoryPop(topBar.findViewById(R.id.right));
                });
        // The start controls stay disabled until the first heart rate and battery event arrives
        // while the device is not charging.
        setLayoutGray();
        // Page 0 holds an EcgDataFragment and page 1 an HrDataFragment; onMsgEvent casts them by
        // these positions.
        dataAdapter = new EcgHrDataAdapter(getChildFragmentManager());
        viewPager.setAdapter(dataAdapter);
        // Queries the Holter status only if BLEManager has already finished initialising;
        // otherwise DEVICE_INIT_FINISH sends the same query later.
        new Thread(() -> {
            if (BLEManager.getInstance().isInitFinish()) {
                BLEManager.getInstance().getHolterTimeCommand();
            }
        }).start();
    }

    @Override
    protected void initListener() {
        layoutShort.setOnClickListener(this);
        layoutHolter.setOnClickListener(this);
        measureHolter.setOnClickListener(this);
        measureShort.setOnClickListener(this);
        viewPager.addOnPageChangeListener(new MyPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the two indicator dots in step with the page: blue marks the page that is
                // shown and gray the other.
                if (position == 0) {
                    indicator1.setImageResource(R.drawable.shape_indicator_blue);
                    indicator2.setImageResource(R.drawable.shape_indicator_gray);
                } else {
                    indicator1.setImageResource(R.drawable.shape_indicator_gray);
                    indicator2.setImageResource(R.drawable.shape_indicator_blue);
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_measure;
    }

    @Override
    public void onClick(View v) {
        // Each picker is built on the first tap and then reused. Choosing an entry stores its
        // index before any start method reads it.
        if (v.getId() == R.id.layoutShort) {
            if (shortOptions == null) {
                ArrayList<String> strings = new ArrayList<>(Arrays.asList(shortTimeArray));
                shortOptions = PickerUtil.getOptionsPicker(requireActivity(), getString(R.string.select_time), (options1, option2, options3, v1) -> {
                    shortIndex = options1;
                    startShortMeasure();
                });
                shortOptions.setPicker(strings);
                // Preselects position 1, which is the 60 s default that startShortSuccess falls
                // back to.
                shortOptions.setSelectOptions(1);
            }
            shortOptions.show();
        }
        if (v.getId() == R.id.layoutHolter) {
            if (holterOptions == null) {
                ArrayList<String> strings = new ArrayList<>(Arrays.asList(holterTimeArray));
                holterOptions = PickerUtil.getOptionsPicker(requireActivity(), getString(R.string.select_time), (options1, option2, options3, v1) -> {
                    holterIndex = options1;
                    // batteryLevel only changes on action ECG_HR_BATTERY while not charging and starts at 0.
                    // Picking a duration before the first report is therefore always refused.
                    if (holterIndex == 0 && batteryLevel < 50) {
                        Toast.makeText(requireActivity(), getResources().getString(R.string.battery_low_12_hours), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Same rule for the 24 h option, which needs at least 70.
                    if (holterIndex == 1 && batteryLevel < 70) {
                        Toast.makeText(requireActivity(), getResources().getString(R.string.battery_low_24_hours), Toast.LENGTH_LONG).show();
                        return;
                    }
                    startHolterMeasure();
                });
                holterOptions.setPicker(strings);
            }
            holterOptions.show();
        }
        if (v.getId() == R.id.measureShort) {
            // The stop dialog only appears while a short recording runs. Stopping this way calls
            // stopShortSuccess, which drops the buffered data without writing a file.
            if (shortMode) {
                new QMUIDialog.MessageDialogBuilder(requireActivity())
                        .setTitle(getResources().getString(R.string.stop_short_remind))
                        .setMessage(getResources().getString(R.string.stop_short_measure_message))
                        .addAction(getString(R.string.cancel), (dialog, index) -> dialog.dismiss())
                        .addAction(0, getResources().getString(R.string.stop_measure), QMUIDialogAction.ACTION_PROP_NEGATIVE, (dialog, index) -> {
                            dialog.dismiss();
                            stopShortSuccess();
                        })
                        .create()
                        .show();
            }
        }
        if (v.getId() == R.id.measureHolter) {
            if (holterMode) {
                new QMUIDialog.MessageDialogBuilder(requireActivity())
                        .setTitle(getResources().getString(R.string.stop_holter_remind))
                        .setMessage(getResources().getString(R.string.stop_holter_measure_message))
                        .addAction(getString(R.string.cancel), (dialog, index) -> dialog.dismiss())
                        .addAction(0, getResources().getString(R.string.stop_holter), QMUIDialogAction.ACTION_PROP_NEGATIVE, (dialog, index) -> {
                            dialog.dismiss();
                            showLoading();
                            // The layout is not changed here; it switches back when
                            // EVENT_HOLTER_SET returns status 0x02, and that same event also hides
                            // the loading dialog.
                            BLEManager.getInstance().setHolterTimeCommand((byte) 0x01, (byte) 0x02, (byte) 0);
                        })
                        .create()
                        .show();
            }
        }
    }

    /**
     * Needs a linked device but sends it no command; the recording is kept on the app side by
     * startShortSuccess.
     */
    private void startShortMeasure() {
        if (BLEManager.getInstance().getBleDevice() == null) {
            ToastUtil.showNormal(requireActivity(), getResources().getString(R.string.bluetooth_not_connected));
            return;
        }
        startShortSuccess();
    }

    private void startHolterMeasure() {
        if (BLEManager.getInstance().getBleDevice() == null) {
            ToastUtil.showNormal(requireActivity(), getResources().getString(R.string.bluetooth_not_connected));
            return;
        }
        // The three commands are posted on the main looper with delays of 100, 500 and 1000 ms, so
        // they go out in this order. The loading dialog stays up until the EVENT_HOLTER_SET reply
        // arrives.
        showLoading();
        //延迟一点操作
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            BLEManager.getInstance().setUserIdCommand();
        }, 100);
        //延迟一点操作
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            BLEManager.getInstance().setHolterModeInitTime();
        }, 500);
        //延迟一点操作
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // holterIndex is read when this runnable runs, one second after the tap, not when the
            // command was scheduled.
            BLEManager.getInstance().setHolterTimeCommand((byte) 1, (byte) 1, dataHolter[holterIndex]);
        }, 1000);
    }

    /**
     * Runs on an EVENT_HOLTER_SET reply with status 0x01 and starts a fresh local countdown for
     * the whole chosen length. Any earlier timer is cancelled first, so two timers never update
     * the same text.
     */
    private void startHolterSuccess() {
        layoutHolter.setVisibility(View.GONE);
        measureHolter.setVisibility(View.VISIBLE);
        if (timerHolter != null) {
            timerHolter.cancel();
            timerHolter = null;
        }
        //12h
        long millisInFuture = 12 * 60 * 60 * 1000L;
        // Any index other than 1 keeps 12 h (43,200,000 ms); index 1 gives 86,400,000 ms.
        if (holterIndex == 1) {
            //24h
            millisInFuture = 24 * 60 * 60 * 1000L;
        }
        timerHolter = new HolterCountDownTimer(this, millisInFuture, 1000L);
        holterMode = true;
        timerHolter.start();
    }

    /**
     * Runs on an EVENT_HOLTER_SET reply with status 0x02 and brings back the Holter start button.
     */
    private void stopHolterSuccess() {
        layoutHolter.setVisibility(View.VISIBLE);
        measureHolter.setVisibility(View.GONE);
        holterMode = false;
        if (timerHolter != null) {
            timerHolter.cancel();
            timerHolter = null;
        }
    }

    /**
     * Public, and also called when the device disconnects.
     */
    public void stopShortSuccess() {
        shortMode = false;
        layoutShort.setVisibility(View.VISIBLE);
        measureShort.setVisibility(View.GONE);
        if (timerShort != null) {
            timerShort.cancel();//结束定时器
            timerShort = null;
        }
        // Saving is turned off and the buffer is emptied, unlike the timer's onFinish, which keeps
        // the buffer for saveMeasureData.
        BLEManager.getInstance().setSaveData(false);
        BLEManager.getInstance().clearEcgData();
    }

    /**
     * Any earlier short timer is cancelled before it is replaced. The duration defaults to 60 s
     * and is replaced for indices 0, 2 and 3.
     */
    private void startShortSuccess() {
        layoutShort.setVisibility(View.GONE);
        measureShort.setVisibility(View.VISIBLE);
        long millisInFuture = 60 * 1000;
        if (timerShort != null) {
            timerShort.cancel();
        }
        if (shortIndex == 0) {
            //30s
            millisInFuture = 30 * 1000;
        }
        if (shortIndex == 2) {
            //3分钟
            millisInFuture = 3 * 60 * 1000;
        }
        if (shortIndex == 3) {
            //5分钟
            millisInFuture = 5 * 60 * 1000;
        }
        timerShort = new ShortCountDownTimer(this, millisInFuture, 1000L);
        shortMode = true;
        timerShort.start();
        // Saving stays on until the timer's onFinish, stopShortSuccess or onDestroy turns it off;
        // saveMeasureData later writes out BLEManager.getInstance().ecgData.
        BLEManager.getInstance().setSaveData(true);
        showTips(getString(R.string.measuring_short_range_data), QMUITipDialog.Builder.ICON_TYPE_SUCCESS, 2000);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsgEvent(MsgEvent msgEvent) {
        if (EventAction.ECG_DATA == msgEvent.getAction()) {
            //心电波形数据
            ArrayList<EcgWaveData> waveData = new ArrayList<>();
            // The payload is cast to a list of Short, so this action must always carry sample
            // values.
            List<Short> samples = (List<Short>) msgEvent.getT();
            for (Short aShort : samples) {
                // Each sample becomes a float with the same value, for example -120 becomes
                // -120.0; the first constructor argument is always 1.
                waveData.add(new EcgWaveData(1, Float.parseFloat(String.valueOf(aShort))));
            }
            //通知波形更新数据
            EcgDataFragment item = (EcgDataFragment) dataAdapter.getItem(0);
            if (item != null) {
                item.notifyData(waveData);
            }
        }
        if (EventAction.ECG_HR_BATTERY == msgEvent.getAction()) {
            // While charging, each heart rate and battery event only clears both pages and shows
            // NA. The layout and batteryLevel stay unchanged, so batteryLevel keeps its last value
            // from before charging.
            if (isCharging) {
                textHr.setText("NA");
                textHr.setTextColor(getResources().getColor(R.color.colorText));
                EcgDataFragment item = (EcgDataFragment) dataAdapter.getItem(0);
                //清空波形数据
                if (item != null) {
                    item.clearData();
                }
                //清空心率数据
                HrDataFragment hrItem = (HrDataFragment) dataAdapter.getItem(1);
                if (hrItem != null) {
                    hrItem.clearData();
                }
                return;
            }
            layoutShort.setEnabled(true);
            layoutHolter.setEnabled(true);
            setLayoutNormal();
            //心率和电量数据
            HrBatteryEvent event = (HrBatteryEvent) msgEvent.getT();
            batteryLevel = event.battery;
            //心率数据
            if (event.hr < 30 || event.hr > 300 || !leadState) {
                textHr.setText("NA");
                textHr.setTextColor(getResources().getColor(R.color.colorText));
            } else {
                textHr.setText(String.valueOf(event.hr));
                if (hasLimit) {
                    // With limits 100 and 120, a rate of 80 is shown in the normal color, 110 in
                    // yellow and 130 in red.
                    int limit1 = Integer.parseInt(hrValue1);
                    int limit2 = Integer.parseInt(hrValue2);
                    if (event.hr >= 30 && event.hr < limit1) {
                        //正常
                        textHr.setTextColor(getResources().getColor(R.color.colorText));
                    } else if (event.hr >= limit1 && event.hr < limit2) {
                        //警告
                        textHr.setTextColor(getResources().getColor(R.color.colorYellow));
                    } else if (event.hr >= limit2) {
                        //报警
                        textHr.setTextColor(getResources().getColor(R.color.redText));
                    } else {
                        textHr.setTextColor(getResources().getColor(R.color.colorText));
                    }
                } else {
                    textHr.setTextColor(getResources().getColor(R.color.colorText));
                }
            }
            // The chart and the background are only updated while the leads are attached.
            if (!leadState) {
                return;
            }
            //通知更新图表数据
            HrDataFragment item = (HrDataFragment) dataAdapter.getItem(1);
            item.notifyData(event.hr);
            // This reads the cache again and may override the text color set above, so the
            // background and the text color end up matching.
            setHrLayoutBackground(event.hr);
        }
        if (EventAction.ECG_LEAD_STATE == msgEvent.getAction()) {
            LeadInfoEvent event = (LeadInfoEvent) msgEvent.getT();
            // The leads count as attached only when both raV and laV report 0.
            leadState = (event.raV == 0 && event.laV == 0);
        }

        if (EventAction.DEVICE_INIT_FINISH == msgEvent.getAction()) {
            // After device initialisation, the channel command goes out at 200 ms and the Holter
            // status query at 500 ms. autoHolter then keeps repeating whichever of the two has not
            // been answered.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                BLEManager.getInstance().setChannelCommand((byte) 1);
            }, 200);
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                //获取holter状态信息
                BLEManager.getInstance().getHolterTimeCommand();
            }, 500);
            autoHolter.start();
        }

        if (EventAction.DEVICE_LEAD_OPEN == msgEvent.getAction()) {
            // Stops autoHolter from resending the channel command.
            isEcgWaveRequest = true;
        }

        if (EventAction.DEVICE_DISCONNECTED == msgEvent.getAction()) {
            //心电图和心率界面都要清空数据 恢复默认状态
            ((EcgDataFragment) dataAdapter.getItem(0)).clearData();
            ((HrDataFragment) dataAdapter.getItem(1)).clearData();
            textHr.setText("NA");
            layoutHR.setBackgroundResource(R.drawable.shape_hr_normal);
            // setLayoutGray also cancels the Holter countdown and shows both start buttons again.
            setLayoutGray();
            // A short recording cannot go on without the device, whose MAC names its file.
            if (shortMode) {
                stopShortSuccess();
            }
        }
        if (EventAction.ECG_CHARGE_INFO == msgEvent.getAction()) {
            //充电状态 充电时恢复灰色布局
            ChargeInfoEvent event = (ChargeInfoEvent) msgEvent.getT();
            // Only the charging state turns the layout gray here; the layout becomes active again
            // on the next heart rate and battery event after charging ends.
            isCharging = event.isCharging;
            if (isCharging) {
                setLayoutGray();
            }
        }
        if (EventAction.EVENT_HOLTER_SET == msgEvent.getAction()) {
            //设置holter模式
            hideLoading();
            HolterSetEvent event = (HolterSetEvent) msgEvent.getT();
            // 0x01 means the start succeeded and 0x02 that the stop succeeded; any other status
            // shows an error and leaves the layout as it was.
            if (event.status == 0x01) {
                //模式开启成功 展示holter布局
                showSuccess();
                startHolterSuccess();
            } else if (event.status == 0x02) {
                showSuccess();
                //模式关闭成功
                stopHolterSuccess();
            } else {
                showError();
            }
        }
        if (EventAction.DEVICE_HOLTER_MODE == msgEvent.getAction()) {
            // Any status reply, whatever its mode, stops autoHolter from repeating the status
            // query.
            isHolterRequest = true;
            HolterModeEvent event = (HolterModeEvent) msgEvent.getT();
            //获取到holter倒计时
            int h = event.hours;
            int m = event.minutes;
            int s = event.seconds;
            System.out.println("hour is " + h + " ,min is " + m + " ,seconds is " + s);
            if (event.mode == 0x01) {
                //holter模式开启
                layoutHolter.setVisibility(View.GONE);
                measureHolter.setVisibility(View.VISIBLE);
                holterMode = true;
                // Uses int arithmetic. For example, 11 h 59 m 30 s gives 39,600,000 + 3,540,000 +
                // 30,000 = 43,170,000 ms, and the countdown resumes from the time the device
                // reported.
                long countTime = h * 60 * 60 * 1000 + m * 60 * 1000 + s * 1000;
                if (timerHolter != null) {
                    timerHolter.cancel();
                    timerHolter = null;
                }
                timerHolter = new HolterCountDownTimer(this, countTime, 1000);
                timerHolter.start();
            } else {
                //holter模式未开启
                holterMode = false;
            }
        }
    }

    /**
     * Reads the thresholds from the cache on every call and returns without changing anything if
     * the option is off or either value is empty.
     */
    private void setHrLayoutBackground(int hr) {
        String open = ACache.get(requireActivity()).getString("hr_open");
        if (!"1".equals(open)) {
            return;
        }
        String value1 = ACache.get(requireActivity()).getString("hr_remind_value1");
        String value2 = ACache.get(requireActivity()).getString("hr_remind_value2");
        if (TextUtils.isEmpty(value1) || TextUtils.isEmpty(value2)) {
            return;
        }
        int limit1 = Integer.parseInt(value1);
        int limit2 = Integer.parseInt(value2);

        // With limits 100 and 120, a rate of 99 is white, 100 to 119 is yellow, and 120 or more is
        // red.
        if (hr >= limit1 && hr < limit2) {
            //黄色
            layoutHR.setBackgroundResource(R.drawable.shape_hr_yellow);
            textHr.setTextColor(getResources().getColor(R.color.colorYellow));
        } else if (hr >= limit2) {
            //红色
            layoutHR.setBackgroundResource(R.drawable.shape_hr_red);
            textHr.setTextColor(getResources().getColor(R.color.redText));
        } else {
            //白色
            layoutHR.setBackgroundResource(R.drawable.shape_hr_normal);
            textHr.setTextColor(getResources().getColor(R.color.colorText));
        }
    }

    /**
     * Disables both start controls and shows the start buttons again. It cancels the Holter timer
     * but not the short timer, whose recording is stopped separately.
     */
    private void setLayoutGray() {
        layoutShort.setEnabled(false);
        layoutHolter.setEnabled(false);
        layoutShort.setVisibility(View.VISIBLE);
        measureShort.setVisibility(View.GONE);
        layoutHolter.setVisibility(View.VISIBLE);
        measureHolter.setVisibility(View.GONE);
        textShort.setTextColor(getResources().getColor(R.color.colorGray));
        textHolter.setTextColor(getResources().getColor(R.color.colorGray));
        imageShort.setImageResource(R.drawable.ic_baseline_holter_short_gray);
        imageHolter.setImageResource(R.drawable.ic_baseline_holter_long_gray);
        if (timerHolter != null) {
            timerHolter.cancel();
            timerHolter = null;
        }
    }

    /**
     * Only changes enabled state, colors and icons; it does not change which layouts are visible.
     */
    private void setLayoutNormal() {
        layoutShort.setEnabled(true);
        layoutHolter.setEnabled(true);
        textShort.setTextColor(getResources().getColor(R.color.colorText));
        textHolter.setTextColor(getResources().getColor(R.color.colorText));
        imageShort.setImageResource(R.drawable.ic_baseline_holter_short_blue);
        imageHolter.setImageResource(R.drawable.ic_baseline_holter_long_blue);
    }

    private static class ShortCountDownTimer extends CountDownTimer {
        /**
         * A weak reference, so a pending timer does not keep the fragment reachable once it is
         * gone.
         */
        private WeakReference<MeasureFragment> mFragment;

        public ShortCountDownTimer(MeasureFragment fragment, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Formats the remaining time as hours, minutes and seconds; for example, 185,000 ms
            // gives 185 s, which shows as "00: 03: 05".
            mFragment.get().textShortTime.setText(String.format("%02d", (millisUntilFinished / 1000L / 60L) / 60L) + ": "
                    + String.format("%02d", (millisUntilFinished / 1000L / 60L) % 60L) + ": "
                    + String.format("%02d", (millisUntilFinished / 1000L) % 60L));
        }

        @Override
        public void onFinish() {
            // Turned off before the null check, so saving stops even if the fragment has already
            // been collected.
            BLEManager.getInstance().setSaveData(false);
            if (mFragment.get() != null) {
                mFragment.get().shortMode = false;
                mFragment.get().layoutShort.setVisibility(View.VISIBLE);
                mFragment.get().measureShort.setVisibility(View.GONE);
                if (mFragment.get().timerShort != null) {
                    mFragment.get().timerShort.cancel();
                    mFragment.get().timerShort = null;
                }
                // The buffer is not cleared here; saveMeasureData writes it out and then clears
                // it.
                mFragment.get().saveMeasureData();
            }
        }
    }

    /**
     * Same design as ShortCountDownTimer for the Holter text. On finish it only resets the layout
     * and sends no command to the device.
     */
    private static class HolterCountDownTimer extends CountDownTimer {
        private final WeakReference<MeasureFragment> mFragment;

        public HolterCountDownTimer(MeasureFragment fragment, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (mFragment.get() != null) {
                mFragment.get().textHolterTime.setText(String.format("%02d", (millisUntilFinished / 1000L / 60L) / 60L) + ": "
                        + String.format("%02d", (millisUntilFinished / 1000L / 60L) % 60L) + ": "
                        + String.format("%02d", (millisUntilFinished / 1000L) % 60L));
            }
        }

        @Override
        public void onFinish() {
            if (mFragment.get() != null) {
                mFragment.get().holterMode = false;
                mFragment.get().layoutHolter.setVisibility(View.VISIBLE);
                mFragment.get().measureHolter.setVisibility(View.GONE);
                if (mFragment.get().timerHolter != null) {
                    mFragment.get().timerHolter.cancel();
                    mFragment.get().timerHolter = null;
                }
            }
        }
    }

    private boolean isHolterRequest = false;
    /**
     * Restarts itself every 10 s after DEVICE_INIT_FINISH. Each run resends the status query
     * and/or the channel command that is still unanswered, and it stops once both flags are true;
     * onDestroy cancels it.
     */
    protected final CountDownTimer autoHolter = new NorvorixCountDownTimer(1000L * 10, 1000) {
        @Override
        public void onFinish() {
            if (!isHolterRequest) {
                BLEManager.getInstance().getHolterTimeCommand();
            }
            if (!isEcgWaveRequest) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    BLEManager.getInstance().setChannelCommand((byte) 1);
                }, 500);
            }
            if (isHolterRequest && isEcgWaveRequest) {
                autoHolter.cancel();
            } else {
                autoHolter.start();
            }
        }
    };

    private boolean isEcgWaveRequest = false;

    /**
     * Public entry for refreshing the thresholds after they change in the cache; it also tells the
     * chart on page 1 to redraw its limit lines.
     */
    public void updateLimitLine() {
        hasLimit = "1".equals(ACache.get(requireActivity()).getString("hr_open"));
        if (hasLimit) {
            hrValue1 = ACache.get(requireActivity()).getString("hr_remind_value1");
            hrValue2 = ACache.get(requireActivity()).getString("hr_remind_value2");
        }
        ((HrDataFragment) dataAdapter.getItem(1)).updateLimitLine();
    }

    /**
     * Returns the input from 26 calls earlier minus the mean of the last 52 inputs, using hfy as a
     * running sum so each call costs O(1). For example, with hfPtr at 10 the output slot is 10 -
     * 26 + 52 = 36, read before slot 10 is overwritten.
     */
    private float lbo(Float inx) {
        hfy = hfy + inx - hfData[hfPtr];
        int hpidx = (hfPtr - 26) >= 0 ? (hfPtr - 26) : (hfPtr - 26) + hfData.length;
        float out = hfData[hpidx] - (hfy / N);
        hfData[hfPtr] = inx;
        if (++hfPtr == N) {
            hfPtr = 0;
        }
        return out;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timerShort != null) {
            timerShort.cancel();
            timerShort = null;
        }
        if (timerHolter != null) {
            timerHolter.cancel();
            timerHolter = null;
        }
        // Both the recording timers and the retry timer are stopped. Saving is turned off and the
        // buffer emptied, so a short recording left unfinished here is never written to a file.
        autoHolter.cancel();
        BLEManager.getInstance().setSaveData(false);
        BLEManager.getInstance().clearEcgData();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs when the short timer ends. The file goes to filesDir/ecg_data/ and its name is userId,
     * MAC, duration in ms, epoch seconds and 0, each followed by "&", then ".ecg". For shortIndex
     * 0 the duration part is 30000.
     */
    private void saveMeasureData() {
        Toast.makeText(requireActivity(), R.string.collection_has_ended, Toast.LENGTH_SHORT).show();
        // Read here, while the recording's device is still linked (a disconnect ends the recording
        // first); the device may be gone by the time the thread runs.
        String mac = BLEManager.getInstance().getBleDevice().getMac();
        new Thread(() -> {
            String path = requireActivity().getFilesDir().getAbsolutePath();
            File ecgDir = new File(path + "/ecg_data/");
            if (!ecgDir.exists()) {
                ecgDir.mkdirs();
            }
            String userId = ACache.get(requireActivity()).getString("user_id");
            long time = 60000L;
            // Repeats the duration mapping from startShortSuccess so that the file name and the
            // header agree with the timer that ran.
            if (shortIndex == 0) {
                //30s
                time = 30 * 1000L;
            }
            if (shortIndex == 2) {
                //3分钟
                time = 3 * 60 * 1000L;
            }
            if (shortIndex == 3) {
                //5分钟
                time = 5 * 60 * 1000L;
            }
            // Whole seconds; multiplied back to milliseconds for the header time, so the name and
            // the header agree to the second.
            long timeMillis = System.currentTimeMillis() / 1000;
            String fileName = userId + "&" + mac + "&" + time + "&" + timeMillis + "&" + 0 + "&" + ".ecg";
            File ecgFile = new File(ecgDir.getAbsolutePath(), fileName);
            // If a file with this name already exists, nothing is written, but the buffer is still
            // cleared and the new-file event is still posted.
            if (!ecgFile.exists()) {
                // The try-with-resources block closes both streams even when a write fails.
                try (FileOutputStream fos = new FileOutputStream(ecgFile);
                     DataOutputStream dos = new DataOutputStream(fos)) {
                    ecgFile.createNewFile();
                    //写入固定头部
                    byte[] bytes = new byte[]{0, 0, 0, 0};
                    byte[] byte_16 = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                    byte[] hex = new byte[]{0, 0};
                    byte[] head = new byte[]{72, 1};//心电数据文件 headLen 0x0148
                    byte[] version1 = new byte[]{(byte) 250, (byte) 0};//版本号 version 0x00FA
                    // Header order: ASCII model, a 2-byte zero length, then six one-byte time
                    // fields. DataOutputStream.write(int) keeps only the low eight bits of each
                    // value.
                    dos.write("EM-98X".getBytes());//设备型号，ASCII
                    dos.write(hex);//设备版本信息长度 2 字节
                    // Assumes TimeUtils.headerTimeFormat yields date and time separated by one space, with
                    // date parts joined by "-" in year-month-day order and time parts by ":".
                    String[] split = TimeUtils.headerTimeFormat.format(new Date((timeMillis * 1000))).split(" ");
                    int second = Integer.parseInt(split[1].split(":")[2]);
                    int minute = Integer.parseInt(split[1].split(":")[1]);
                    int hour = Integer.parseInt(split[1].split(":")[0]);
                    int day = Integer.parseInt(split[0].split("-")[2]);
                    int month = Integer.parseInt(split[0].split("-")[1]);
                    int year = Integer.parseInt(split[0].split("-")[0]);

                    // 写入时间：秒、分、时、日、月、年，各占一个字节
                    dos.write(second);
                    dos.write(minute);
                    dos.write(hour);
                    dos.write(day);
                    dos.write(month);
                    dos.write(year);

                    dos.write(1);   //reGainFlag     = bytes[15] 是否为续录
                    dos.write(2);   //recordSampleRate = bytes[16] 录制采样率
                    dos.write(StringUtil.stringToBytes(userId));//用户ID

                    dos.write(bytes);//流水号    recordSerial   = new byte[4]; 流水号
                    dos.write(head);//数据起始偏移  startOffset = new byte[2] 这里固定0148
                    dos.write(version1);//文件版本 0x00FA
                    byte[] time1 = new byte[4];
                    // Uses integer division, so 30000 ms becomes 30. The bytes are reversed after
                    // intToByteArray, which sets their order in the file.
                    float step = time / 1000L;
                    time1 = StringUtil.intToByteArray((int) (step));
                    time1 = StringUtil.reverse(time1);
                    dos.write(time1);//文件时长，单位s  recordTime     = new byte[4]; 时长  seconds
                    dos.write(bytes);//电极模式      dataMode       = bytes[0] 数据模式
                    dos.write(byte_16);//预留信息

                    // 59 blocks of 16 zero bytes, which is 944 bytes of padding after the reserved
                    // block.
                    for (int j = 0; j < 59; j++) {
                        dos.write(byte_16);
                    }

                    dos.write(hex);//自定义信息 byteCustomMsgLen1 = new byte[2]; 自定义信息字节数
                    // The MAC is written with its colons removed.
                    dos.write(StringUtil.stringToBytes(mac.replace(":", "")));//设备 mac 地址
                    dos.write(new byte[]{0, 0, 0, 0, 0, 0, 0, 0});//byteCustomMsgLen2   = new byte[8]; 自定义信息字节数
                    // 32 more zero blocks, which is 512 bytes, complete the header before the
                    // samples.
                    for (int j = 0; j < 32; j++) {
                        dos.write(byte_16);
                    }

                    // Every buffered packet is appended in list order, straight after the header.
                    for (byte[] packet : BLEManager.getInstance().ecgData) {
                        dos.write(packet);
                    }

                    dos.flush();
                    fos.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Runs whether the write succeeded, failed or was skipped, so the next recording
            // starts from an empty buffer.
            BLEManager.getInstance().clearEcgData();
            EventBus.getDefault().post(new MsgEvent<Void>(EventAction.ECG_DATA_NEW_FILE));
        }).start();
    }
}
