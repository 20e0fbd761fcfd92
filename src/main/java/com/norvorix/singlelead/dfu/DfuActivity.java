/*
 * Runs a device firmware upgrade. On creation it asks the presenter for the latest version and
 * compares it with the version passed in the intent. If newer, it offers to download the package;
 * otherwise, when the local_upgrade cache switch is on, it offers to pick a local file. The
 * package's Uri goes to the presenter's firmwareUpdate, and progress from the Nordic DFU service
 * arrives through mDfuProgressListener. isUpgrade blocks leaving the screen from the start of a
 * download or file upgrade until downloadError or resetBle clears it. isCompleted lets a later
 * device-connected event close the screen.
 */
package com.norvorix.singlelead.dfu;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.norvorix.singlelead.AppConfig;
import com.norvorix.singlelead.R;
import com.norvorix.singlelead.common.MvpBaseActivity;
import com.norvorix.singlelead.event.EventAction;
import com.norvorix.singlelead.event.MsgEvent;
import com.norvorix.singlelead.listener.MyDfuProgressListener;
import com.norvorix.singlelead.model.VersionInfo;
import com.norvorix.singlelead.util.ACache;
import com.clj.fastble.BleManager;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.qmuiteam.qmui.widget.QMUIProgressBar;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;

import java.io.File;
import java.io.IOException;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 设备升级界面
 */
public class DfuActivity extends MvpBaseActivity<DfuContract.Presenter> implements DfuContract.View {

    private QMUITopBar topBar;

    private TextView textVersion, textTips;

    /**
     * progressBar1 tracks the package download; progressBar2 replaces it once the DFU process
     * starts.
     */
    private QMUIProgressBar progressBar1, progressBar2;

    /**
     * Request code that openFileBrowser sends and onActivityResult matches.
     */
    public static final int REQUEST_FILE_PICKER = 10;

    // 版本信息
    private String versionInfo = "", newVersion = "", filePath = "";

    /**
     * isUpgrade gates onBackPressed; isCompleted gates onMsgEvent, so only a connection after a
     * finished upgrade closes the screen.
     */
    private boolean isUpgrade = false, isCompleted = false;

    @Override
    protected DfuContract.Presenter getPresenter() {
        return new DfuPresenter(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_dfu;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered after super.onCreate, which has already run the init hooks, so the update
        // check is issued before this screen subscribes to events.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void initView() {
        topBar = findView(R.id.topBar);
        topBar.setTitle(getString(R.string.firmware_update));
        textVersion = findView(R.id.textVersion);
        textTips = findView(R.id.textTips);
        progressBar1 = findView(R.id.progressBar1);
        progressBar2 = findView(R.id.progressBar2);
    }

    @Override
    protected void initData() {
        // Holds the version shown before any upgrade; versionSuccess parses it, and onDfuCompleted
        // falls back to it.
        versionInfo = getIntent().getStringExtra("versionInfo");
        textVersion.setText(versionInfo);
        mPresenter.checkUpdate(this, "V1");
    }

    @Override
    protected void initListener() {
        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back).setOnClickListener(v ->
                onBackPressed());
        // Registered here and unregistered in onDestroy; the listener's callbacks update this
        // screen's views.
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
    }

    @Override
    public void onBackPressed() {
        // While an upgrade is running, back only shows a notice and the screen stays open.
        if (isUpgrade) {
            new QMUIDialog.MessageDialogBuilder(this)
                    .setMessage(getString(R.string.being_upgraded_wait_until_completed))
                    .addAction(0, getResources().getString(R.string.sure), QMUIDialogAction.ACTION_PROP_POSITIVE,
                            (dialog, index) -> dialog.dismiss()).create().show();
            return;
        }
        finish();
    }

