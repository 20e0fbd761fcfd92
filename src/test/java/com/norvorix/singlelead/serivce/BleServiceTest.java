/*
 * Checks the Bluetooth link that the service keeps once the main screen starts it, using the patch
 * from PatchDevice.get() and the saved MAC under "last_mac" in ACache. BleTests.start() prepares
 * the app in setUp, BleTests.end() clears it in tearDown, and run(ms) is called before each check
 * of the link. The tests cover reconnecting to a saved patch after it goes out of range and
 * dropping the link when Bluetooth turns off. They also cover saving and connecting a MAC scanned
 * from a QR image, refusing a malformed MAC, and unbinding.
 */
package com.norvorix.singlelead.serivce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.norvorix.singlelead.BleTests.run;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.norvorix.singlelead.BaseApp;
import com.norvorix.singlelead.BleTests;
import com.norvorix.singlelead.R;
import com.norvorix.singlelead.app.AppFlow;
import com.norvorix.singlelead.app.MainActivity;
import com.norvorix.singlelead.app.ble.BLEManager;
import com.norvorix.singlelead.app.ble.QRCodeActivity;
import com.norvorix.singlelead.standin.PatchDevice;
import com.norvorix.singlelead.util.ACache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** The link the service keeps, from the main screen that starts it. */
@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {

    /**
     * The app returned by BleTests.start(), used for ACache, broadcasts and strings.
     */
    private BaseApp app;
    /**
     * The patch's MAC, which the tests save, encode as a QR code and expect to be stored.
     */
    private String mac;

    @Before
    public void setUp() {
        app = BleTests.start();
        mac = PatchDevice.get().getMac();
    }

    @After
    public void tearDown() {
        BleTests.end();
        // Clears the image path that the scan test sets for QRCodeActivity.
        System.clearProperty("scanner.image");
    }

    @Test
    public void reconnectsToTheSavedPatchUntilBluetoothGoesOff() throws Exception {
        // Saving the MAC before the main screen opens is what lets the service connect without a
        // scan.
        ACache.get(app).put("last_mac", mac);
        BleTests.openMain(app);
        run(3000);
        assertTrue(BLEManager.getInstance().isInitFinish());

        // Taking the patch out of range must drop the link.
        PatchDevice.get().setInRange(false);
        run(1000);
        assertFalse(BLEManager.getInstance().isConnected());
        PatchDevice.get().setInRange(true);
        // Reconnection is expected only after the longer 16000 ms run, not within the first
        // second.
        run(16000);
        assertTrue(BLEManager.getInstance().isInitFinish());

        // The adapter is marked off and the state change is broadcast, so both the adapter state
        // and the receiver report Bluetooth off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        run(1000);
        assertFalse(BLEManager.getInstance().isConnected());
    }

    @Test
    public void aScannedMacIsSavedAndConnectedAnInvalidOneRefused() throws Exception {
        MainActivity main = BleTests.openMain(app);
        File image = new File(app.getCacheDir(), "qr.png");
        // Encodes the patch MAC as a 200 by 200 QR code and writes it as a PNG, with black for set
        // modules and white for the rest.
        BitMatrix code = new QRCodeWriter().encode(mac, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage png = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                png.setRGB(x, y, code.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        ImageIO.write(png, "png", image);
        // QRCodeActivity's scanner is given this image through the property instead of a camera.
        System.setProperty("scanner.image", image.getPath());

        // Item 1 of the add-device menu opens the QR scanner.
        AppFlow.addDeviceMenu(main).performItemClick(null, 1, 0);
        Intent scan = AppFlow.next(QRCodeActivity.class);
        ActivityController<QRCodeActivity> qr = AppFlow.controller(scan);
        run(500);
        // The scan screen finishes by itself after decoding; Robolectric does not hand its result
        // back, so receiveResult passes it to the main screen.
        assertTrue(qr.get().isFinishing());
        shadowOf(main).receiveResult(scan, shadowOf(qr.get()).getResultCode(), shadowOf(qr.get()).getResultIntent());
        qr.destroy();
        run(3000);
        assertEquals(mac, ACache.get(app).getAsString("last_mac"));
        assertTrue(BLEManager.getInstance().isInitFinish());

        // Twelve hex characters with no separators are rejected with the mac_format_error toast.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("mac", "C8478C001234"));
        assertEquals(app.getString(R.string.mac_format_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unbindingDisconnectsAndStaysDisconnected() throws Exception {
        ACache.get(app).put("last_mac", mac);
        MainActivity main = BleTests.openMain(app);
        run(3000);
        assertTrue(BLEManager.getInstance().isConnected());

        main.findViewById(R.id.btnUnbind).performClick();
        // Confirms unbinding through the button labelled with the unbind_device string in the
        // latest dialog.
        AppFlow.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                app.getString(R.string.unbind_device)).performClick();
        run(16000);
        // Even after 16000 ms the link stays down, and the saved MAC has been cleared.
        assertFalse(BLEManager.getInstance().isConnected());
        assertEquals("", ACache.get(app).getAsString("last_mac"));
    }
}
