package com.norvorix.singlelead.oss;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvorix.singlelead.AppConfig;
import com.norvorix.singlelead.app.AppFlow;
import com.norvorix.singlelead.http.ApiRequest;
import com.norvorix.singlelead.http.HttpResult;


import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/** Test helpers: recordings with the plain header, files the server holds, list rows. */
public final class Recordings {

    /** A one-lead recording with the plain header: start 20yy/mo/dd hh:mi, the user id as 32 hex, a MAC at 1010. */
    public static byte[] recording(String userIdHex, int size, int yy, int mo, int dd, int hh, int mi) {
        byte[] f = new byte[size];
        System.arraycopy("EM-98X".getBytes(), 0, f, 0, 6);
        byte[] time = {7, (byte) mi, (byte) hh, (byte) dd, (byte) mo, (byte) yy};
        System.arraycopy(time, 0, f, 8, 6);
        f[14] = 1;
        for (int i = 0; i < 16; i++) f[16 + i] = (byte) Integer.parseInt(userIdHex.substring(2 * i, 2 * i + 2), 16);
        for (int i = 0; i < 6; i++) f[1010 + i] = (byte) (0xA0 + i);
        return f;
    }

    public static void serverHolds(String userIdHex, String name, byte[] data) throws Exception {
        serverHolds("holter", userIdHex, name, data);
    }

    /** Puts a recording in the server's object store under holter/ or timer/ and registers it, so the server holds it and its report. */
    public static void serverHolds(String kind, String userIdHex, String name, byte[] data) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.serverUrl() + "/oss/" + kind + "/" + userIdHex + "/" + name).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(data);
        }
        assertTrue(c.getResponseCode() == 200);
        HashMap<String, String> p = new HashMap<>();
        p.put("userId", userIdHex);
        p.put("fileName", name);
        p.put("device", "A0:A1:A2:A3:A4:A5");
        p.put("fileLength", String.valueOf(data.length));
        p.put("leadNum", "1");
        p.put("startTime", "2024-03-05 14:30:07");
        HttpResult r = AppFlow.call(s -> ApiRequest.notifyServer(p, s));
        assertTrue(r.resultMsg, "200".equals(r.resultCode));
    }

    /** The text of a view in a list row, after laying the list out. */
    public static String rowText(RecyclerView list, int row, int id) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
    }
}
