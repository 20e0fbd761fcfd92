/*
 * Shows a screen that scans for BLE devices, lists each one by unique MAC address, lets the user
 * narrow the list by a MAC fragment, and connects to the tapped device, closing once the
 * connection succeeds. Scans run through BLEManager, which reports back through MsgEvent posts on
 * EventBus. onMsgEvent turns those posts into list updates, a top-bar spinner and a rescan five
 * seconds after each scan ends. originalList gathers every device seen, while deviceList backs the
 * adapter and holds either all of them or the filtered subset. initListener uses the adapter
 * created in initData, so initData must run first.
 */
package com.norvorix.singlelead.app.ble;

import android.Manifest;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvorix.singlelead.R;
import com.norvorix.singlelead.app.adapter.BleListAdapter;
import com.norvorix.singlelead.common.BaseActivity;
import com.norvorix.singlelead.event.EventAction;
import com.norvorix.singlelead.event.MsgEvent;
import com.norvorix.singlelead.listener.NorvorixCountDownTimer;
import com.norvorix.singlelead.util.ACache;
import com.norvorix.singlelead.view.ProgressView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BleScanActivity extends BaseActivity implements OnItemClickListener {

    /**
     * Backing list of the adapter; it is cleared and refilled in place rather than reassigned, and
     * every change is followed by notifyDataSetChanged.
     */
    private List<BleDevice> deviceList = new ArrayList<>();
    /**
     * Every distinct device seen during this screen's life, kept even while a filter hides some;
     * both clearing the filter and each new filter query start from it.
     */
    private List<BleDevice> originalList = new ArrayList<>();

    /**
     * True while deviceList shows a filter result; new scan results then reach only originalList,
     * and the floating button shows the clear icon.
     */
    private boolean isFilter = false;

    private QMUITopBar topBar;
    private FloatingActionButton fab;
    private RecyclerView recyclerView;

    private BleListAdapter listAdapter;
    private QMUITipDialog dialogConnect;

    /**
     * Five-second countdown with one-second ticks, started on each SCAN_FINISH; its onFinish
     * starts the next scan, so scans repeat with a 5 s gap until onDestroy cancels it.
     */
    private static final long bleTime = 1000L * 5;
    public final CountDownTimer timerBle = new NorvorixCountDownTimer(bleTime, 1000L) {
        @Override
        public void onFinish() {
            BLEManager.getInstance().scanDevice();
        }
    };

    @Override
    protected void initView() {
        topBar = findView(R.id.topBar);
        topBar.setTitle(getString(R.string.bluetooth_search));
        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back)
                .setOnClickListener(view -> finish());

        fab = findView(R.id.fab);
        recyclerView = findView(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Loading dialog shown when a device is tapped and dismissed on DEVICE_CONNECTED or
        // DEVICE_CONNECT_FAIL.
        dialogConnect = new QMUITipDialog.Builder(this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord(getString(R.string.connecting))
                .create();
    }

    @Override
    protected void initData() {
        EventBus.getDefault().register(this);

        listAdapter = new BleListAdapter(deviceList);
        recyclerView.setAdapter(listAdapter);

        View emptyView = LayoutInflater.from(this).inflate(R.layout.layout_empty_view, null);
        final TextView textTips = emptyView.findViewById(R.id.textTips);
        textTips.setText(getResources().getString(R.string.not_found_ecg_device));
        listAdapter.setEmptyView(emptyView);

        // The filter button appears only when the cached "mac_filter" value is exactly "1"; a
        // missing or different value hides it.
        String macFilter = ACache.get(this).getString("mac_filter");
        if (!TextUtils.isEmpty(macFilter) && "1".equals(macFilter)) {
            fab.setVisibility(View.VISIBLE);
        } else {
            fab.setVisibility(View.GONE);
        }

        // API 31 (VERSION_CODES.S) and later need the runtime Bluetooth scan, connect and
        // advertise permissions, while older versions request the legacy BLUETOOTH permission.
        // Both paths also ask for fine location, and checkBlueTooth runs only when the request
        // reports granted.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            rxPermissions
                    .request(Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT,
                            Manifest.permission.BLUETOOTH_ADVERTISE,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                    .subscribe(granted -> {
                        if (granted) {
                            checkBlueTooth();
                        }
                    });
        } else {
            rxPermissions
                    .request(Manifest.permission.BLUETOOTH,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                    .subscribe(granted -> {
                        if (granted) {
                            checkBlueTooth();
                        }
                    });
        }
    }

    @Override
    protected void initListener() {
        listAdapter.setOnItemClickListener(this);
        fab.setOnClickListener(view -> {
            // A tap while filtered restores the full list from originalList and switches the icon
            // back.
            if (isFilter) {
                isFilter = false;
                fab.setImageResource(R.drawable.ic_baseline_filter);
                deviceList.clear();
                deviceList.addAll(originalList);
                listAdapter.notifyDataSetChanged();
            } else {
                QMUIDialog.EditTextDialogBuilder builder = new QMUIDialog.EditTextDialogBuilder(this);
                QMUIDialog.EditTextDialogBuilder nameBuilder = builder.setTitle(getString(R.string.bluetooth_device_retrieval))
                        .setInputType(InputType.TYPE_CLASS_TEXT)
                        .setPlaceholder(getResources().getString(R.string.ignore_colon_case))
                        .addAction(getString(R.string.cancel), (dialog, index) -> dialog.dismiss())
                        .addAction(getString(R.string.sure), (dialog, index) -> {
                            dialog.dismiss();
                            // Input is normalised by removing colons and upper-casing, e.g.
                            // "aa:bb" becomes "AABB", which matches a device "11:AA:BB:22" in
                            // filterMacAddress. An empty result leaves the list and the filter
                            // state unchanged.
                            CharSequence inputText = builder.getEditText().getText();
                            String filterString = inputText.toString().replace(":", "").toUpperCase();
                            if (TextUtils.isEmpty(filterString)) {
                                return;
                            }
                            isFilter = true;
                            fab.setImageResource(R.drawable.ic_baseline_clear);
                            filterMacAddress(filterString);
                        });
                nameBuilder.create().show();
            }
        });
    }

    /**
     * Starts a scan only when Bluetooth is on. If it is off but BLE is supported, the user may
     * switch it on, and the scan is posted 2000 ms after the enable request. If BLE is
     * unsupported, confirming the message closes the screen.
     */
    private void checkBlueTooth() {
        if (!BleManager.getInstance().isBlueEnable()) {
            if (BleManager.getInstance().isSupportBle()) {
                new QMUIDialog.MessageDialogBuilder(this)
                        .setMessage(getResources().getString(R.string.bluetooth_enable_need_turn_on))
                        .addAction(getResources().getString(R.string.cancel), (dialog, index) -> dialog.dismiss())
                        .addAction(R.string.open, (dialog, index) -> {
                            dialog.dismiss();
                            BleManager.getInstance().enableBluetooth();
                            new Handler(Looper.getMainLooper())
                                    .postDelayed(() -> BLEManager.getInstance().scanDevice(), 2000);
                        })
                        .create()
                        .show();
            } else {
                new QMUIDialog.MessageDialogBuilder(this)
                        .setMessage(getResources().getString(R.string.bluetooth_is_not_available_try_again))
                        .addAction(R.string.sure, (dialog, index) -> {
                            dialog.dismiss();
                            finish();
                        })
                        .create()
                        .show();
            }
            return;
        }

        // A scan already in progress is cancelled first so that scanDevice starts a fresh one.
        if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
            BleManager.getInstance().cancelScan();
        }
        BLEManager.getInstance().scanDevice();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_ble_scan;
    }

    /**
     * Delivered on the main thread, so views are changed directly; each event has one action, so
     * at most one branch matches.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsgEvent(MsgEvent msgEvent) {
        if (msgEvent.getAction() == EventAction.SCAN_START) {
            // Clearing the right views first keeps repeated SCAN_START events from stacking
            // spinners.
            topBar.removeAllRightViews();
            ProgressView progressView = new ProgressView(this);
            topBar.addRightView(progressView, R.id.progress);
        }
        if (msgEvent.getAction() == EventAction.DEVICE_FOUND) {
            BleDevice bleDevice = (BleDevice) msgEvent.getT();
            filterDevice(bleDevice);
            filterOriginal(bleDevice);
        }
        if (msgEvent.getAction() == EventAction.SCAN_FINISH) {
            topBar.removeAllRightViews();
            // Schedules the next scan through timerBle five seconds from now.
            timerBle.start();
        }
        if (msgEvent.getAction() == EventAction.DEVICE_CONNECTED) {
            dialogConnect.dismiss();
            Toast.makeText(this, getString(R.string.connect_success), Toast.LENGTH_SHORT)
                    .show();
            finish();
        }
        if (msgEvent.getAction() == EventAction.DEVICE_CONNECT_FAIL) {
            // A failure is acted on only while the connecting dialog is shown, and that happens
            // only after a tap on this screen.
            if (dialogConnect.isShowing()) {
                dialogConnect.dismiss();
                showError();
            }
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        final BleDevice bleDevice = (BleDevice) adapter.getItem(position);
        dialogConnect.show();
        // With an existing connection, all devices are disconnected first and the new connect is
        // posted after 2000 ms; otherwise it is posted after 500 ms.
        if (BLEManager.getInstance().isConnected()) {
            BleManager.getInstance().disconnectAllDevice();
            new Handler(Looper.getMainLooper())
                    .postDelayed(() -> BLEManager.getInstance().connectDevice(bleDevice), 2000);
        } else {
            new Handler(Looper.getMainLooper())
                    .postDelayed(() -> BLEManager.getInstance().connectDevice(bleDevice), 500);
        }
    }

    /**
     * Appends a device to the visible list unless a filter is active or its MAC is already listed;
     * the MAC lookup is a linear scan, so repeat advertisements of one device add no rows.
     */
    private void filterDevice(BleDevice bleDevice) {
        if (isFilter) return;
        boolean newDevice = true;
        for (BleDevice device : deviceList) {
            if (bleDevice.getMac().equals(device.getMac())) {
                newDevice = false;
                break;
            }
        }
        if (newDevice) {
            deviceList.add(bleDevice);
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same MAC de-duplication for originalList, done whatever the filter state, so clearing the
     * filter also shows devices found meanwhile.
     */
    private void filterOriginal(BleDevice bleDevice) {
        boolean newDevice = true;
        for (BleDevice device : originalList) {
            if (bleDevice.getMac().equals(device.getMac())) {
                newDevice = false;
                break;
            }
        }
        if (newDevice) originalList.add(bleDevice);
    }

    /**
     * Rebuilds deviceList from the originalList devices whose colon-free MAC contains macString.
     * The device side has its colons stripped but its case kept, while the query is upper-cased.
     */
    private void filterMacAddress(String macString) {
        List<BleDevice> tempList = new ArrayList<>();
        for (BleDevice device : originalList) {
            if (device.getMac().replace(":", "")
                    .contains(macString)) {
                tempList.add(device);
            }
        }
        deviceList.clear();
        deviceList.addAll(tempList);
        listAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer stops its onFinish from starting a scan after the screen is gone;
        // the EventBus registration made in initData is released last.
        timerBle.cancel();
        dialogConnect.cancel();
        if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
            BleManager.getInstance().cancelScan();
        }
        EventBus.getDefault().unregister(this);
    }
}
