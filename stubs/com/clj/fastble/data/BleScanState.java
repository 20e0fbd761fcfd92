package com.clj.fastble.data;

/** Stand-in for FastBLE's BleScanState: whether a scan is running. */
public enum BleScanState {
    STATE_IDLE,
    STATE_SCANNING
}
