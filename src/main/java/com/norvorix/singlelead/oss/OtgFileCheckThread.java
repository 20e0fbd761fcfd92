/*
 * Inspects one recording on the USB drive when run. It reads the whole file into memory, then
 * picks a 16-byte user id and 6 time bytes from offsets that depend on the header mark and
 * version. It formats the time into myUsbFile.recordTime and then asks the server about the file.
 * The time event is posted from the thread that runs this Runnable as soon as parsing ends. The
 * exists event can only come later, from the HttpSubscriber callback.
 */
package com.norvorix.singlelead.oss;

import com.norvorix.singlelead.event.EventAction;
import com.norvorix.singlelead.event.MsgEvent;
import com.norvorix.singlelead.http.ApiRequest;
import com.norvorix.singlelead.http.HttpResult;
import com.norvorix.singlelead.http.HttpSubscriber;
import com.norvorix.singlelead.model.MyUsbFile;
import com.norvorix.singlelead.util.FileUtils;
import com.norvorix.singlelead.util.StringUtil;

import me.jahnen.libaums.core.fs.UsbFileInputStream;

import org.greenrobot.eventbus.EventBus;

/**
 * The USB drive's FileIfUploadThread: reads the header for the user id and start time, fills
 * recordTime and posts ECG_FILE_CREATE_TIME, then posts SERVER_FILE_EXISTS (with the MyUsbFile)
 * when the server already has the file.
 */
public class OtgFileCheckThread implements Runnable {
    /**
     * The same object is carried by both posted events; recordTime is set on it before the first
     * post.
     */
    private MyUsbFile myUsbFile;

    public OtgFileCheckThread(MyUsbFile file) {
        myUsbFile = file;
    }

    @Override
    public void run() {
        // The copy on the phone, which is what gets uploaded, has the lower-cased name (OtgFileCopyThread).
        String fileName = myUsbFile.usbFile.getName().toLowerCase();
        byte[] startTimeBytes = new byte[6];
        byte[] userIdBytes = new byte[16];
        byte[] headerBytes = new byte[8];
        // The entire file is loaded into memory. A failed read returns only the bytes read so far.
        // If that is shorter than an offset used below, System.arraycopy throws and run ends with
        // neither event posted.
        byte[] fileBytes = FileUtils.readFile(new UsbFileInputStream(myUsbFile.usbFile));
        // Same layouts as FileIfUploadThread.
        System.arraycopy(fileBytes, 0, headerBytes, 0, headerBytes.length);
        // trim removes leading and trailing chars up to U+0020, NULs included, so a mark padded to
        // 8 bytes still compares equal.
        String mark = new String(headerBytes).trim();
        if ("MDP-MSS".equals(mark)) {
            byte[] versionBytes = new byte[2];
            System.arraycopy(fileBytes, 12, versionBytes, 0, versionBytes.length);
            // Masking with 0xff reads each byte as unsigned, 0 to 255.
            int v1 = versionBytes[0] & 0xff;
            int v2 = versionBytes[1] & 0xff;
            // Only version 1.1 is parsed. For any other version both arrays stay zero-filled, so
            // recordTime becomes 2000/00/00 00:00.
            if (v1 == 1 && v2 == 1) {
                byte[] code5ByteLength = new byte[4];
                System.arraycopy(fileBytes, 20, code5ByteLength, 0, code5ByteLength.length);
                // Builds a little-endian 16-bit length from the first two bytes of the 4-byte
                // field; the upper two bytes are ignored. For example, bytes 0x34 0x01 give 0x0134
                // = 308.
                int code5Length = ((code5ByteLength[1] << 8) & 0xff00) | (code5ByteLength[0] & 0xff);
                byte[] code5ByteData = new byte[code5Length];
                // The code5 block starts right after its length field, at offset 24.
                System.arraycopy(fileBytes, 24, code5ByteData, 0, code5ByteData.length);
                // The user id sits 7 bytes into the code5 block.
                System.arraycopy(code5ByteData, 7, userIdBytes, 0, userIdBytes.length);
                byte[] code1ByteLength = new byte[4];
                // The next length field begins 2 bytes after the code5 block ends at 24 +
                // code5Length, so those 2 bytes are skipped.
                System.arraycopy(fileBytes, 26 + code5Length, code1ByteLength, 0, code1ByteLength.length);
                int code1Length = ((code1ByteLength[1] << 8) & 0xff00) | (code1ByteLength[0] & 0xff);
                byte[] code1ByteData = new byte[code1Length];
                // 24 + code5Length + 2 + 4 equals 30 + code5Length, just past that second length
                // field.
                System.arraycopy(fileBytes, 24 + code5Length + 2 + 4, code1ByteData, 0, code1ByteData.length);
                // The time bytes sit 10 bytes into the code1 block.
                System.arraycopy(code1ByteData, 10, startTimeBytes, 0, startTimeBytes.length);
            }
        } else {
            // Any other header uses fixed offsets: the user id at bytes 16 to 31 and the time at
            // bytes 8 to 13.
            System.arraycopy(fileBytes, 16, userIdBytes, 0, userIdBytes.length);
            System.arraycopy(fileBytes, 8, startTimeBytes, 0, startTimeBytes.length);
        }
        // The converted user id is used only for the server query; it is not stored on myUsbFile.
        String userId = StringUtil.byte2HexString(userIdBytes);
        // The time bytes are printed in reverse order, index 5 first, and index 0 is not used. The
        // result has the shape 20aa/bb/cc dd:ee, with aa from byte 5 down to ee from byte 1.
        // Values below 10 get a leading zero, so 7 prints as 07 and 12 as 12.
        StringBuffer buffer = new StringBuffer();
        buffer.append("20");
        buffer.append(startTimeBytes[5] < 10 ? "0" + startTimeBytes[5] : String.valueOf(startTimeBytes[5]));
        buffer.append("/");
        buffer.append(startTimeBytes[4] < 10 ? "0" + startTimeBytes[4] : String.valueOf(startTimeBytes[4]));
        buffer.append("/");
        buffer.append(startTimeBytes[3] < 10 ? "0" + startTimeBytes[3] : String.valueOf(startTimeBytes[3]));
        buffer.append(" ");
        buffer.append(startTimeBytes[2] < 10 ? "0" + startTimeBytes[2] : String.valueOf(startTimeBytes[2]));
        buffer.append(":");
        buffer.append(startTimeBytes[1] < 10 ? "0" + startTimeBytes[1] : String.valueOf(startTimeBytes[1]));
        myUsbFile.recordTime = buffer.toString();
        // Posted before the server query, so it arrives whether or not the query succeeds.
        EventBus.getDefault().post(new MsgEvent<>(EventAction.ECG_FILE_CREATE_TIME, myUsbFile));
        ApiRequest.isServerFileExists(userId, fileName, new HttpSubscriber() {
            @Override
            public void onNext(HttpResult result) {
                // Other result codes and failed requests post nothing. The absence of the event
                // therefore only means the server did not confirm the file.
                if ("200".equals(result.resultCode)) {
                    EventBus.getDefault().post(new MsgEvent<>(EventAction.SERVER_FILE_EXISTS, myUsbFile));
                }
            }
        });
    }
}
