/*
 * Keeps one Link per linked patch in links, and connect, notify, indicate, setMtu and write post
 * their work to the main looper and look the link up by the MAC in upper case. A scan is a sweep
 * over PatchDevice.nearby() that reposts itself each second. Each scan holds the scanRun value it
 * started with, so raising scanRun (on finish, cancel, init or a scanAndConnect match) turns its
 * pending sweep and timeout into no-ops. Data from a patch reaches the app only through
 * Link.notify, which cuts it into pieces of mtu - 3 bytes.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanAndConnectCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.norvorix.singlelead.standin.PatchDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for FastBLE's BleManager (com.clj.fastble is not served here): scans for, links and
 * talks to the stand-in patches of standin.PatchDevice instead of a radio. The phone's Bluetooth
 * switch is the platform BluetoothAdapter. Every callback runs on the main looper, as FastBLE's.
 */
public class BleManager {

    private static final BleManager INSTANCE = new BleManager();

    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private BleScanState scanState = BleScanState.STATE_IDLE;
    private int scanRun;
    private Runnable scanEnd;
    private int splitWriteNum = 20;
    private final Map<String, Link> links = new HashMap<>();

    /** One link to a patch: its callbacks and the size of a notification. */
    private class Link implements PatchDevice.Central {
        final PatchDevice peer;
        final BleDevice device;
        BleGattCallback callback;
        int mtu = 23;
        final Map<String, BleNotifyCallback> notifies = new HashMap<>();
        final Map<String, BleIndicateCallback> indicates = new HashMap<>();

        Link(PatchDevice peer, BleGattCallback callback) {
            this.peer = peer;
            this.device = new BleDevice(peer.getName(), peer.getMac());
            this.callback = callback;
        }

        @Override
        public void notify(String characteristic, byte[] data) {
            BleNotifyCallback notify = notifies.get(characteristic.toLowerCase());
            BleIndicateCallback indicate = indicates.get(characteristic.toLowerCase());
            // The stub splits the data into pieces of mtu - 3 bytes, the payload left in one
            // notification once its 3-byte header is taken off, whereas FastBLE passes on each
            // value as the radio delivers it.
            for (int i = 0; i < data.length; i += mtu - 3) {
                byte[] part = Arrays.copyOfRange(data, i, Math.min(data.length, i + mtu - 3));
                if (notify != null) {
                    notify.onCharacteristicChanged(part);
                }
                if (indicate != null) {
                    indicate.onCharacteristicChanged(part);
                }
            }
        }

        @Override
        public void dropped() {
            links.remove(device.getMac());
            if (callback != null) {
                callback.onDisConnected(false, device, null, 8);
            }
        }
    }

    public static BleManager getInstance() {
        return INSTANCE;
    }

