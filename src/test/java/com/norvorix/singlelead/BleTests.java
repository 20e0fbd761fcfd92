package com.norvorix.singlelead;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvorix.singlelead.app.ble.BLEManager;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Shared steps of the BLE tests: the phone with Bluetooth on and the patch stand-in in range. */
public final class BleTests {

    /** App set up as after the privacy consent (FastBLE with a fresh patch in range), Bluetooth on. */
    public static BaseApp start() {
        BaseApp app = (BaseApp) RuntimeEnvironment.getApplication();
        app.init();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.CAMERA);
        return app;
    }

    /** BLEManager is a process-wide singleton: leave it unlinked for the next test. */
    public static void end() {
        BLEManager.getInstance().disConnectedPassive();
        BLEManager.getInstance().setInitFinish(false);
    }

    /** Lets ms of main-looper time pass, giving the frame parser's thread time to post its events. */
    public static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(2);
        }
        Thread.sleep(30);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view under root showing this text. */
    public static View findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
