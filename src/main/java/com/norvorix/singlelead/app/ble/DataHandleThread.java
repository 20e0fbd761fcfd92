/*
 * Reassembles framed packets from raw BLE notification chunks and turns each complete frame that
 * passes its check byte into EventBus posts or BLEManager calls. A frame is HEAD_1, HEAD_2, a
 * command byte, a length byte L, then L payload bytes and one check byte, L + 5 bytes in all. The
 * parser state lives in static BLEManager fields: the four header bytes, tempDataCount,
 * allDataCount and onePack. Because of this, a frame split across chunks, each handled by its own
 * DataHandleThread, is finished by a later instance, so chunks must be run in arrival order. run
 * hands each finished frame to handleData, which dispatches on the command byte.
 */
package com.norvorix.singlelead.app.ble;

import static com.norvorix.singlelead.BaseApp.isDebug;
import static com.norvorix.singlelead.app.ble.BLEManager.HEAD_1;
import static com.norvorix.singlelead.app.ble.BLEManager.HEAD_2;
import static com.norvorix.singlelead.app.ble.BLEManager.allDataCount;
import static com.norvorix.singlelead.app.ble.BLEManager.head1Byte;
import static com.norvorix.singlelead.app.ble.BLEManager.head2Byte;
import static com.norvorix.singlelead.app.ble.BLEManager.head3Byte;
import static com.norvorix.singlelead.app.ble.BLEManager.head4Byte;
import static com.norvorix.singlelead.app.ble.BLEManager.onePack;
import static com.norvorix.singlelead.app.ble.BLEManager.tempDataCount;
import static com.norvorix.singlelead.app.ble.BLEManager.test;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.norvorix.singlelead.event.ChargeInfoEvent;
import com.norvorix.singlelead.event.DeviceInfoEvent;
import com.norvorix.singlelead.event.FileMessageEvent;
import com.norvorix.singlelead.event.FileNameEvent;
import com.norvorix.singlelead.event.FileTransferEvent;
import com.norvorix.singlelead.event.HolterModeEvent;
import com.norvorix.singlelead.event.HolterSetEvent;
import com.norvorix.singlelead.event.HrBatteryEvent;
import com.norvorix.singlelead.event.LeadInfoEvent;
import com.norvorix.singlelead.event.EventAction;
import com.norvorix.singlelead.event.MsgEvent;
import com.norvorix.singlelead.event.StorageInfoEvent;
import com.norvorix.singlelead.event.VersionInfoEvent;
import com.norvorix.singlelead.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class DataHandleThread implements Runnable {

    /**
     * One received chunk; it may hold part of a frame, a whole frame or several frames.
     */
    private byte[] value;

    public DataHandleThread(byte[] value) {
        this.value = value;
    }

    @Override
    public synchronized void run() {
        for (int i = 0; i < this.value.length; i++) {
            if (head1Byte != null && head2Byte != null && head3Byte != null
                    && head4Byte != null) {
                // Start of a body: the length byte gives L payload bytes plus the check byte, e.g.
                // a length of 0x03 gives allDataCount 4 and an 8-byte onePack.
                if (tempDataCount == 0) {
                    allDataCount = (head4Byte & 0xff) + 1;
                    onePack = new byte[allDataCount + 4];
                    onePack[0] = HEAD_1;
                    onePack[1] = HEAD_2;
                    onePack[2] = head3Byte;
                    onePack[3] = head4Byte;
                }
                int leftDataCount = allDataCount - tempDataCount;
                // Too few bytes remain to finish the body, so all of them are copied, the count is
                // kept in the shared state and the method stops; the next chunk continues at
                // offset tempDataCount + 4. With allDataCount 4 and 2 bytes left, tempDataCount
                // becomes 2 and the next chunk supplies the other 2.
                if (this.value.length - i < leftDataCount) {
                    System.arraycopy(this.value, i, onePack, tempDataCount + 4, this.value.length - i);
                    tempDataCount += (this.value.length - i);
                    return;
                } else {
                    System.arraycopy(value, i, onePack, tempDataCount + 4, leftDataCount);
                    // Skips the copied bytes; the loop's own increment adds the last 1, so i lands
                    // on the first byte after the frame, where the next header may begin.
                    i += leftDataCount - 1;
                    tempDataCount += leftDataCount;
                }
                if (tempDataCount == allDataCount) {
                    // Resetting every shared field before parsing puts the matcher back into
                    // header mode for the rest of the chunk.
                    tempDataCount = 0;
                    allDataCount = 0;
                    head1Byte = null;
                    head2Byte = null;
                    head3Byte = null;
                    head4Byte = null;
                    //数据包组成完成，开始解析数据包
                    handleData(onePack);
                }
            } else {
                // Header matcher: HEAD_1 arms it, and anything but HEAD_2 right after disarms it,
                // dropping that byte even when it is HEAD_1 itself. The next two bytes are then
                // taken as command and length whatever their value.
                if (head1Byte == null && this.value[i] == HEAD_1) {
                    head1Byte = HEAD_1;
                } else if (head2Byte == null && head1Byte != null && this.value[i] != HEAD_2) {
                    head1Byte = null;
                } else if (head2Byte == null && head1Byte != null && this.value[i] == HEAD_2) {
                    head2Byte = HEAD_2;
                } else if (head3Byte == null && head2Byte != null) {
                    head3Byte = this.value[i];
                } else if (head3Byte != null) {
                    head4Byte = this.value[i];
                }
            }
        }
    }

    /**
     * Drops the frame unless its last byte equals StringUtil.calculateXor of the frame. The
     * command byte then selects a branch; all tested values differ, so at most one branch runs,
     * and an unknown command only gets logged.
     */
    private synchronized void handleData(byte[] onePack) {

        if (onePack[onePack.length - 1] != StringUtil.calculateXor(onePack)) {
            return;
        }

        int command = onePack[2] & 0xff;
        // Commands 0x01 and 0x6b are logged at verbose level and all others at info, in both cases
        // only when isDebug is set.
        if (command == 0x01 || command == 0x6b) {
            if (isDebug) {
                Log.v("lsy", "received data == " + StringUtil.toHexString(onePack, " "));
            }
        } else {
            if (isDebug) {
                Log.i("lsy", "received data == " + StringUtil.toHexString(onePack, " "));
            }
        }

        // ECG samples (event ECG_DATA). If the device reports its own filter on, samples are posted as
        // received. Otherwise the same samples are fed to test.filter as leads 0 to 2, and lead 1
        // of the result is posted.
        if ((onePack[2] & 0xff) == 0x01) {
            ArrayList<Short> ecg = (ArrayList<Short>) StringUtil.unpackSamples(StringUtil.frameData(onePack), 1).get(0);
            if (BLEManager.getInstance().isEcgFilter()) {
                EventBus.getDefault().post(new MsgEvent<>(EventAction.ECG_DATA, ecg));
            } else {
                Map<Integer, ArrayList<Short>> originalMap = new HashMap<>();
                byte[] leads = {0, 1, 2};
                originalMap.put(0, ecg);
                originalMap.put(1, ecg);
                originalMap.put(2, ecg);
                Map<Integer, ArrayList<Short>> filteredMap = test.filter(originalMap, leads);
                EventBus.getDefault().post(new MsgEvent<>(EventAction.ECG_DATA, filteredMap.get(1)));
            }
            // The unfiltered samples are stored, each as the two bytes from short2Bytes_LH,
            // whichever list was posted.
            if (BLEManager.getInstance().isSaveData()) {
                for (int i = 0; i < ecg.size(); i++) {
                    byte[] low_high = StringUtil.short2Bytes_LH(ecg.get(i));
                    BLEManager.getInstance().ecgData.add(low_high);
                }
            }
        }

        //关于
        if ((onePack[2] & 0xff) == 0x16) {
            // Copies exactly L payload bytes and leaves out the check byte. The bytes are decoded
            // with the platform default charset, and trim also strips trailing NUL padding because
            // String.trim removes every char up to U+0020.
            int len = onePack[3] & 0xff;
            byte[] version = new byte[len];
            System.arraycopy(onePack, 4, version, 0, len);
            String deviceVersion = new String(version).trim();
            VersionInfoEvent versionInfoEvent = new VersionInfoEvent();
            versionInfoEvent.version = deviceVersion;
            EventBus.getDefault().post(new MsgEvent<>(EventAction.ECG_DEVICE_VERSION, versionInfoEvent));
        }

        //关于
        if ((onePack[2] & 0xff) == 0x18) {
            int len = onePack[3] & 0xff;
            byte[] name = new byte[len];
            System.arraycopy(onePack, 4, name, 0, len);
            String deviceName = new String(name).trim();
            DeviceInfoEvent deviceInfoEvent = new DeviceInfoEvent();
            deviceInfoEvent.name = deviceName;
            // The raw name bytes are passed along with the trimmed string.
            deviceInfoEvent.data = name;
            EventBus.getDefault().post(new MsgEvent<>(EventAction.ECG_DEVICE_NAME, deviceInfoEvent));
        }

        if ((onePack[2] & 0xff) == 0x40) {
            // Answers this frame by sending the time command from the main thread 300 ms later.
            new Handler(Looper.getMainLooper()).postDelayed(() -> BLEManager.getInstance().setTimeCommand(), 300);
        }

        if ((onePack[2] & 0xff) == 0x20) {
            BLEManager.getInstance().setInitFinish(true);
            EventBus.getDefault().post(new MsgEvent<>(EventAction.DEVICE_INIT_FINISH));
            if (isDebug) System.out.println("init finish ok......");
            // The filter-mode query sent 500 ms later is answered by a 0x57 frame, whose flag sets
            // isEcgFilter and so decides how later ECG frames are posted.
            new Handler(Looper.getMainLooper())
                    .postDelayed(() -> BLEManager.getInstance().getEcgFilterMode(), 500);
        }
        if ((onePack[2] & 0xff) == 0x57) {
            // Only a flag value of 1 counts as filter on; any other value turns it off.
            int flag = onePack[4] & 0xff;
            BLEManager.getInstance().setEcgFilter((1 == flag));
        }
        if ((onePack[2] & 0xff) == 0x30) {
            EventBus.getDefault().post(new MsgEvent<>(EventAction.DEVICE_LEAD_OPEN));
            if (isDebug) System.out.println("lead finish ok......");
        }
        if ((onePack[2] & 0xff) == 0x50) {
            HolterSetEvent holterSetEvent = new HolterSetEvent();
            holterSetEvent.mode = onePack[4] & 0xff;
            holterSetEvent.status = onePack[5] & 0xff;
            EventBus.getDefault().post(new MsgEvent<>(EventAction.EVENT_HOLTER_SET, holterSetEvent));
        }
        if ((onePack[2] & 0xff) == 0x51) {
            HolterModeEvent holterModeEvent = new HolterModeEvent();
            holterModeEvent.mode = onePack[4] & 0xff;
            holterModeEvent.hours = onePack[5] & 0xff;
            holterModeEvent.minutes = onePack[6] & 0xff;
            holterModeEvent.seconds = onePack[7] & 0xff;
            // Any non-zero hours, minutes or seconds value forces mode to 1, whatever the device
            // reported.
            if (holterModeEvent.hours != 0 || holterModeEvent.minutes != 0 || holterModeEvent.seconds != 0) {
                holterModeEvent.mode = 1;
            }
            EventBus.getDefault().post(new MsgEvent<>(EventAction.DEVICE_HOLTER_MODE, holterModeEvent));
        }

        // Needs 8 name bytes after the header; the name string is set only when some byte is
        // non-zero, and the result is printed, not posted.
        if ((onePack[2] & 0xff) == 0x62 && onePack.length >= 4 + 8) {
            FileNameEvent fileNameEvent = new FileNameEvent();
            int len = 8;
            System.arraycopy(onePack, 4, fileNameEvent.fileName, 0, len);
            boolean flag = false;
            for (byte b : fileNameEvent.fileName) {
                if (b != 0) {
                    flag = true;
                    break;
                }
            }
            if (flag) fileNameEvent.name = new String(fileNameEvent.fileName).trim();
            System.out.println(fileNameEvent.toString());
        }
        if ((onePack[2] & 0xff) == 0x67) {
            FileMessageEvent fileMessageEvent = new FileMessageEvent();
            fileMessageEvent.all = onePack[4] & 0xff;
            EventBus.getDefault().post(new MsgEvent<>(EventAction.ECG_FILE_MESSAGE, fileMessageEvent));
        }
        if ((onePack[2] & 0xff) == 0x68) {
            // Only an 8-byte payload is handled; unlike 0x62 the name is not trimmed, so padding
            // bytes stay in the posted string.
            if ((onePack[3] & 0xff) == 0x08) {
                FileNameEvent fileNameEvent = new FileNameEvent();
                int len = 8;
                System.arraycopy(onePack, 4, fileNameEvent.fileName, 0, len);
                String name = new String(fileNameEvent.fileName);
                EventBus.getDefault().post(new MsgEvent<>(EventAction.ECG_DEVICE_LOCAL_FILE_DELETE, name));
            }
        }

        // The length guard covers a variable layout: a name length byte at offset 4, the name, a
        // 4-byte size, a 4-byte creation time and a 16-byte user id. With an 8-byte name the frame
        // needs at least 37 bytes, and size, time and id start at offsets 13, 17 and 21.
        if ((onePack[2] & 0xff) == 0x69
                && onePack.length >= 5 + (onePack[4] & 0xff) + 4 + 4 + 16) {
            FileNameEvent fileNameEvent = new FileNameEvent();
            int nameLength = onePack[4] & 0xff;
            fileNameEvent.fileName = new byte[nameLength];
            //file name
            System.arraycopy(onePack, 5, fileNameEvent.fileName, 0, nameLength);
            //file size
            System.arraycopy(onePack, 5 + nameLength, fileNameEvent.fileSize, 0, 4);
            //create time
            System.arraycopy(onePack, 5 + nameLength + 4, fileNameEvent.fileTime, 0, 4);
            //user id
            System.arraycopy(onePack, 5 + nameLength + 4 + 4, fileNameEvent.userId, 0, 16);

            fileNameEvent.name = new String(fileNameEvent.fileName);
            fileNameEvent.size = StringUtil.getUInt32(fileNameEvent.fileSize);
            fileNameEvent.time = StringUtil.getUInt32(fileNameEvent.fileTime);
            EventBus.getDefault().post(new MsgEvent<>(EventAction.ECG_DEVICE_FILE, fileNameEvent));
        }

        // The payload is a 4-byte offset followed by L - 4 data bytes. The posted progress is
        // offset plus data length, the position just past this chunk: with L = 20 and offset 100,
        // the event carries 16 bytes and progress 116.
        if ((onePack[2] & 0xff) == 0x6b && (onePack[3] & 0xff) >= 4) {
            FileTransferEvent fileTransferEvent = new FileTransferEvent();
            int bStart = 4;
            int bLength = 4;
            System.arraycopy(onePack, bStart, fileTransferEvent.bProgress, 0, bLength);
            fileTransferEvent.progress = StringUtil.getUInt32(fileTransferEvent.bProgress);
            int dataLength = (onePack[3] & 0xff) - 4;
            byte[] data = new byte[dataLength];
            System.arraycopy(onePack, bStart + bLength, data, 0, dataLength);
            fileTransferEvent.data = data;
            fileTransferEvent.progress += dataLength;
            EventBus.getDefault().post(new MsgEvent<>(EventAction.ECG_FILE_TRANSFER, fileTransferEvent));
        }
        if ((onePack[2] & 0xff) == 0x6c) {
            EventBus.getDefault().post(new MsgEvent<>(EventAction.ECG_TRANSFER_INTERRUPT));
        }

        if ((onePack[2] & 0xff) == 0x6d) {
            // An empty payload is reported as -1, any other as 0.
            if ((onePack[3] & 0xff) == 0x00) {
                EventBus.getDefault().post(new MsgEvent<>(EventAction.ECG_FILE_DELETE, -1));
            } else {
                EventBus.getDefault().post(new MsgEvent<>(EventAction.ECG_FILE_DELETE, 0));
            }
        }

        if ((onePack[2] & 0xff) == 0x80) {
            // The payload length sets the width of the value: one byte as is, or two bytes
            // little-endian. The 0xff00 mask applies after the shift and removes sign extension,
            // so 0x34 at offset 4 and 0x12 at offset 5 give 0x1234 = 4660.
            if ((onePack[3] & 0xff) == 0x01) {
                StorageInfoEvent storageInfoEvent = new StorageInfoEvent();
                storageInfoEvent.left = (onePack[4] & 0xff);
                EventBus.getDefault().post(new MsgEvent<>(EventAction.ECG_MEMORY_INFO_ONE_LEAD, storageInfoEvent));
            }
            if ((onePack[3] & 0xff) == 0x02) {
                int left = (onePack[4] & 0xff) | (onePack[5] << 8 & 0xff00);
                StorageInfoEvent storageInfoEvent = new StorageInfoEvent();
                storageInfoEvent.left = left;
                EventBus.getDefault().post(new MsgEvent<>(EventAction.ECG_MEMORY_INFO_ONE_LEAD, storageInfoEvent));
            }
        }

        if ((onePack[2] & 0xff) == 0x0e) {
            LeadInfoEvent leadInfoEvent = new LeadInfoEvent();
            // low and high keep their signed raw byte values.
            leadInfoEvent.low = onePack[4];
            leadInfoEvent.high = onePack[5];
            // The two electrode values come from getBitValue at positions 0 and 1 of the low byte.
            byte raV = StringUtil.getBitValue(leadInfoEvent.low, 0);
            byte laV = StringUtil.getBitValue(leadInfoEvent.low, 1);
            leadInfoEvent.raV = raV;
            leadInfoEvent.laV = laV;
            EventBus.getDefault().post(new MsgEvent<>(EventAction.ECG_LEAD_STATE, leadInfoEvent));
        }
        if ((onePack[2] & 0xff) == 0x0f) {
            // Heart rate is 16-bit little-endian from offsets 4 and 5; battery is the unsigned
            // byte at offset 6.
            int hr = (onePack[4] & 0xff) | (onePack[5] << 8 & 0xff00);
            int battery = onePack[6] & 0xff;
            if (isDebug) System.out.println("hr is " + hr + ",battery is " + battery);
            HrBatteryEvent hrBatteryEvent = new HrBatteryEvent();
            hrBatteryEvent.hr = hr;
            hrBatteryEvent.battery = battery;
            EventBus.getDefault().post(new MsgEvent<>(EventAction.ECG_HR_BATTERY, hrBatteryEvent));
        }
        if ((onePack[2] & 0xff) == 0x1f) {
            EventBus.getDefault().post(new MsgEvent<>(EventAction.DEVICE_WARN));
        }

        if ((onePack[2] & 0xff) == 0xb4) {
            // Offset 4 holds a sub-type. For 0x06, total and remaining are both 16-bit
            // little-endian values.
            if ((onePack[4] & 0xff) == 0x06) {
                int all = (onePack[5] & 0xff) | (onePack[6] << 8 & 0xff00);
                int left = (onePack[7] & 0xff) | (onePack[8] << 8 & 0xff00);
                if (isDebug) System.out.println("all is " + all + ",left is " + left);
                StorageInfoEvent storageInfoEvent = new StorageInfoEvent();
                storageInfoEvent.all = all;
                storageInfoEvent.left = left;
                EventBus.getDefault().post(new MsgEvent<>(EventAction.ECG_MEMORY_INFO, storageInfoEvent));
            }
            if ((onePack[4] & 0xff) == 0x07) {
                int all = (onePack[5] & 0xff) | (onePack[6] << 8 & 0xff00);
                // Formatting the byte as hex and parsing it back yields the same 0 to 255 value as
                // onePack[7] & 0xff.
                String finishString = Integer.toHexString(onePack[7] & 0xff);
                int finish = Integer.parseInt(finishString, 16);
                FileMessageEvent fileMessageEvent = new FileMessageEvent();
                fileMessageEvent.all = all;
                fileMessageEvent.finish = finish;
                EventBus.getDefault().post(new MsgEvent<>(EventAction.ECG_FILE_MESSAGE, fileMessageEvent));
            }
        }

        if ((onePack[2] & 0xff) == 0xfb) {
            // The unsigned byte at offset 4 is posted as is.
            int b = onePack[4] & 0x0ff;
            EventBus.getDefault().post(new MsgEvent<>(EventAction.ECG_STORAGE_DISK, b));
        }

        if ((onePack[2] & 0xff) == 0xfc) {
            int b = onePack[4] & 0x0ff;
            EventBus.getDefault().post(new MsgEvent<>(EventAction.ECG_STORAGE_INIT_FINISH, b));
        }

        if ((onePack[2] & 0xff) == 0xff) {
            ChargeInfoEvent chargeInfo = new ChargeInfoEvent();
            // Here the length byte position carries a sub-command. For 0x01, a first payload byte
            // of 1 means charging. For 0x05, a status byte at offset 8 of 0xcc or 0xff means
            // charging, 0xff also means full, and the two raw voltage bytes come from offsets 6
            // and 7. An event is posted for every sub-command, and other values leave the
            // ChargeInfoEvent defaults.
            int cmdValue = onePack[3] & 0xff;
            if (cmdValue == 0x01) {
                chargeInfo.isCharging = (onePack[4] & 0xff) == 0x01;
            }
            if (cmdValue == 0x05 && onePack.length > 8) {
                chargeInfo.isCharging = (onePack[8] & 0xff) == 0xcc || (onePack[8] & 0xff) == 0xff;
                chargeInfo.isFull = (onePack[8] & 0xff) == 0xff;
                System.arraycopy(onePack, 6, chargeInfo.voltage, 0, 2);
            }
            EventBus.getDefault().post(new MsgEvent<>(EventAction.ECG_CHARGE_INFO, chargeInfo));
        }
    }
}
