/*
 * Drives one Bluetooth LE peripheral through the FastBle library. It scans for a device by
 * advertised name, connects, subscribes to notifications, raises the MTU and then starts device
 * setup, posting each stage to EventBus. Commands are framed as two 0xAA header bytes, an opcode,
 * a payload-length byte, the payload and an XOR checksum, and each one goes through writeData,
 * which sends nothing until a connection has set mDevice. Incoming notification packets are handed
 * in order to a single-thread executor. Connection state (mDevice, initFinish, ecgFilter) is
 * shared by the command builders and the GATT callbacks, and is reset on failure or disconnect.
 */
package com.norvorix.singlelead.app.ble;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.norvorix.singlelead.BaseApp;
import com.norvorix.singlelead.event.EventAction;
import com.norvorix.singlelead.event.MsgEvent;
import com.norvorix.singlelead.model.UserModel;
import com.norvorix.singlelead.util.ACache;
import com.norvorix.singlelead.util.StringUtil;
import com.norvorix.singlelead.util.filter.Test;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

/**
 * 蓝牙管理类
 */
public class BLEManager {
    /**
     * The connected peripheral. It is set only in a connect-success callback and cleared on
     * failure, disconnect or passive disconnect; isConnected and writeData treat a non-null value
     * as connected.
     */
    private BleDevice mDevice;

    public static final String TAG = "BLEManager";
    /**
     * Both header bytes are 0xAA; calculateXor starts at index 2, so the header never enters the
     * checksum.
     */
    public static final byte HEAD_1 = (byte) 0xAA;
    public static final byte HEAD_2 = (byte) 0xAA;
    public static Byte head1Byte;
    public static Byte head2Byte;
    public static Byte head3Byte;
    public static Byte head4Byte;
    /**
     * Covers the two header bytes, the opcode and the payload-length byte; the payload starts at
     * this index.
     */
    public static final int HEAD_LENGTH = 4;
    public static int tempDataCount = 0;
    public static int allDataCount = 0;
    public static byte[] onePack;
    private static BLEManager manager;
    private boolean initFinish = false;
    /**
     * Shared list of byte arrays; clearEcgData empties this same list in place.
     */
    public List<byte[]> ecgData = new ArrayList<>();
    private boolean saveData = false;
    /**
     * One worker thread, so packets submitted from onCharacteristicChanged are processed one at a
     * time in arrival order.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Reset to false in every disconnect callback.
     */
    public boolean ecgFilter = false;

    public static Test test = new Test();

    /**
     * Creates the shared instance on the first call and returns the same object after that, so
     * state such as mDevice is shared by all callers.
     */
    public static BLEManager getInstance() {
        if (manager == null) {
            manager = new BLEManager();
        }
        return manager;
    }

    public BleDevice getBleDevice() {
        return mDevice;
    }

    /**
     * 是否连接
     */
    public boolean isConnected() {
        // Reflects only mDevice, which is set in onConnectSuccess and cleared by the failure and
        // disconnect callbacks or by disConnectedPassive.
        return mDevice != null;
    }

    /**
     * 断开蓝牙
     */
    public void disConnected() {
        // Disconnects whatever mDevice holds now; mDevice itself is cleared later by
        // onDisConnected, not here.
        BleManager.getInstance().disconnect(mDevice);
    }

    /**
     * 被动断开蓝牙连接
     */
    public void disConnectedPassive() {
        disConnected();
        // Cleared at once instead of waiting for onDisConnected, so isConnected turns false and
        // writeData stops sending immediately.
        mDevice = null;
    }

    public boolean isInitFinish() {
        return initFinish;
    }

    /**
     * Only this setter can set the flag true; the connection-failure and disconnect callbacks
     * reset it to false.
     */
    public void setInitFinish(boolean initFinish) {
        this.initFinish = initFinish;
    }

    /***
     * 当前是否保存数据
     */
    public boolean isSaveData() {
        return saveData;
    }

    /***
     * 保存数据
     */
    public synchronized void setSaveData(boolean saveData) {
        this.saveData = saveData;
    }

    public void clearEcgData() {
        ecgData.clear();
    }

    public boolean isEcgFilter() {
        return ecgFilter;
    }

    public void setEcgFilter(boolean ecgFilter) {
        this.ecgFilter = ecgFilter;
    }