    /** The app's start: no links and no scan yet; the patches keep their state. */
    public void init(Application app) {
        for (Link link : links.values()) {
            link.peer.close();
        }
        links.clear();
        scanRun++;
        scanState = BleScanState.STATE_IDLE;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    private static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    public boolean isSupportBle() {
        return adapter() != null;
    }

    public boolean isBlueEnable() {
        return adapter() != null && adapter().isEnabled();
    }

    public void enableBluetooth() {
        if (adapter() != null) {
            adapter().enable();
        }
    }

    public BleScanState getScanSate() {
        return scanState;
    }

    public void scan(BleScanCallback callback) {
        startScan(callback, null);
    }

    /** Scans with the rule and links the first match. */
    public void scanAndConnect(BleScanAndConnectCallback callback) {
        startScan(null, callback);
    }

    private void startScan(BleScanCallback scanCallback, BleScanAndConnectCallback linkCallback) {
        if (scanState == BleScanState.STATE_SCANNING || !isBlueEnable()) {
            post(() -> {
                if (scanCallback != null) {
                    scanCallback.onScanStarted(false);
                } else {
                    linkCallback.onScanStarted(false);
                }
            }, 0);
            return;
        }
        scanState = BleScanState.STATE_SCANNING;
        int run = ++scanRun;
        BleScanRuleConfig rule = scanRule;
        List<BleDevice> found = new ArrayList<>();
        scanEnd = () -> {
            scanState = BleScanState.STATE_IDLE;
            scanRun++;
            post(() -> {
                if (scanCallback != null) {
                    scanCallback.onScanFinished(found);
                } else {
                    linkCallback.onScanFinished(null);
                }
            }, 0);
        };
        post(() -> {
            if (scanCallback != null) {
                scanCallback.onScanStarted(true);
            } else {
                linkCallback.onScanStarted(true);
            }
        }, 0);
        // Advertisements are looked at 200 ms after the start and then once a second.
        Runnable sweep = new Runnable() {
            @Override
            public void run() {
                if (run != scanRun) {
                    return;
                }
                for (PatchDevice peer : PatchDevice.nearby()) {
                    if (!peer.isAdvertising() || !rule.matches(peer.getName(), peer.getServices()) || seen(found, peer.getMac())) {
                        continue;
                    }
                    BleDevice device = new BleDevice(peer.getName(), peer.getMac());
                    found.add(device);
                    if (scanCallback != null) {
                        scanCallback.onScanning(device);
                    } else {
                        linkCallback.onScanning(device);
                        scanState = BleScanState.STATE_IDLE;
                        scanRun++;
                        linkCallback.onScanFinished(device);
                        connect(device, linkCallback);
                        return;
                    }
                }
                post(this, 1000);
            }
        };
        post(sweep, 200);
        if (rule.getScanTimeOut() > 0) {
            post(() -> {
                if (run == scanRun) {
                    scanEnd.run();
                }
            }, rule.getScanTimeOut());
        }
    }

    private static boolean seen(List<BleDevice> found, String mac) {
        for (BleDevice device : found) {
            if (device.getMac().equals(mac)) {
                return true;
            }
        }
        return false;
    }

    public void cancelScan() {
        if (scanState == BleScanState.STATE_SCANNING) {
            scanEnd.run();
        }
    }

    public void connect(BleDevice bleDevice, BleGattCallback callback) {
        post(callback::onStartConnect, 0);
        post(() -> {
            Link link = links.get(bleDevice.getMac().toUpperCase());
            if (link != null) {
                link.callback = callback;
                callback.onConnectSuccess(link.device, null, 0);
                return;
            }
            PatchDevice peer = PatchDevice.find(bleDevice.getMac());
            if (!isBlueEnable() || peer == null || !peer.isAdvertising()) {
                callback.onConnectFail(bleDevice, new BleException("connect fail: " + bleDevice.getMac() + " not found"));
                return;
            }
            link = new Link(peer, callback);
            links.put(peer.getMac(), link);
            peer.open(link);
            callback.onConnectSuccess(link.device, null, 0);
        }, 300);
    }

    public void connect(String mac, BleGattCallback callback) {
        PatchDevice peer = PatchDevice.find(mac);
        connect(new BleDevice(peer == null ? null : peer.getName(), mac), callback);
    }

    public void disconnect(BleDevice bleDevice) {
        if (bleDevice == null) {
            return;
        }
        Link link = links.remove(bleDevice.getMac().toUpperCase());
        if (link == null) {
            return;
        }
        link.peer.close();
        post(() -> {
            if (link.callback != null) {
                link.callback.onDisConnected(true, link.device, null, 0);
            }
        }, 0);
    }

    public void disconnectAllDevice() {
        for (Link link : new ArrayList<>(links.values())) {
            disconnect(link.device);
        }
    }

    public void removeConnectGattCallback(BleDevice bleDevice) {
        Link link = links.get(bleDevice.getMac().toUpperCase());
        if (link != null) {
            link.callback = null;
        }
    }

    public void notify(BleDevice bleDevice, String service, String characteristic, BleNotifyCallback callback) {
        post(() -> {
            Link link = linked(bleDevice, service, characteristic);
            if (link == null) {
                callback.onNotifyFailure(new BleException("notify fail: no such characteristic " + characteristic));
                return;
            }
            link.notifies.put(characteristic.toLowerCase(), callback);
            callback.onNotifySuccess();
        }, 0);
    }

    public void indicate(BleDevice bleDevice, String service, String characteristic, BleIndicateCallback callback) {
        post(() -> {
            Link link = linked(bleDevice, service, characteristic);
            if (link == null) {
                callback.onIndicateFailure(new BleException("indicate fail: no such characteristic " + characteristic));
                return;
            }
            link.indicates.put(characteristic.toLowerCase(), callback);
            callback.onIndicateSuccess();
        }, 0);
    }

    public void setMtu(BleDevice bleDevice, int mtu, BleMtuChangedCallback callback) {
        post(() -> {
            Link link = links.get(bleDevice.getMac().toUpperCase());
            if (link == null) {
                callback.onSetMTUFailure(new BleException("set mtu fail: not connected"));
                return;
            }
            // Any requested size is accepted and capped at 512, and the callback reports that
            // value; no exchange with the patch takes place, as it would over a real link.
            link.mtu = Math.min(mtu, 512);
            callback.onMtuChanged(link.mtu);
        }, 0);
    }

    public void setSplitWriteNum(int num) {
        if (num > 0) {
            splitWriteNum = num;
        }
    }

    /** Writes data in chunks of the split size; may be called from any thread. */
    public void write(BleDevice bleDevice, String service, String characteristic, byte[] data, BleWriteCallback callback) {
        post(() -> {
            Link link = linked(bleDevice, service, characteristic);
            if (link == null) {
                callback.onWriteFailure(new BleException("write fail: not connected or no such characteristic"));
                return;
            }
            int total = (data.length + splitWriteNum - 1) / splitWriteNum;
            for (int i = 0; i < total; i++) {
                byte[] part = Arrays.copyOfRange(data, i * splitWriteNum, Math.min(data.length, (i + 1) * splitWriteNum));
                link.peer.write(characteristic, part);
                callback.onWriteSuccess(i + 1, total, part);
            }
        }, 0);
    }

    private Link linked(BleDevice bleDevice, String service, String characteristic) {
        Link link = bleDevice == null ? null : links.get(bleDevice.getMac().toUpperCase());
        return link != null && link.peer.has(service, characteristic) ? link : null;
    }

    private static void post(Runnable runnable, long delay) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delay);
    }
}