    private void downloadFirmware(String downloadUrl, String fileName) {
        textTips.setVisibility(View.VISIBLE);
        textTips.setText(R.string.firmware_downloading);
        progressBar1.setVisibility(View.VISIBLE);
        isUpgrade = true;
        try {
            // Packages go in the app's private files directory under download/, which is created
            // on first use.
            String downloadPath = getFilesDir().getAbsolutePath() + "/download/";
            File downDir = new File(downloadPath);
            if (!downDir.exists()) {
                downDir.mkdirs();
            }
            // getName keeps only the last path segment, so a fileName of "fw/abc" becomes abc.zip
            // inside downDir.
            File file = new File(downDir, new File(fileName + ".zip").getName());
            if (!file.exists()) {
                file.createNewFile();
            }
            // Kept so resetBle can delete the package after the upgrade ends.
            filePath = file.getAbsolutePath();
            mPresenter.download(downloadUrl, file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void versionSuccess(VersionInfo versionResult) {
        // Any failure in parsing, such as a missing separator, a non-numeric part or a null
        // versionInfo, falls into the catch below and shows the data-parsing-error dialog.
        try {
            String[] localVersion = null;
            // The separator is "-" if present, otherwise "_"; the numeric code must be the second
            // field.
            if (versionInfo.contains("-")) {
                localVersion = versionInfo.split("-");
            } else {
                localVersion = versionInfo.split("_");
            }
            String[] onlineVersion = null;
            if (versionResult.version.contains("-")) {
                onlineVersion = versionResult.version.split("-");
            } else {
                onlineVersion = versionResult.version.split("_");
            }
            long localVersionCode = Long.parseLong(localVersion[1]);
            // 8位的本地版本号去掉前两位后再比较
            String localVersionNumberStr = String.valueOf(localVersionCode);
            // An 8-digit local code loses its first two digits: "X-12345678" gives 12345678, then
            // 345678. Leading zeros are already gone after parseLong, so "X-00123456" yields
            // 123456 and is compared unchanged.
            if (localVersionNumberStr.length() == 8) {
                localVersionCode = Long.parseLong(localVersionNumberStr.substring(2));
            }
            // With local 345678, an online "X_400000" gives 400000, which is greater, so the
            // new-version dialog appears; equal or lower codes take the no-update branch.
            if (Long.parseLong(onlineVersion[1]) > localVersionCode) {
                // 有新版本
                new QMUIDialog.MessageDialogBuilder(this).
                        setCanceledOnTouchOutside(false).setMessage(String.format(
                                getString(R.string.new_firmware_version_tips), versionResult.version))
                        .addAction(getString(R.string.cancel), (dialog, index) -> {
                            dialog.dismiss();
                            finish();
                        }).addAction(0, getResources().getString(R.string.sure), QMUIDialogAction.ACTION_PROP_POSITIVE,
                        (dialog, index) -> {
                            dialog.dismiss();
                            // Stored only when the user accepts, so onDfuCompleted can show the
                            // new version.
                            newVersion = versionResult.version;
                            downloadFirmware(versionResult.url, versionResult.fileName);
                        }).create().show();
            } else {
                // 无可用更新
                if ((TextUtils.isEmpty(ACache.get(this).getString("local_upgrade")))
                        || ("0".equals(ACache.get(this).getString("local_upgrade")))) {
                    // ACache中不存在开关，或该开关被关闭
                    new QMUIDialog.MessageDialogBuilder(this).setCancelable(false).
                            setCanceledOnTouchOutside(false).setMessage(getString(R.string.latest_firmware_version))
                            .addAction(0, getResources().getString(R.string.sure), QMUIDialogAction.ACTION_PROP_POSITIVE,
                                    (dialog, index) -> {
                                        dialog.dismiss();
                                        finish();
                                    }).create().show();
                } else {
                    // With the local_upgrade switch set to anything other than empty or "0", an
                    // extra button lets the user pick a firmware file instead of closing.
                    new QMUIDialog.MessageDialogBuilder(this).setCancelable(false).
                            setCanceledOnTouchOutside(false).setMessage(getString(R.string.latest_firmware_version))
                            .addAction(getResources().getString(R.string.local_firmware), (dialog, index) -> {
                                dialog.dismiss();
                                textTips.setVisibility(View.VISIBLE);
                                textTips.setText(R.string.waiting_for_upgrade);
                                openFileBrowser();
                            })
                            .addAction(0, getResources().getString(R.string.sure), QMUIDialogAction.ACTION_PROP_POSITIVE,
                                    (dialog, index) -> {
                                        dialog.dismiss();
                                        finish();
                                    }).create().show();
                }
            }
        } catch (Exception e) {
            // The same switch decides whether a parse failure also offers the local-file route.
            if ((TextUtils.isEmpty(ACache.get(this).getString("local_upgrade")))
                    || ("0".equals(ACache.get(this).getString("local_upgrade")))) {
                new QMUIDialog.MessageDialogBuilder(this).setCancelable(false)
                        .setCanceledOnTouchOutside(false).setMessage(getString(R.string.data_parsing_error))
                        .addAction(0, getResources().getString(R.string.sure), QMUIDialogAction.ACTION_PROP_POSITIVE,
                                (dialog, index) -> {
                                    dialog.dismiss();
                                    finish();
                                }).create().show();
            } else {
                new QMUIDialog.MessageDialogBuilder(this).setCancelable(false)
                        .setCanceledOnTouchOutside(false).setMessage(getString(R.string.data_parsing_error))
                        .addAction(getResources().getString(R.string.local_firmware), (dialog, index) -> {
                            dialog.dismiss();
                            textTips.setVisibility(View.VISIBLE);
                            textTips.setText(R.string.waiting_for_upgrade);
                            openFileBrowser();
                        })
                        .addAction(0, getResources().getString(R.string.sure), QMUIDialogAction.ACTION_PROP_POSITIVE,
                                (dialog, index) -> {
                                    dialog.dismiss();
                                    finish();
                                }).create().show();
            }
        }
    }

    @Override
    public void versionError() {
        // If the server check fails, the same choice appears: close, or pick a local file when
        // local_upgrade is enabled.
        if ((TextUtils.isEmpty(ACache.get(this).getString("local_upgrade")))
                || ("0".equals(ACache.get(this).getString("local_upgrade")))) {
            new QMUIDialog.MessageDialogBuilder(this).setCancelable(false).
                    setCanceledOnTouchOutside(false).setMessage(getString(R.string.server_data_error))
                    .addAction(0, getResources().getString(R.string.sure), QMUIDialogAction.ACTION_PROP_POSITIVE,
                            (dialog, index) -> {
                                dialog.dismiss();
                                finish();
                            }).create().show();
        } else {
            new QMUIDialog.MessageDialogBuilder(this).setCancelable(false).
                    setCanceledOnTouchOutside(false).setMessage(getString(R.string.server_data_error))
                    .addAction(getResources().getString(R.string.local_firmware), (dialog, index) -> {
                        dialog.dismiss();
                        textTips.setVisibility(View.VISIBLE);
                        textTips.setText(R.string.waiting_for_upgrade);
                        openFileBrowser();
                    })
                    .addAction(0, getResources().getString(R.string.sure), QMUIDialogAction.ACTION_PROP_POSITIVE,
                            (dialog, index) -> {
                                dialog.dismiss();
                                finish();
                            }).create().show();
        }
    }

    /**
     * View changes are posted with runOnUiThread, so this may be called off the main thread.
     */
    @Override
    public void downloadProgress(int percent) {
        runOnUiThread(() -> {
            progressBar1.setProgress(percent);
            textTips.setText(getString(R.string.firmware_downloading) + " " + percent + "%");
        });
    }

    /**
     * Clears the back-navigation block so the user can leave after a failed download.
     */
    @Override
    public void downloadError() {
        isUpgrade = false;
        runOnUiThread(() -> textTips.setText(R.string.firmware_download_error));
    }

    @Override
    public void downloadFinish(File file) {
        try {
            // Pauses the calling thread one second before each status change so both messages stay
            // visible; an interrupt only logs and continues.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        runOnUiThread(() -> textTips.setText(R.string.firmware_download_complete));
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        runOnUiThread(() -> textTips.setText(R.string.waiting_for_upgrade));
        // The downloaded zip is passed as a file Uri, the same form of input as a picked file's
        // Uri from onActivityResult.
        mPresenter.firmwareUpdate(this, Uri.fromFile(file));
    }

    @Override
    public void scanAndConnect() {
        textTips.setText(R.string.scan_and_connect_device);
        // Resets the text colour, undoing the blue or red left by an earlier completion or
        // failure.
        textTips.setTextColor(getResources().getColor(R.color.colorText));
    }

    /**
     * 固件升级进度监听
     */
    private final DfuProgressListener mDfuProgressListener = new MyDfuProgressListener() {

        @Override
        public void onDfuProcessStarted(String deviceAddress) {
            System.out.println("onDfuProcessStarted");
            // Swaps the download bar for the upgrade bar and restarts it at 0.
            progressBar1.setVisibility(View.GONE);
            progressBar2.setVisibility(View.VISIBLE);
            progressBar2.setProgress(0);
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int totalParts) {
            System.out.println("deviceAddress = " + deviceAddress + ",percent=" + percent + ",speed=" + speed);
            progressBar2.setProgress(percent);
            textTips.setText(getString(R.string.firmware_upgrade_in_progress) + " " + percent + "%");
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            System.out.println("onDfuCompleted");
            // From here on, a device-connected event finishes the screen.
            isCompleted = true;
            progressBar2.setVisibility(View.GONE);
            textTips.setText(R.string.upgrade_completed_wait_restart);
            textTips.setTextColor(getResources().getColor(R.color.blue));
            // A local-file upgrade leaves newVersion empty, so the original version text stays.
            textVersion.setText(TextUtils.isEmpty(newVersion) ? versionInfo : newVersion);
            resetBle();
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            textTips.setText(R.string.firmware_upgrade_interrupted);
            textTips.setTextColor(getResources().getColor(R.color.redText));
            // Like completion and error, this calls resetBle, which ends the upgrade state and
            // restores the scan rule.
            resetBle();
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            System.out.println("onError");
            textTips.setText(R.string.firmware_upgrade_error);
            textTips.setTextColor(getResources().getColor(R.color.redText));
            resetBle();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick with a non-null Uri starts an upgrade; cancelling leaves the
        // "waiting" text and isUpgrade unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_FILE_PICKER:
                    if (data != null && data.getData() != null) {
                        isUpgrade = true;
                        mPresenter.firmwareUpdate(this, data.getData());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void resetBle() {
        // Re-enables back navigation whichever way the upgrade ended.
        isUpgrade = false;
        // Removes the downloaded package, if any, so it is not kept after the upgrade.
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
        // Restores BLE scanning filtered to AppConfig.SERVICE_UUIDS with a 10 s timeout, so later
        // scans look for the device again.
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setServiceUuids(AppConfig.SERVICE_UUIDS)
                .setScanTimeOut(10000)
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsgEvent(MsgEvent event) {
        // Before completion, connection events are ignored, so the screen cannot close
        // mid-upgrade.
        if (!isCompleted) {
            return;
        }
        if (EventAction.DEVICE_CONNECTED == event.getAction()) {
            finish();
        }
    }

    private void openFileBrowser() {
        // Any openable file type can be chosen; the result comes back to onActivityResult under
        // REQUEST_FILE_PICKER.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, REQUEST_FILE_PICKER);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes both registrations made in onCreate and initListener, so no events or DFU
        // callbacks reach this destroyed screen.
        EventBus.getDefault().unregister(this);
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
    }
}
