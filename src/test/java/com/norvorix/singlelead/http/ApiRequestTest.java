package com.norvorix.singlelead.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.Gson;
import com.norvorix.singlelead.standin.BackendServer;
import com.norvorix.singlelead.util.ACache;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Consumer;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** ApiRequest's own rules: the saved token goes with each call, replies and refusals reach onNext on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {
    private Context app;

    @Before
    public void setUp() {
        BackendServer.ensureStarted();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void savedTokenGoesWithEachCallAndRepliesReachTheMainThread() throws Exception {
        String phone = "13700000001";
        // from a worker thread, as FileIfUploadThread calls
        HttpResult[] sent = new HttpResult[1];
        Thread worker = new Thread(() -> ApiRequest.smsCode1(phone, "nonce-1", subscriber(sent, null)));
        worker.start();
        worker.join();
        assertEquals("200", await(sent).resultCode);

        HttpResult login = call(s -> ApiRequest.phoneLogin(phone, BackendServer.lastSmsCode(phone), s));
        JSONObject data = new JSONObject(new Gson().toJson(login.resultData));
        ACache.get(app).put("access_token", data.getString("access_token"));
        HttpResult info = call(s -> ApiRequest.baseInfo(app, s));
        assertEquals("200", info.resultCode);
        assertEquals(phone, new JSONObject(new Gson().toJson(info.resultData)).getString("phone"));

        // the avatar upload answers through a retrofit Callback, also on the main thread
        File jpeg = new File(app.getFilesDir(), "a.jpg");
        Files.write(jpeg.toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 0, 0x10});
        String[] body = new String[1];
        ApiRequest.uploadImage(jpeg, new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    body[0] = Looper.getMainLooper().isCurrentThread() ? response.body().string() : "off the main thread";
                } catch (Exception e) {
                    body[0] = e.toString();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                body[0] = t.toString();
            }
        });
        for (int i = 0; i < 500 && body[0] == null; i++) idle();
        String headPic = new JSONObject(body[0]).getJSONObject("resultData").getString("headPic");
        assertTrue(headPic, headPic.startsWith("http://127.0.0.1:"));

        ACache.get(app).put("access_token", "");
        assertEquals("401", call(s -> ApiRequest.baseInfo(app, s)).resultCode);
    }

    @Test
    public void refusalsReachOnNextWithTheirCode() {
        String phone = "13700000002";
        assertEquals("200", call(s -> ApiRequest.smsCode1(phone, "nonce-2", s)).resultCode);
        // a second code within minutes needs the captcha
        assertEquals("403", call(s -> ApiRequest.smsCode1(phone, "nonce-3", s)).resultCode);
        String code = BackendServer.lastSmsCode(phone);
        String wrong = (code.charAt(0) == '9' ? "0" : "9") + code.substring(1);
        assertEquals("400", call(s -> ApiRequest.phoneLogin(phone, wrong, s)).resultCode);
        assertEquals(ApiRequest.USER_NOT_EXIST, call(s -> ApiRequest.otherLogin("nobody", "wechat", s)).resultCode);
    }

    private HttpResult call(Consumer<HttpSubscriber> request) {
        HttpResult[] result = new HttpResult[1];
        boolean[] started = new boolean[1];
        request.accept(subscriber(result, started));
        assertTrue("onStart", started[0]);
        return await(result);
    }

    private HttpSubscriber subscriber(HttpResult[] result, boolean[] started) {
        return new HttpSubscriber() {
            @Override
            public void onStart() {
                super.onStart();
                if (started != null) started[0] = true;
            }

            @Override
            public void onNext(HttpResult r) {
                super.onNext(r);
                result[0] = Looper.getMainLooper().isCurrentThread() ? r : failure("onNext off the main thread");
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                result[0] = failure("onError " + e);
            }
        };
    }

    private static HttpResult await(HttpResult[] result) {
        for (int i = 0; i < 500 && result[0] == null; i++) idle();
        assertNotNull("no reply", result[0]);
        assertNotNull(result[0].resultMsg, result[0].resultCode);
        return result[0];
    }

    private static HttpResult failure(String why) {
        HttpResult r = new HttpResult();
        r.resultMsg = why;
        return r;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(10);
        } catch (InterruptedException ignored) {
        }
    }
}
