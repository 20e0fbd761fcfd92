package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/** Stand-in for FastBLE's BleMtuChangedCallback, called on the main looper. */
public abstract class BleMtuChangedCallback {

    public abstract void onSetMTUFailure(BleException exception);

    public abstract void onMtuChanged(int mtu);
}
