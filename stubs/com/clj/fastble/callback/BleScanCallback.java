package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

/** Stand-in for FastBLE's BleScanCallback; called on the main looper. */
public abstract class BleScanCallback {

    public abstract void onScanStarted(boolean success);

    /** Each matching device once per scan. */
    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
