package com.norvorix.singlelead.app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.norvorix.singlelead.R;
import com.norvorix.singlelead.app.ble.BLEManager;
import com.norvorix.singlelead.dfu.DfuActivity;
import com.norvorix.singlelead.serivce.DfuService;
import com.norvorix.singlelead.standin.BackendServer;
import com.norvorix.singlelead.standin.PatchDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import no.nordicsemi.android.dfu.DfuBaseService;

/** The device tab's jobs against the patch and server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTabTest {
    private Application app;
    private PatchDevice patch;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        BackendServer.ensureStarted();
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BleManager.getInstance().init(app);
        patch = PatchDevice.get();
    }

    @After
    public void tearDown() {
        BleManager.getInstance().disconnectAllDevice();
        idle(100);
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
    }

    private void connect() {
        BLEManager.getInstance().connectDevice(new BleDevice("ai patch", patch.getMac()));
        waitFor(() -> BLEManager.getInstance().isInitFinish());
    }

    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent.setClass(app, cls)).setup();
        opened.add(c);
        idle(0);
        return c.get();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper (and its clock) until the condition holds; workers run in real time. */
    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            idle(50);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private static boolean dialogSays(String text) {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null;
    }

    private void clickDialog(String text) {
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).performClick();
        idle(0);
    }

    @Test
    public void firmwareRowDownloadsNewerVersionSwitchesToBootloaderAndStartsDfu() {
        connect();
        DfuActivity dfu = start(DfuActivity.class, new Intent().putExtra("versionInfo", "AIP-230101"));
        waitFor(() -> dialogSays(app.getString(R.string.new_firmware_version_tips, "AIP-240601")));
        clickDialog(app.getString(R.string.sure));

        // download, bootloader switch, scan for "DfuTarg", then the DFU service with the zip
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DfuService.class.getName(), service.getComponent().getClassName());
        assertEquals(patch.getMac(), service.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals("DfuTarg", service.getStringExtra(DfuBaseService.EXTRA_DEVICE_NAME));
        File zip = new File(((Uri) service.getParcelableExtra(DfuBaseService.EXTRA_FILE_URI)).getPath());
        assertEquals(new File(app.getFilesDir(), "download/AIP-240601.zip"), zip);
        assertTrue(zip.length() > 0);
        TextView tips = dfu.findViewById(R.id.textTips);
        assertEquals(app.getString(R.string.scan_and_connect_device), tips.getText().toString());

        // the service's completion broadcast ends the upgrade and drops the zip
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, patch.getMac())
                .putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.PROGRESS_COMPLETED));
        idle(0);
        assertEquals(app.getString(R.string.upgrade_completed_wait_restart), tips.getText().toString());
        assertFalse(zip.exists());
    }
}