    /**
     * XORs every byte from the opcode at index 2 up to, but not including, the last slot, where
     * the result is stored; the two header bytes are left out. For getDeviceTime this gives 0x10 ^
     * 0x00 = 0x10, so the frame is AA AA 10 00 10. The array needs at least three bytes because
     * index 2 is always read.
     */
    private byte calculateXor(byte[] bleData) {
        byte xor = bleData[2];
        for (int i = 3; i < bleData.length - 1; i++) {
            xor = (byte) (xor ^ bleData[i]);
        }
        return xor;
    }

    /**
     * 读取设备时间
     */
    public void getDeviceTime() {
        // Five bytes: header, opcode, zero payload length and checksum; every query without a
        // payload uses this same shape.
        byte[] bleData = new byte[5];
        bleData[0] = HEAD_1;
        bleData[1] = HEAD_2;
        bleData[2] = (byte) 0x10;
        bleData[3] = (byte) 0x00;
        bleData[4] = calculateXor(bleData);
        writeData(bleData);
    }

    /**
     * 读取设备版本
     */
    public void getDeviceVersion() {
        byte[] bleData = new byte[5];
        bleData[0] = HEAD_1;
        bleData[1] = HEAD_2;
        bleData[2] = (byte) 0x16;
        bleData[3] = (byte) 0x00;
        bleData[4] = calculateXor(bleData);
        writeData(bleData);
    }

    /**
     * 读取设备信息
     */
    public void getDeviceInfo() {
        byte[] bleData = new byte[5];
        bleData[0] = HEAD_1;
        bleData[1] = HEAD_2;
        bleData[2] = (byte) 0x18;
        bleData[3] = (byte) 0x00;
        bleData[4] = calculateXor(bleData);
        writeData(bleData);
    }

    /**
     * 设置时间
     */
    public void setTimeCommand() {
        byte[] bleData = new byte[11];
        bleData[0] = HEAD_1;
        bleData[1] = HEAD_2;
        bleData[2] = (byte) 0x20;
        // A payload length of 6 matches the six date fields at indexes 4 to 9.
        bleData[3] = (byte) 0x06;
        Date date = new Date(System.currentTimeMillis());
        // Date.getYear counts from 1900, so subtracting 100 more leaves a short year count;
        // getMonth is zero-based, hence the +1 below. All fields use the default time zone.
        bleData[4] = (byte) (date.getYear() - 100);//年
        bleData[5] = (byte) (date.getMonth() + 1);//月
        bleData[6] = (byte) date.getDate();//日
        bleData[7] = (byte) date.getHours();//时
        bleData[8] = (byte) date.getMinutes();//分
        bleData[9] = (byte) date.getSeconds();//秒
        bleData[10] = calculateXor(bleData);
        writeData(bleData);
    }

    /**
     * 设置通道
     */
    public void setChannelCommand(byte channelId) {
        byte[] bleData = new byte[6];
        bleData[0] = HEAD_1;
        bleData[1] = HEAD_2;
        bleData[2] = (byte) 0x30;
        bleData[3] = (byte) 0x01;
        bleData[4] = channelId;
        // For channelId 0x01 the checksum is 0x30 ^ 0x01 ^ 0x01 = 0x30.
        bleData[5] = calculateXor(bleData);
        writeData(bleData);
    }

    /**
     * 设置system
     */
    protected void setSystemInfo() {
        // This is the command initBleDevice schedules 500 ms after setup starts; its single
        // payload byte is the fixed value 2.
        byte[] bleData = new byte[6];
        bleData[0] = HEAD_1;
        bleData[1] = HEAD_2;
        bleData[2] = (byte) 0x40;
        bleData[3] = (byte) 0x01;
        bleData[4] = (byte) 2;
        bleData[5] = calculateXor(bleData);
        writeData(bleData);
    }

    /***
     * holter模式设置时间
     */
    public void setHolterTimeCommand(byte start, byte hour, byte minute) {
        // The three payload bytes (start, hour, minute) are sent as given, with no range checks.
        byte[] bleData = new byte[8];
        bleData[0] = HEAD_1;
        bleData[1] = HEAD_2;
        bleData[2] = (byte) 0x50;
        bleData[3] = (byte) 0x03;
        bleData[4] = start;
        bleData[5] = hour;
        bleData[6] = minute;
        bleData[7] = calculateXor(bleData);
        writeData(bleData);
    }

