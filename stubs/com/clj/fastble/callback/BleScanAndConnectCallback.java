package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

/** Stand-in for FastBLE's BleScanAndConnectCallback: a scan that links the first match. */
public abstract class BleScanAndConnectCallback extends BleGattCallback {

    public abstract void onScanStarted(boolean success);

    public abstract void onScanning(BleDevice bleDevice);

    /** The device about to be linked, or null when nothing matched before the timeout. */
    public abstract void onScanFinished(BleDevice scanResult);
}
