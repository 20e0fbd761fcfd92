package com.norvorix.singlelead.listener;

import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;

/**
 * DfuProgressListener with every method a no-op, so a caller overrides only what it needs.
 */
public abstract class MyDfuProgressListener extends DfuProgressListenerAdapter {
}