    /***
     * 写user id
     */
    public void setUserIdCommand() {
        // Reads the cached user model; nothing is sent when its userId is null.
        UserModel userModel = (UserModel) ACache.get(BaseApp.baseApp).getAsObject("user_model");
        String userId = userModel.userId;
        if (userId == null) {
            return;
        }
        // 21 bytes: the 4-byte header, a 16-byte id field (length byte 0x10) and the checksum at
        // index 20.
        byte[] bleData = new byte[21];
        bleData[0] = HEAD_1;
        bleData[1] = HEAD_2;
        bleData[2] = (byte) 0x60;
        bleData[3] = (byte) 0x10;
        byte[] userIdBytes = StringUtil.stringToBytes(userId);
        // An id shorter than 16 bytes leaves the rest of the field zero, because new Java arrays
        // start zeroed.
        for (int i = 0; i < userIdBytes.length; i++) {
            bleData[4 + i] = userIdBytes[i];
        }
        bleData[20] = calculateXor(bleData);
        writeData(bleData);
    }

    /****
     * holter 模式设置时间
     */
    public void setHolterModeInitTime() {
        // Same layout and date encoding as setTimeCommand, but with opcode 0x61.
        byte[] bleData = new byte[11];
        bleData[0] = HEAD_1;
        bleData[1] = HEAD_2;
        bleData[2] = (byte) 0x61;
        bleData[3] = (byte) 0x06;
        Date date = new Date(System.currentTimeMillis());
        bleData[4] = (byte) (date.getYear() - 100);//年
        bleData[5] = (byte) (date.getMonth() + 1);//月
        bleData[6] = (byte) date.getDate();//日
        bleData[7] = (byte) date.getHours();//时
        bleData[8] = (byte) date.getMinutes();//分
        bleData[9] = (byte) date.getSeconds();//秒
        bleData[10] = calculateXor(bleData);
        writeData(bleData);
    }

    /**
     * 获取holter 模式设置时间
     */
    public void getHolterTimeCommand() {
        byte[] bleData = new byte[5];
        bleData[0] = HEAD_1;
        bleData[1] = HEAD_2;
        bleData[2] = (byte) 0x51;
        bleData[3] = (byte) 0x00;
        bleData[4] = calculateXor(bleData);
        writeData(bleData);
    }

    /**
     * 获取文件名
     */
    public void getFileNameCommand() {
        byte[] bleData = new byte[5];
        bleData[0] = HEAD_1;
        bleData[1] = HEAD_2;
        bleData[2] = (byte) 0x62;
        bleData[3] = (byte) 0x00;
        bleData[4] = calculateXor(bleData);
        writeData(bleData);
    }

    /**
     * 获取userid
     */
    public void getUserIdCommand() {
        byte[] bleData = new byte[5];
        bleData[0] = HEAD_1;
        bleData[1] = HEAD_2;
        bleData[2] = (byte) 0x63;
        bleData[3] = (byte) 0x00;
        bleData[4] = calculateXor(bleData);
        writeData(bleData);
    }

    /**
     * 获取单通道文件数量
     */
    public void getOneLeadFileNum() {
        byte[] bleData = new byte[5];
        bleData[0] = HEAD_1;
        bleData[1] = HEAD_2;
        bleData[2] = (byte) 0x67;
        bleData[3] = (byte) 0x00;
        bleData[4] = calculateXor(bleData);
        writeData(bleData);
    }

    public void getFileNameSize(int index) {
        byte[] bleData = new byte[6];
        bleData[0] = HEAD_1;
        bleData[1] = HEAD_2;
        bleData[2] = (byte) 0x69;
        bleData[3] = (byte) 0x01;
        // Only the low 8 bits of index are sent, so an index of 256 goes out as 0.
        bleData[4] = (byte) index;
        bleData[5] = calculateXor(bleData);
        writeData(bleData);
    }

