package com.norvorix.singlelead;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.norvorix.singlelead.app.MainActivity;
import com.norvorix.singlelead.app.ble.BLEManager;
import com.norvorix.singlelead.model.UserModel;
import com.norvorix.singlelead.serivce.BleService;
import com.norvorix.singlelead.standin.BackendServer;
import com.norvorix.singlelead.standin.PatchDevice;
import com.norvorix.singlelead.util.ACache;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

/** Shared steps of the BLE tests: the phone with Bluetooth on and the patch stand-in in range. */
public final class BleTests {

    public static final String USER_ID = "0123456789abcdef0123456789abcdef";
    private static ActivityController<MainActivity> main;
    private static ServiceController<BleService> service;

    /** App set up as after the privacy consent (FastBLE with a fresh patch in range), Bluetooth on. */
    public static BaseApp start() {
        BaseApp app = (BaseApp) RuntimeEnvironment.getApplication();
        app.init();
        PatchDevice.reset();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.CAMERA);
        return app;
    }

    /** The main screen as after login, and the BLE service it starts. */
    public static MainActivity openMain(BaseApp app) {
        BackendServer.ensureStarted();
        UserModel user = new UserModel();
        user.userId = USER_ID;
        ACache.get(app).put("user_model", user);
        ACache.get(app).put("user_id", USER_ID);
        main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("init", true)).setup();
        service = Robolectric.buildService(BleService.class, shadowOf(app).getNextStartedService()).create();
        return main.get();
    }

    /** The main screen's fragment of this type (tabs and their pages). */
    public static <T extends Fragment> T fragment(MainActivity activity, Class<T> type) {
        List<Fragment> all = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        for (int i = 0; i < all.size(); i++) {
            if (type.isInstance(all.get(i))) {
                return type.cast(all.get(i));
            }
            all.addAll(all.get(i).getChildFragmentManager().getFragments());
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** BLEManager is a process-wide singleton: leave it unlinked for the next test. */
    public static void end() {
        if (main != null) {
            main.pause().stop().destroy();
            service.destroy();
            main = null;
        }
        BLEManager.getInstance().disConnectedPassive();
        BLEManager.getInstance().setInitFinish(false);
    }

    /** Lets ms of main-looper time pass, giving the frame parser's thread time to post its events. */
    public static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            drain();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the app's frame parser (a real thread) has handled every frame the patch sent so far. */
    private static void drain() throws InterruptedException {
        try {
            ((ExecutorService) ReflectionHelpers.getField(BLEManager.getInstance(), "executorService")).submit(() -> { }).get();
        } catch (ExecutionException e) {
            throw new AssertionError(e);
        }
    }
}
