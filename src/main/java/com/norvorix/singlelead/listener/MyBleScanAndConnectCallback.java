/*
 * Gives FastBle's combined scan-and-connect callback empty bodies for the seven scan and
 * connection events declared here. A subclass overrides only the events it reacts to. Any event it
 * leaves alone is dropped without effect, including connect failures and disconnects.
 */
package com.norvorix.singlelead.listener;

import android.bluetooth.BluetoothGatt;

import com.clj.fastble.callback.BleScanAndConnectCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

/**
 * BleScanAndConnectCallback with every method a no-op, so a caller overrides only what it needs.
 */
public abstract class MyBleScanAndConnectCallback extends BleScanAndConnectCallback {

    @Override
    public void onScanStarted(boolean success) {
    }

    @Override
    public void onScanning(BleDevice bleDevice) {
    }

    @Override
    public void onScanFinished(BleDevice scanResult) {
    }

    @Override
    public void onStartConnect() {
    }

    @Override
    public void onConnectFail(BleDevice bleDevice, BleException exception) {
    }

    @Override
    public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
    }

    @Override
    public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
    }
}
