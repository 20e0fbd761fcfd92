/*
 * Runs as a foreground service and drives a reconnect loop on the main looper. The reconnect
 * runnable starts scans while a saved address exists and no link is up. It reposts itself every
 * RECONNECT_INTERVAL until one of those conditions stops holding. EventBus messages start, stop or
 * retarget that loop, and they also arm a one-shot watchdog that drops a link still uninitialised
 * after INIT_TIMEOUT. The handler, the EventBus subscriber (ThreadMode.MAIN) and the receiver all
 * run on the main thread, so the runnables and onMsgEvent do not race each other.
 */
package com.norvorix.singlelead.serivce;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.norvorix.singlelead.R;
import com.norvorix.singlelead.app.ble.BLEManager;
import com.norvorix.singlelead.event.EventAction;
import com.norvorix.singlelead.event.MsgEvent;
import com.norvorix.singlelead.util.ACache;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Background Bluetooth service: keeps the link to the saved patch (ACache "last_mac"). 20 (disconnected) starts
 * reconnect scans until 21 (connected); 22 (start-up begun) drops a link whose start-up does not
 * finish; 23 follows a newly saved or cleared device; Bluetooth turned off posts 46.
 */
public class BleService extends Service {

    private static final String CHANNEL_ID = "ble_service";
    private static final int NOTIFICATION_ID = 1;
    /** One scan (10 s) and a pause. */
    private static final long RECONNECT_INTERVAL = 15 * 1000L;
    private static final long INIT_TIMEOUT = 10 * 1000L;

    /**
     * Bound to the main looper, so both runnables run on the same thread as onMsgEvent.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable reconnect = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting ends the loop. It restarts only through startReconnect:
            // on create, on TIMER_BLE_START, or after DEVICE_BIND_UPDATE when no device is held.
            if (BLEManager.getInstance().isConnected() || TextUtils.isEmpty(lastMac())) {
                return;
            }
            // A scan already running (the search screen's) connects the saved patch as well.
            if (BleManager.getInstance().getScanSate() != BleScanState.STATE_SCANNING) {
                BLEManager.getInstance().scanDevice();
            }
            // Reposting on every pass, whether or not a scan was started here, keeps the loop
            // alive until the check above stops it.
            handler.postDelayed(this, RECONNECT_INTERVAL);
        }
    };

    /**
     * One-shot watchdog. A link that is still connected but not initialised after INIT_TIMEOUT is
     * dropped. A link that has finished start-up, or is already gone, is left alone.
     */
    private final Runnable initWatch = () -> {
        if (BLEManager.getInstance().isConnected() && !BLEManager.getInstance().isInitFinish()) {
            BLEManager.getInstance().disConnected();
        }
    };

    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The -1 default means a broadcast without the extra never matches STATE_OFF. Other
            // states, such as turning on, are ignored.
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                EventBus.getDefault().post(new MsgEvent<Integer>(EventAction.ECG_BLE_STATE_OFF));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Goes foreground with an ongoing notification before any other setup in onCreate.
        startForeground(NOTIFICATION_ID, buildNotification());
        EventBus.getDefault().register(this);
        // Registered here and unregistered in onDestroy. The pair must stay matched, because
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        // A delay of 0 runs the first reconnect check on the next main-looper turn, after onCreate
        // returns.
        startReconnect(0);
    }

    private Notification buildNotification() {
        // Notification channels exist only from API 26. Creating a channel whose id already exists
        // does not fail, so every onCreate can call this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. That runs
        // onCreate again and restarts the loop.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it is only started.
        return null;
    }

    /**
     * Read from ACache on every call rather than held in a field, so an address saved or cleared
     * elsewhere is seen at the next check.
     */
    private String lastMac() {
        return ACache.get(this).getAsString("last_mac");
    }

    /**
     * Removing first keeps at most one reconnect pending. Repeated starts reset the delay instead
     * of stacking parallel loops.
     */
    private void startReconnect(long delay) {
        handler.removeCallbacks(reconnect);
        handler.postDelayed(reconnect, delay);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsgEvent(MsgEvent event) {
        if (EventAction.TIMER_BLE_START == event.getAction()) {
            startReconnect(0);
        }
        if (EventAction.TIMER_BLE_CANCEL == event.getAction()) {
            // Cancels only the pending check; a scan that has already started keeps running.
            handler.removeCallbacks(reconnect);
        }
        if (EventAction.TIMER_INIT_START == event.getAction()) {
            // Rearming replaces any earlier watchdog, so the timeout counts from the latest
            // TIMER_INIT_START.
            handler.removeCallbacks(initWatch);
            handler.postDelayed(initWatch, INIT_TIMEOUT);
        }
        // Reconciles the held device with the saved address. If the address was cleared, the
        // device is disconnected. If no device is held, a connection to the saved address is tried
        // and retried. If the held device has another address, it is disconnected. If it already
        // has the saved address, nothing more runs and the loop stays cancelled.
        if (EventAction.DEVICE_BIND_UPDATE == event.getAction()) {
            String mac = lastMac();
            BleDevice device = BLEManager.getInstance().getBleDevice();
            handler.removeCallbacks(reconnect);
            if (TextUtils.isEmpty(mac)) {
                if (device != null) {
                    BLEManager.getInstance().disconnect(device);
                }
            } else if (device == null) {
                BLEManager.getInstance().connect(mac);
                // Retries start one interval later, which gives the direct connect attempt time
                // before a scan begins.
                startReconnect(RECONNECT_INTERVAL);
            } else if (!mac.equalsIgnoreCase(device.getMac())) {
                // The reconnect that follows the disconnect (20) finds the new device.
                BLEManager.getInstance().disconnect(device);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null token removes every pending reconnect and watchdog post, so neither runs after
        // the service is destroyed.
        handler.removeCallbacksAndMessages(null);
        unregisterReceiver(bluetoothReceiver);
        EventBus.getDefault().unregister(this);
    }
}