    /**
     * 删除文件命令
     */
    public void deleteFileOrder(String fileName) {
        // getBytes uses the platform default charset. The frame is header plus name plus checksum:
        // an 8-byte name gives 13 bytes, with the checksum at index 12.
        byte[] nameBytes = fileName.getBytes();
        final int totalByte = HEAD_LENGTH + nameBytes.length + 1;
        byte[] bleData = new byte[totalByte];
        bleData[0] = HEAD_1;
        bleData[1] = HEAD_2;

        bleData[2] = (byte) 0x68;
        // The length byte is fixed at 8 whatever the name's byte length is.
        bleData[3] = (byte) 0x08;
        for (int i = 0; i < nameBytes.length; i++) {
            bleData[HEAD_LENGTH + i] = nameBytes[i];
        }
        bleData[bleData.length - 1] = calculateXor(bleData);
        writeData(bleData);
    }

    /**
     * 电池状态查询
     */
    public void getBatteryStatus() {
        byte[] bleData = new byte[5];
        bleData[0] = HEAD_1;
        bleData[1] = HEAD_2;
        bleData[2] = (byte) 0xff;
        bleData[3] = (byte) 0x00;
        bleData[4] = calculateXor(bleData);
        writeData(bleData);
    }

    /**
     * 内存存储设置查询
     */
    public void getStorageInfo() {
        byte[] bleData = new byte[5];
        bleData[0] = HEAD_1;
        bleData[1] = HEAD_2;
        bleData[2] = (byte) 0x80;
        bleData[3] = (byte) 0x00;
        bleData[4] = calculateXor(bleData);
        writeData(bleData);
    }

    /**
     * 文件传输
     */
    public void fileTransfer(byte[] name, byte[] selectStart, byte[] selectLen) {
        // The frame is 14 bytes longer than the name: 4 header bytes, 1 name-length byte, the
        // name, 4 start bytes, 4 length bytes and 1 checksum. A 12-byte name gives 26 bytes, a
        // length field of 21, start bytes at 17–20, length bytes at 21–24 and the checksum at 25.
        byte[] bleData = new byte[4 + 1 + name.length + 4 + 4 + 1];
        bleData[0] = HEAD_1;
        bleData[1] = HEAD_2;
        bleData[2] = (byte) 0x6a;
        bleData[3] = (byte) (1 + name.length + 4 + 4);
        bleData[4] = (byte) name.length;
        System.arraycopy(name, 0, bleData, 5, name.length);
        // Only the first four bytes of selectStart and selectLen are copied, in the order the
        // caller supplies them, so each array needs at least four.
        bleData[5 + name.length] = selectStart[0];
        bleData[5 + name.length + 1] = selectStart[1];
        bleData[5 + name.length + 2] = selectStart[2];
        bleData[5 + name.length + 3] = selectStart[3];
        bleData[5 + name.length + 4] = selectLen[0];
        bleData[5 + name.length + 5] = selectLen[1];
        bleData[5 + name.length + 6] = selectLen[2];
        bleData[5 + name.length + 7] = selectLen[3];
        bleData[5 + name.length + 8] = calculateXor(bleData);
        writeData(bleData);
    }

    /**
     * 取消文件传输
     */
    public void cancelTransfer() {
        byte[] bleData = new byte[5];
        bleData[0] = HEAD_1;
        bleData[1] = HEAD_2;
        bleData[2] = (byte) 0x6c;
        bleData[3] = (byte) 0x00;
        bleData[4] = calculateXor(bleData);
        writeData(bleData);
    }

    public void deleteFile(byte[] nameBs) {
        byte[] bleData = new byte[4 + nameBs.length + 1];
        bleData[0] = HEAD_1;
        bleData[1] = HEAD_2;
        bleData[2] = (byte) 0x6d;
        // The length byte is the name length cut to its low 8 bits; the name starts right after
        // the header, at index 4.
        bleData[3] = (byte) (nameBs.length & 0xff);
        System.arraycopy(nameBs, 0, bleData, 4, nameBs.length);
        bleData[4 + nameBs.length] = calculateXor(bleData);
        writeData(bleData);
    }

    public void operateStorageDisk(byte operation) {
        byte[] bleData = new byte[6];
        bleData[0] = HEAD_1;
        bleData[1] = HEAD_2;
        bleData[2] = (byte) 0xfb;
        bleData[3] = (byte) 0x01;
        // operation is passed through unchanged as the single payload byte.
        bleData[4] = operation;
        bleData[5] = calculateXor(bleData);
        writeData(bleData);
    }

    public void queryStorageDisk() {
        byte[] bleData = new byte[5];
        bleData[0] = HEAD_1;
        bleData[1] = HEAD_2;
        bleData[2] = (byte) 0xfc;
        bleData[3] = (byte) 0x00;
        bleData[4] = calculateXor(bleData);
        writeData(bleData);
    }

