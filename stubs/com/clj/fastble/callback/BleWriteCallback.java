package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/** Stand-in for FastBLE's BleWriteCallback: one call per written chunk, on the main looper. */
public abstract class BleWriteCallback {

    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
