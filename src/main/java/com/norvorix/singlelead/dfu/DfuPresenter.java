/*
 * Drives a firmware update of the connected BLE device and reports each stage to the view.
 * checkUpdate asks the server for version info, and download streams the firmware file to disk
 * with percent progress. firmwareUpdate starts a chain of asynchronous callbacks: indications are
 * enabled, one command byte is written, all links are dropped, a name-filtered scan-and-connect
 * runs, and then the Nordic DFU service starts with the zip. Each step runs only from the success
 * callback of the step before it. Every view call is guarded so a detached view (mView null) is
 * skipped.
 */
package com.norvorix.singlelead.dfu;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.net.Uri;

import com.norvorix.singlelead.app.ble.BLEManager;
import com.norvorix.singlelead.http.ApiRequest;
import com.norvorix.singlelead.http.HttpResult;
import com.norvorix.singlelead.http.HttpSubscriber;
import com.norvorix.singlelead.listener.MyBleScanAndConnectCallback;
import com.norvorix.singlelead.model.VersionInfo;
import com.norvorix.singlelead.serivce.DfuService;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import no.nordicsemi.android.dfu.DfuServiceInitiator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class DfuPresenter extends DfuContract.Presenter {

    /**
     * Sole byte of the command that writeDfu sends. Once the write succeeds, the presenter
     * disconnects and scans for a device advertising dfuName.
     */
    public final byte dfuEnterBootLoader = 0x01;

    public final byte dfuSetName = 0x02;

    /**
     * Advertised name the scan rule in scanDfu filters on when looking for the device to hand to
     * the DFU service.
     */
    public final String dfuName = "DfuTarg";

    /**
     * Characteristic inside dfuServiceUuid that firmwareUpdate subscribes to and writeDfu writes,
     * so both calls must use the same pair.
     */
    public final String dfuUuid = "8ec90003-f315-4F60-9FB8-838830daea50";

    public final String dfuServiceUuid = "0000fe59-0000-1000-8000-00805f9b34fb";

    public DfuPresenter(DfuContract.View view) {
        super(view);
    }

    /**
     * Loading is shown in onStart and hidden on both the success and the error path, so the
     * spinner always ends once the request completes.
     */
    @Override
    void checkUpdate(Context context, String code) {
        ApiRequest.firmwareUpdate(context, code, new HttpSubscriber() {
            @Override
            public void onStart() {
                super.onStart();
                if (mView != null) {
                    mView.showLoading();
                }
            }

            @Override
            public void onNext(HttpResult httpResult) {
                super.onNext(httpResult);
                if (mView != null) {
                    mView.hideLoading();
                }
                // The server's code is compared as a string, so any value other than exactly "200"
                // reports versionError.
                if ("200".equals(httpResult.resultCode)) {
                    try {
                        // resultData is untyped, so it is turned back into JSON text and re-read.
                        // If it serialises to an array, a bare value or null, the JSONObject
                        // constructor throws and versionError is reported.
                        String strResponse = new Gson().toJson(httpResult.resultData);
                        JSONObject jsonObject = new JSONObject(strResponse);
                        Gson gson = new Gson();
                        // String.valueOf gives the object's JSON text, and Gson maps its fields
                        // onto VersionInfo.
                        VersionInfo versionInfo = gson.fromJson(String.valueOf(jsonObject),
                                new TypeToken<VersionInfo>() {
                                }.getType());
                        if (mView != null) {
                            mView.versionSuccess(versionInfo);
                        }
                    } catch (JSONException e) {
                        if (mView != null) {
                            mView.versionError();
                        }
                    }
                } else {
                    if (mView != null) {
                        mView.versionError();
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if (mView != null) {
                    mView.hideLoading();
                }
                if (mView != null) {
                    mView.versionError();
                }
            }
        });
    }

    @Override
    void download(String url, final File file) {
        // A new client is built on each call, so no connection pool or settings are shared between
        // downloads.
        OkHttpClient client = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(url)
                .build();

        Call call = client.newCall(request);
        // enqueue returns at once, and OkHttp runs these callbacks on its own background thread,
        // so the view methods below are called off the UI thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (mView != null) {
                    mView.downloadError();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                // A missing body or a non-2xx status ends the download. A non-null body is closed
                // first to release the connection.
                if (body == null || !response.isSuccessful()) {
                    if (body != null) {
                        body.close();
                    }
                    if (mView != null) {
                        mView.downloadError();
                    }
                    return;
                }

                // contentLength is -1 when the server sends no length.
                long contentLength = body.contentLength();
                try (InputStream inputStream = body.byteStream();
                     FileOutputStream fileOutputStream = new FileOutputStream(file)) {

                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    long totalRead = 0;

                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, bytesRead);
                        totalRead += bytesRead;

                        // The product is formed in long before dividing, for example 1024 of 2048
                        // bytes gives 1024*100/2048 = 50. With an unknown or zero length, no
                        // progress is sent, but the file still completes.
                        if (mView != null && contentLength > 0) {
                            mView.downloadProgress((int) (totalRead * 100 / contentLength));
                        }
                    }
                } catch (IOException e) {
                    if (mView != null) {
                        mView.downloadError();
                    }
                    return;
                }
                // downloadFinish is reached only after try-with-resources has closed both streams,
                // so the file is fully flushed.
                if (mView != null) {
                    mView.downloadFinish(file);
                }
            }
        });
    }

    @Override
    void firmwareUpdate(final Activity activity, final Uri file) {
        // The device comes from the app's own BLEManager. With no device, the method returns
        // without notifying the view.
        BleDevice bleDevice = BLEManager.getInstance().getBleDevice();
        if (bleDevice == null) {
            return;
        }
        // The command write happens only inside onIndicateSuccess, so the subscription to the
        // characteristic is in place before the byte is sent.
        BleManager.getInstance().indicate(bleDevice,
                dfuServiceUuid,
                dfuUuid,
                new BleIndicateCallback() {
                    @Override
                    public void onIndicateSuccess() {
                        writeDfu(activity, file, bleDevice);
                    }

                    @Override
                    public void onIndicateFailure(BleException exception) {

                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {

                    }
                });
    }

    /**
     * Writes the one-byte command to the same service and characteristic that firmwareUpdate
     * subscribed to.
     */
    private void writeDfu(final Activity activity, final Uri file, BleDevice bleDevice) {
        BleManager.getInstance().write(bleDevice, dfuServiceUuid, dfuUuid, new byte[]{
                        dfuEnterBootLoader,
                }, new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        if (mView != null) {
                            // The view is told to show its scan-and-connect state before the scan
                            // itself starts.
                            mView.scanAndConnect();
                        }
                        scanDfu(activity, file);
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {

                    }
                });
    }

    private void scanDfu(final Activity activity, final Uri path) {
        // Existing links are dropped, so the device this scan connects to is the only one
        // connected.
        BleManager.getInstance().disconnectAllDevice();
        // The true flag selects FastBle's fuzzy name match, so a name containing dfuName also
        // qualifies.
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setDeviceName(true, dfuName)
                .build();
        // This replaces the scan rule held by the BleManager singleton, so later scans keep this
        // filter until another initScanRule call.
        BleManager.getInstance().initScanRule(scanRuleConfig);
        BleManager.getInstance().scanAndConnect(new MyBleScanAndConnectCallback() {
            @Override
            public void onConnectSuccess(BleDevice device, BluetoothGatt gatt, int status) {
                // Targets the newly connected device by MAC and name. A packet receipt
                // notification is requested every 10 data packets, and setZip passes the firmware
                // package Uri.
                final DfuServiceInitiator starter = new DfuServiceInitiator(device.getMac())
                        .setDeviceName(device.getName())
                        .setKeepBond(false)
                        .setDisableNotification(true)
                        .setPacketsReceiptNotificationsEnabled(true)
                        .setPacketsReceiptNotificationsValue(10)
                        .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true)
                        .setZip(path);

                // From Android O on, notifications need a channel, and the DFU service posts one
                // while it runs.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    DfuServiceInitiator.createDfuNotificationChannel(activity);
                }
                // The transfer runs inside DfuService, and its progress is not observed by this
                // presenter.
                starter.start(activity, DfuService.class);
            }
        });
    }
}