    public void getEcgFilterMode() {
        byte[] bleData = new byte[5];
        bleData[0] = HEAD_1;
        bleData[1] = HEAD_2;
        bleData[2] = (byte) 0x57;
        bleData[3] = (byte) 0x00;
        bleData[4] = calculateXor(bleData);
        writeData(bleData);
    }

    /**
     * 扫描设备 过滤名称
     */
    public void scanDevice() {
        // Returns without scanning, and without posting any event, when Bluetooth is off.
        if (BleManager.getInstance() == null) {
            return;
        }
        if (!BleManager.getInstance().isBlueEnable()) {
            return;
        }
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                if (BaseApp.isDebug) {
                    System.out.println("ble start scanning bluetooth devices");
                }
                EventBus.getDefault().post(new MsgEvent<>(EventAction.SCAN_START));
            }

            @Override
            public void onScanning(BleDevice result) {
                // Devices with no advertised name are skipped; the rest must match one fixed name,
                // ignoring case, to be posted as DEVICE_FOUND.
                String name = result.getName();
                if (!TextUtils.isEmpty(name)) {
                    if ("ai patch".equalsIgnoreCase(name)) {
                        EventBus.getDefault().post(new MsgEvent<>(EventAction.DEVICE_FOUND, result));
                        // Reconnects automatically only when a MAC was saved by an earlier
                        // connectDevice success, nothing is connected yet, and this result's MAC
                        // matches it ignoring case.
                        String lastMac = ACache.get(BaseApp.getInstance()).getAsString("last_mac");
                        if (!TextUtils.isEmpty(lastMac) && mDevice == null) {
                            if (result.getMac().equalsIgnoreCase(lastMac)) {
                                //没有连接 重连蓝牙
                                connectDevice(result);
                            }
                        }
                    }
                }
            }

