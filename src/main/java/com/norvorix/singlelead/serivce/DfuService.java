package com.norvorix.singlelead.serivce;

import android.app.Activity;

import com.norvorix.singlelead.dfu.NotificationActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Firmware update service (Nordic DFU); its notification opens NotificationActivity.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return NotificationActivity.class;
    }
}
