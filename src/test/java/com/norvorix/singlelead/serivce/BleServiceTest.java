package com.norvorix.singlelead.serivce;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.norvorix.singlelead.BleTests.run;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.norvorix.singlelead.BaseApp;
import com.norvorix.singlelead.BleTests;
import com.norvorix.singlelead.app.ble.BLEManager;
import com.norvorix.singlelead.event.MsgEvent;
import com.norvorix.singlelead.standin.PatchDevice;
import com.norvorix.singlelead.util.ACache;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {

    private ServiceController<BleService> service;
    private boolean bluetoothOff;

    @Subscribe
    public void onMsgEvent(MsgEvent event) {
        bluetoothOff |= event.getAction() == 46;
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        service.destroy();
        BleTests.end();
    }

    @Test
    public void keepsTheLinkToTheSavedPatch() throws Exception {
        BaseApp app = BleTests.start();
        ACache.get(app).put("last_mac", PatchDevice.get().getMac());
        EventBus.getDefault().register(this);
        service = Robolectric.buildService(BleService.class).create().startCommand(0, 1);
        run(3000);
        assertTrue(BLEManager.getInstance().isInitFinish());

        PatchDevice.get().setInRange(false);
        run(1000);
        assertFalse(BLEManager.getInstance().isConnected());
        PatchDevice.get().setInRange(true);
        run(16000);
        assertTrue(BLEManager.getInstance().isConnected());
        assertTrue(BLEManager.getInstance().isInitFinish());

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        run(100);
        assertTrue(bluetoothOff);
    }
}
