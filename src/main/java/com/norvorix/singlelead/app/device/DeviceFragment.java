/*
 * Shows the connected device's status in a header above a bind-history list and keeps it current
 * from BLE events. A scheduled task runs 2 seconds after setup and then with a 6 second gap,
 * sending a query for each kind of information whose reply has not come yet. Each reply handler
 * sets its flag so that query stops, and a disconnect clears the flags so the poll asks again
 * after reconnecting. Upload is allowed only while charging. It sends channel and storage-disk
 * commands with value 0, and an ECG_STORAGE_DISK reply of 0 opens DeviceFileActivity with the last
 * known file total.
 */
package com.norvorix.singlelead.app.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvorix.singlelead.R;
import com.norvorix.singlelead.app.adapter.BindHistoryAdapter;
import com.norvorix.singlelead.app.ble.BLEManager;
import com.norvorix.singlelead.common.BaseFragment;
import com.norvorix.singlelead.event.ChargeInfoEvent;
import com.norvorix.singlelead.event.DeviceInfoEvent;
import com.norvorix.singlelead.event.FileMessageEvent;
import com.norvorix.singlelead.event.HrBatteryEvent;
import com.norvorix.singlelead.event.LeadInfoEvent;
import com.norvorix.singlelead.event.EventAction;
import com.norvorix.singlelead.event.MsgEvent;
import com.norvorix.singlelead.event.StorageInfoEvent;
import com.norvorix.singlelead.event.UploadInfoEvent;
import com.norvorix.singlelead.event.VersionInfoEvent;
import com.norvorix.singlelead.model.NorvorixDevice;
import com.norvorix.singlelead.util.ACache;
import com.norvorix.singlelead.util.StringUtil;
import com.clj.fastble.data.BleDevice;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeviceFragment extends BaseFragment {

    private DeviceHeaderView headerView;
    private RecyclerView recyclerView;
    private QMUITipDialog dialog;
    private BindHistoryAdapter listAdapter;
    private List<NorvorixDevice> deviceList;
    /**
     * Each info flag turns true when its reply arrives, which stops commandRunnable from sending
     * that query again.
     */
    private boolean infoVersion = false;
    private boolean infoStorage = false;
    private boolean infoFile = false;
    private boolean infoBattery = false;
    private boolean infoDevice = false;
    private boolean uploadInfo = false;
    /**
     * Makes the low-battery dialog show only once per connection. It is cleared on disconnect.
     */
    private boolean lowPower = false;
    /**
     * Taken from each ECG_CHARGE_INFO reply. It gates the upload button and stops storage queries
     * while charging.
     */
    private boolean isCharging = false;
    /**
     * File total from event ECG_FILE_MESSAGE, passed to DeviceFileActivity as "count".
     */
    private int count = 0;
    /**
     * Holds the single poll. It is replaced in initExecutorService and shut down in onDestroy.
     */
    private ScheduledExecutorService executorService = null;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_patch_device;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void initView() {
        recyclerView = findView(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
    }

    @Override
    protected void initData() {
        deviceList = new ArrayList<>();
        listAdapter = new BindHistoryAdapter(requireActivity(), deviceList);
        recyclerView.setAdapter(listAdapter);
        headerView = new DeviceHeaderView(requireActivity());
        listAdapter.addHeaderView(headerView);
        headerView.showOrHideBottomText(View.GONE);
        initHeaderView(BLEManager.getInstance().getBleDevice());
        initExecutorService();
    }

    private void initExecutorService() {
        // Any earlier scheduler is shut down first, so only one poll runs at a time.
        if(executorService != null) {
            executorService.shutdown();
        }
        executorService = Executors.newScheduledThreadPool(1);
        // Fixed delay: the 6 seconds count from the end of one run to the start of the next.
        executorService.scheduleWithFixedDelay(commandRunnable, 2, 6, TimeUnit.SECONDS);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // 每6秒查询一次尚未获取到的设备信息
    private final Runnable commandRunnable = () -> {
        // Runs on the scheduler's thread. It reads flags that onMsgEvent writes on the main
        // thread, and it does nothing while there is no device or init has not finished.
        if(BLEManager.getInstance().getBleDevice() == null) {
            System.out.println("ble is null");
            return;
        }
        if(!BLEManager.getInstance().isInitFinish()) {
            System.out.println("init is not finish");
            return;
        }
        // While the device is charging, storage info is not queried even if it is still missing.
        if (!isCharging) {
            if (!infoStorage) {
                BLEManager.getInstance().getStorageInfo();
            }
        }
        if (!infoFile) {
            BLEManager.getInstance().getOneLeadFileNum();
        }
        if (!infoVersion) {
            BLEManager.getInstance().getDeviceVersion();
        }
        if (!infoBattery) {
            BLEManager.getInstance().getBatteryStatus();
        }
        if (!infoDevice) {
            BLEManager.getInstance().getDeviceInfo();
        }
    };

    @Override
    protected void initListener() {
        // Upload requires the device to be charging. The channel command goes out at 100 ms and
        // the storage-disk command at 500 ms, in that order. An ECG_STORAGE_DISK reply of 0 then opens the file
        // list.
        headerView.getLayoutUpload().setOnClickListener(v-> {
            if (!isCharging) {
                Toast.makeText(requireActivity(), R.string.upload_data_while_device_charging, Toast.LENGTH_SHORT).show();
                return;
            }
            // Sent 100 ms later, before the storage-disk command, which is sent at 500 ms.
            new Handler().postDelayed(() -> {
                BLEManager.getInstance().setChannelCommand((byte)0);
            }, 100);
            // Built once and reused, since the ECG_STORAGE_DISK handler dismisses this same instance.
            if(dialog == null) {
                dialog = new QMUITipDialog.Builder(requireActivity()).setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING).create(true);
            }
            dialog.show();
            new Handler().postDelayed(() -> {
                BLEManager.getInstance().operateStorageDisk((byte)0);
            }, 500);
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsgEvent(MsgEvent event) {
        if(EventAction.ECG_HR_BATTERY == event.getAction()) {
            HrBatteryEvent batteryEvent = (HrBatteryEvent) event.getT();
            headerView.setBatteryInfo(batteryEvent.battery);
            // A reading below 10, such as 9, shows the dialog once. Later low readings stay silent
            // until a disconnect resets lowPower.
            if(!lowPower && batteryEvent.battery < 10) {
                lowPower = true;
                showLowPowerRemind();
            }
        }
        if(EventAction.ECG_CHARGE_INFO == event.getAction()) {
            // infoBattery is set by the charge reply, not by ECG_HR_BATTERY.
            infoBattery = true;
            ChargeInfoEvent chargeInfoEvent = (ChargeInfoEvent) event.getT();
            isCharging = chargeInfoEvent.isCharging;
            // isCharging is updated even when the header is not, so the upload check uses the
            // latest value.
            if(BLEManager.getInstance().isConnected()) {
                headerView.setChargeInfo(chargeInfoEvent.isCharging, chargeInfoEvent.isFull,
                        StringUtil.byte2HexString(chargeInfoEvent.voltage));
            }
        }
        if(EventAction.ECG_MEMORY_INFO_ONE_LEAD == event.getAction()) {
            infoStorage = true;
            StorageInfoEvent storageInfoEvent = (StorageInfoEvent) event.getT();
            headerView.setStorageInfo(storageInfoEvent);
        }
        if(EventAction.ECG_DEVICE_VERSION == event.getAction()) {
            infoVersion = true;
            VersionInfoEvent versionInfoEvent = (VersionInfoEvent) event.getT();
            headerView.setDeviceVersion(versionInfoEvent.version);
            System.out.println("device version is " + versionInfoEvent.version);
            ACache mCache = ACache.get(requireActivity());
            // The version is kept in ACache under "ble_version".
            mCache.put("ble_version", versionInfoEvent.version);
        }
        if(EventAction.ECG_FILE_MESSAGE == event.getAction()) {
            infoFile = true;
            FileMessageEvent fileMessageEvent = (FileMessageEvent) event.getT();
            // Replaced by each reply. This is the value startActivity passes as "count".
            count = fileMessageEvent.all;
            headerView.setFileMessage(fileMessageEvent);
        }
        if(EventAction.ECG_LEAD_STATE == event.getAction()) {
            LeadInfoEvent leadInfoEvent = (LeadInfoEvent) event.getT();
            headerView.setLeadState(leadInfoEvent);
        }
        if(EventAction.ECG_DEVICE_NAME == event.getAction()) {
            infoDevice = true;
            DeviceInfoEvent deviceInfoEvent = (DeviceInfoEvent) event.getT();
            headerView.setDeviceName(deviceInfoEvent.name);
            ACache mCache = ACache.get(requireActivity());
            // The device name is kept in ACache under "last_name".
            mCache.put("last_name", deviceInfoEvent.name);
            System.out.println("bluetooth name is " + deviceInfoEvent.name);
        }
        if(EventAction.ECG_UPLOAD_INFO == event.getAction()) {
            uploadInfo = true;
            UploadInfoEvent uploadInfoEvent = (UploadInfoEvent)event.getT();
            System.out.println(uploadInfoEvent);
            headerView.setFileMessage(uploadInfoEvent);
        }
        // Disconnect: clearing these flags makes the poll query those values again after
        // reconnecting.
        if(EventAction.DEVICE_DISCONNECTED == event.getAction()) {
            infoBattery = false;
            infoDevice = false;
            infoStorage = false;
            infoFile = false;
            infoVersion = false;
            lowPower = false;
            headerView.disConnected();
            Toast.makeText(requireActivity(), getString(R.string.device_disconnected), Toast.LENGTH_LONG).show();
        }
        if(EventAction.DEVICE_CONNECTED == event.getAction()) {
            BleDevice device = (BleDevice) event.getT();
            // Only refreshes the header. The flags were already cleared on disconnect, so the poll
            // fetches the rest.
            initHeaderView(device);
        }
        if(EventAction.DEVICE_WARN == event.getAction()) {
            new QMUIDialog.MessageDialogBuilder(requireActivity())
                    .setTitle(getResources().getString(R.string.warning))
                    .setMessage(getResources().getString(R.string.received_warning_message))
                    .addAction(getResources().getString(R.string.sure), (dialog, index) -> {
                        dialog.dismiss();
                    }).create().show();
        }
        if(EventAction.ECG_STORAGE_DISK == event.getAction()) {
            // Any nonzero value leaves the loading dialog showing and opens nothing.
            if((int) event.getT() == 0) {
                dialog.dismiss();
                startActivity();
            }
        }
        if(EventAction.ECG_FILE_UPDATE == event.getAction()) {
            // Asks for the file total directly, because the poll no longer does once infoFile is
            // true.
            BLEManager.getInstance().getOneLeadFileNum();
        }
    }

    private void showLowPowerRemind() {
        new QMUIDialog.MessageDialogBuilder(requireActivity())
                .setTitle(getResources().getString(R.string.battery_low))
                .setMessage(getString(R.string.battery_low_tip_content))
                .addAction(getString(R.string.sure), (dialog, index) -> {
                    dialog.dismiss();
                }).create().show();
    }

    private void initHeaderView(BleDevice bleDevice) {
        // A null device leaves the header as it is, for example when no device is connected at
        // startup.
        if(bleDevice == null) {
            return;
        }
        headerView.setDeviceInfo(bleDevice);
    }

    private void startActivity() {
        Intent intent = new Intent(requireActivity(), DeviceFileActivity.class);
        // DeviceFileActivity requests and waits for exactly this many file names, so a stale total
        // changes how many it lists.
        intent.putExtra("count", count);
        requireActivity().startActivity(intent);
    }

    public void updateRemindState() {
        headerView.updateRemindState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(executorService != null) {
            // Stops the poll before unregistering, so no more queries are sent after the fragment
            // is gone.
            executorService.shutdown();
        }
        EventBus.getDefault().unregister(this);
    }
}
