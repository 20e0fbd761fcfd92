/*
 * Reads a recording file in full on a worker thread, takes a 16-byte user id and a 6-byte start
 * time from its header, and stores the formatted time on the shared model as recordTime. It then
 * posts ECG_FILE_CREATE_TIME with that model. Next it calls isServerFileExists with the user id
 * and file name, and posts SERVER_FILE_EXISTS with the same model when the result code is "200".
 * FileUploadActivity submits one instance per listed row to its single-thread executor and handles
 * both events.
 */
package com.norvorix.singlelead.oss;

import com.norvorix.singlelead.event.EventAction;
import com.norvorix.singlelead.event.MsgEvent;
import com.norvorix.singlelead.http.ApiRequest;
import com.norvorix.singlelead.http.HttpResult;
import com.norvorix.singlelead.http.HttpSubscriber;
import com.norvorix.singlelead.model.EcgDataModel;
import com.norvorix.singlelead.util.FileUtils;
import com.norvorix.singlelead.util.StringUtil;

import org.greenrobot.eventbus.EventBus;

/**
 * Runnable that parses a recording's header for the user id and start time, fills recordTime,
 * posts ECG_FILE_CREATE_TIME, then posts SERVER_FILE_EXISTS when the server already reports a file
 * of that name.
 */
public class FileIfUploadThread implements Runnable {
    /**
     * The same object the activity lists, so writing recordTime here changes the row directly and
     * both events carry it.
     */
    private EcgDataModel dataModel;

    public FileIfUploadThread(EcgDataModel model) {
        dataModel = model;
    }

    @Override
    public void run() {
        String fileName = dataModel.file.getName();
        byte[] startTimeBytes = new byte[6];
        byte[] userIdBytes = new byte[16];
        byte[] headerBytes = new byte[8];
        // The whole file is read into memory, and every header offset below indexes into this
        // array.
        byte[] fileBytes = FileUtils.readFile(dataModel.file);
        System.arraycopy(fileBytes, 0, headerBytes, 0, headerBytes.length);
        // The first 8 bytes, trimmed, pick the layout: "MDP-MSS" means the block layout, and
        // anything else means the fixed layout read at offsets 16 and 8.
        String mark = new String(headerBytes).trim();
        if ("MDP-MSS".equals(mark)) {
            byte[] versionBytes = new byte[2];
            System.arraycopy(fileBytes, 12, versionBytes, 0, versionBytes.length);
            int v1 = versionBytes[0] & 0xff;
            int v2 = versionBytes[1] & 0xff;
            // Only version 1.1 (bytes 12 and 13) is parsed, and any other version leaves both id
            // and time bytes as zeros.
            if (v1 == 1 && v2 == 1) {
                byte[] code5ByteLength = new byte[4];
                System.arraycopy(fileBytes, 20, code5ByteLength, 0, code5ByteLength.length);
                // The length is little-endian in the first two of four bytes. For example, 0x34
                // then 0x01 gives 0x0134 = 308. The data starts at 24, and the user id begins 7
                // bytes into it.
                int code5Length = ((code5ByteLength[1] << 8) & 0xff00) | (code5ByteLength[0] & 0xff);
                System.out.println("code5 data len == " + code5Length);
                byte[] code5ByteData = new byte[code5Length];
                System.arraycopy(fileBytes, 24, code5ByteData, 0, code5ByteData.length);
                System.arraycopy(code5ByteData, 7, userIdBytes, 0, userIdBytes.length);
                byte[] code1ByteLength = new byte[4];
                // The next block's length sits at 26 + code5Length, and its data starts 4 bytes
                // later. With 308, that is 334 and 338, and the start time is 10 bytes into that
                // data.
                System.arraycopy(fileBytes, 26 + code5Length, code1ByteLength, 0, code1ByteLength.length);
                int code1Length = ((code1ByteLength[1] << 8) & 0xff00) | (code1ByteLength[0] & 0xff);
                System.out.println("code1 len == " + code1Length);
                byte[] code1ByteData = new byte[code1Length];
                System.arraycopy(fileBytes, 24 + code5Length + 2 + 4, code1ByteData, 0, code1ByteData.length);
                System.arraycopy(code1ByteData, 10, startTimeBytes, 0, startTimeBytes.length);
            }
        } else {
            System.arraycopy(fileBytes, 16, userIdBytes, 0, userIdBytes.length);
            System.arraycopy(fileBytes, 8, startTimeBytes, 0, startTimeBytes.length);
        }
        String userId = StringUtil.byte2HexString(userIdBytes);
        StringBuffer buffer = new StringBuffer();
        // Builds "20AA/BB/CC DD:EE" from indices 5 down to 1, leaving index 0 unused. A value
        // below 10 is zero-padded, so 7 becomes "07".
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
        dataModel.recordTime = buffer.toString();
        EventBus.getDefault().post(new MsgEvent<>(EventAction.ECG_FILE_CREATE_TIME, dataModel));
        ApiRequest.isServerFileExists(userId, fileName, new HttpSubscriber() {
            @Override
            public void onNext(HttpResult result) {
                // Other codes and errors post nothing, so the row keeps its state.
                if ("200".equals(result.resultCode)) {
                    EventBus.getDefault().post(new MsgEvent<>(EventAction.SERVER_FILE_EXISTS, dataModel));
                }
            }
        });
    }
}
