package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/** Stand-in for FastBLE's BleIndicateCallback, called on the main looper. */
public abstract class BleIndicateCallback {

    public abstract void onIndicateSuccess();

    public abstract void onIndicateFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
