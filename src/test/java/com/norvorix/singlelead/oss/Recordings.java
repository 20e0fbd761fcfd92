package com.norvorix.singlelead.oss;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.norvorix.singlelead.AppConfig;
import com.norvorix.singlelead.http.ApiRequest;
import com.norvorix.singlelead.http.HttpResult;
import com.norvorix.singlelead.http.HttpSubscriber;
import com.norvorix.singlelead.standin.BackendServer;
import com.norvorix.singlelead.util.ACache;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Test helpers: a logged-in user of the server stand-in, recordings with the plain header, files the server holds. */
public final class Recordings {

    /** Logs a user in through the server stand-in, saves the token and user id as the app does; returns the user id. */
    public static String login(Context app, String phone) throws Exception {
        BackendServer.ensureStarted();
        call(s -> ApiRequest.smsCode1(phone, "n-" + phone, s));
        HttpResult login = call(s -> ApiRequest.phoneLogin(phone, BackendServer.lastSmsCode(phone), s));
        JSONObject data = new JSONObject(new Gson().toJson(login.resultData));
        String userId = data.getJSONObject("info").getString("userId");
        ACache.get(app).put("access_token", data.getString("access_token"));
        ACache.get(app).put("user_id", userId);
        return userId;
    }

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

    /** Puts a recording in the server's object store and registers it, so the server holds it. */
    public static void serverHolds(String userIdHex, String name, byte[] data) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.serverUrl() + "/oss/holter/" + userIdHex + "/" + name).openConnection();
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
        HttpResult r = call(s -> ApiRequest.notifyServer(p, s));
        assertTrue(r.resultMsg, "200".equals(r.resultCode));
    }

    public static HttpResult call(Consumer<HttpSubscriber> request) {
        HttpResult[] result = new HttpResult[1];
        request.accept(new HttpSubscriber() {
            @Override
            public void onNext(HttpResult r) {
                result[0] = r;
            }

            @Override
            public void onError(Throwable e) {
                throw new AssertionError(e);
            }
        });
        idleUntil(() -> result[0] != null);
        return result[0];
    }

    /** Runs the main looper (and its clock) until the condition holds, up to about 10 s of waiting. */
    public static void idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The text of a view in a list row, after laying the list out. */
    public static String rowText(RecyclerView list, int row, int id) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
    }

    /** Whether any dialog shown so far shows this text. */
    public static boolean dialogShows(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) if (find(d.getWindow().getDecorView(), text) != null) return true;
        return false;
    }

    /** Clicks what shows this text in the newest open dialog that has it, as a user taps it. */
    public static void clickInDialog(String text) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View v = find(dialogs.get(i).getWindow().getDecorView(), text);
            if (v != null && dialogs.get(i).isShowing()) {
                v.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no open dialog shows " + text);
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