            @Override
            public void onScanFinished(List<BleDevice> results) {
                if (BaseApp.isDebug) {
                    System.out.println("ble bluetooth scan finish");
                }
                EventBus.getDefault().post(new MsgEvent<>(EventAction.SCAN_FINISH, results));
            }
        });
    }

    /**
     * 链接设备
     */
    public void connectDevice(BleDevice bleDevice) {
        // On success this records the device, saves its MAC and name for the auto-reconnect in
        // scanDevice, and subscribes to notifications at once. That starts the chain notifyDevice,
        // then setMtu, then onMtuChanged, then initBleDevice.
        BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                System.out.println("start connect " + bleDevice.getMac());
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                // A failed attempt clears mDevice and initFinish but leaves ecgFilter as it was.
                mDevice = null;
                initFinish = false;
                EventBus.getDefault().post(new MsgEvent<>(EventAction.DEVICE_CONNECT_FAIL));
                System.out.println(exception.getDescription());
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                mDevice = bleDevice;
                ACache.get(BaseApp.getInstance()).put("last_mac", bleDevice.getMac());
                ACache.get(BaseApp.getInstance()).put("last_name", bleDevice.getName());
                EventBus.getDefault().post(new MsgEvent<>(EventAction.TIMER_BLE_CANCEL));
                EventBus.getDefault().post(new MsgEvent<>(EventAction.DEVICE_CONNECTED, bleDevice));
                notifyDevice(bleDevice);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                mDevice = null;
                initFinish = false;
                ecgFilter = false;
                // Drops the library's stored callback for this device, then posts TIMER_BLE_START
                // before DEVICE_DISCONNECTED.
                BleManager.getInstance().removeConnectGattCallback(bleDevice);
                EventBus.getDefault().post(new MsgEvent<>(EventAction.TIMER_BLE_START));
                EventBus.getDefault().post(new MsgEvent<>(EventAction.DEVICE_DISCONNECTED, bleDevice));
            }
        });
    }

    /**
     * Connects by MAC string without a prior scan and does nothing when Bluetooth is off. Unlike
     * connectDevice, it does not save last_mac or last_name, and it waits before subscribing.
     */
    public void connect(String mac) {
        if (!BleManager.getInstance().isBlueEnable()) {
            return;
        }
        BleManager.getInstance().connect(mac, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                System.out.println("start connect " + mac);
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                mDevice = null;
                initFinish = false;
                EventBus.getDefault().post(new MsgEvent<>(EventAction.DEVICE_CONNECT_FAIL));
                System.out.println(exception.getDescription());
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                mDevice = bleDevice;
                EventBus.getDefault().post(new MsgEvent<>(EventAction.TIMER_BLE_CANCEL));
                EventBus.getDefault().post(new MsgEvent<>(EventAction.DEVICE_CONNECTED, bleDevice));
                // The delay is posted to the main looper, so notifyDevice runs on the main thread
                // 500 ms after the success callback.
                new Handler(Looper.getMainLooper()).postDelayed(() -> notifyDevice(bleDevice), 500);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                mDevice = null;
                initFinish = false;
                ecgFilter = false;
                BleManager.getInstance().removeConnectGattCallback(bleDevice);
                EventBus.getDefault().post(new MsgEvent<>(EventAction.TIMER_BLE_START));
                EventBus.getDefault().post(new MsgEvent<>(EventAction.DEVICE_DISCONNECTED, bleDevice));
            }
        });
    }

    /**
     * Subscribes to characteristic bf02 of service bf01 (Bluetooth base-UUID form); writes go to
     * bf03 of the same service. Only a successful subscription moves setup on to the MTU request.
     */
    private void notifyDevice(BleDevice bleDevice) {
        BleManager.getInstance().notify(bleDevice,
                "0000bf01-0000-1000-8000-00805f9b34fb",
                "0000bf02-0000-1000-8000-00805f9b34fb",
                new BleNotifyCallback() {

                    @Override
                    public void onNotifySuccess() {
                        // Asks for an MTU of 512; the peripheral may grant less, and onMtuChanged
                        // receives the granted value.
                        BleManager.getInstance().setMtu(bleDevice, 512, mtuChangedCallback);
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        if (BaseApp.isDebug) {
                            // On failure only a debug log is written, so setup stops here and
                            // initBleDevice is not reached on this path.
                            Log.i(BLEManager.TAG, "onNotifyFailure");
                        }
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        // Each packet becomes its own task on the single-thread executor, which
                        // keeps the callback short and the packets in order.
                        executorService.submit(new DataHandleThread(data));
                    }
                });
    }

    public void disconnect(BleDevice bleDevice) {
        BleManager.getInstance().disconnect(bleDevice);
    }

    /**
     * One callback object is shared by every notifyDevice call.
     */
    private BleMtuChangedCallback mtuChangedCallback = new BleMtuChangedCallback() {
        @Override
        public void onSetMTUFailure(BleException exception) {
            System.out.println(exception.getDescription());
        }

        @Override
        public void onMtuChanged(int mtu) {
            // Three bytes of each ATT packet are taken by the opcode and handle, so each write
            // carries mtu minus 3: an MTU of 512 gives 509, and 247 gives 244. setSplitWriteNum
            // makes the library cut longer writes into chunks of this size.
            int maxByteCount = mtu - 3;
            BleManager.getInstance().setSplitWriteNum(maxByteCount);
            System.out.println("mtu 设置成功==" + mtu);
            // Setup continues only after a successful MTU change; a failed request is logged and
            // goes no further.
            initBleDevice();
        }
    };

    /**
     * Public, so setup can also be started without the MTU step. It posts TIMER_INIT_START and
     * then sends setSystemInfo 500 ms later on the main thread.
     */
    public void initBleDevice() {
        EventBus.getDefault().post(new MsgEvent<>(EventAction.TIMER_INIT_START));
        new Handler(Looper.getMainLooper()).postDelayed(this::setSystemInfo, 500);
    }

    private void writeData(final byte[] data) {
        // Frames are dropped silently while no device is connected, so command methods have no
        // effect before onConnectSuccess.
        if (mDevice == null) {
            return;
        }
        if (BaseApp.isDebug) {
            // Debug builds log the whole frame in hex, with bytes separated by spaces.
            Log.i(BLEManager.TAG, "begin write " + StringUtil.toHexString(data, " "));
        }
        BleManager.getInstance().write(
                mDevice,
                "0000bf01-0000-1000-8000-00805f9b34fb",
                "0000bf03-0000-1000-8000-00805f9b34fb",
                data,
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                    }

                    @Override
                    public void onWriteFailure(BleException exception) {

                    }
                });
    }


}
