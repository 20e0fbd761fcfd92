package com.norvorix.singlelead.app.account;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.norvorix.singlelead.AppConfig;
import com.norvorix.singlelead.BaseApp;
import com.norvorix.singlelead.app.AppFlow;
import com.norvorix.singlelead.http.ApiRequest;
import com.norvorix.singlelead.http.HttpResult;
import com.norvorix.singlelead.model.UserModel;
import com.norvorix.singlelead.standin.BackendServer;
import com.norvorix.singlelead.util.ACache;
import com.norvorix.singlelead.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/** Test helpers: wait while the server stand-in answers, start the screen an intent names, log a user in. */
final class Screens {
    private Screens() {
    }

    /** Runs the main looper (its clock too) until the condition holds; replies come from the server's threads. */
    static void waitUntil(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 30_000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the next screen the activity starts and returns its intent. */
    static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /** Opens a screen; closeAll() destroys it after the test (EventBus keeps its subscribers for the whole JVM). */
    static <A extends Activity> ActivityController<A> launch(Class<A> cls, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(cls, intent).setup();
        opened.add(controller);
        return controller;
    }

    static void closeAll() {
        for (ActivityController<?> controller : opened) {
            try {
                controller.destroy();
            } catch (RuntimeException alreadyDestroyed) {
            }
        }
        opened.clear();
    }

    /** Opens the screen an intent names. */
    @SuppressWarnings("unchecked")
    static <A extends Activity> A start(Intent intent) throws ClassNotFoundException {
        return launch((Class<A>) Class.forName(intent.getComponent().getClassName()), intent).get();
    }

    /** Hands the finished screen's result back to the one that asked for it. */
    static void returnResult(Activity caller, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue(view.performClick());
    }

    /** Clicks the view showing this text in the latest dialog. */
    static void clickInDialog(String text) {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    /** Clicks the control showing this text, else the row that holds the text. */
    static void clickText(View root, String text) {
        List<View> hits = new ArrayList<>();
        collect(root, text, hits);
        for (View v : hits) if (v.isClickable()) { v.performClick(); return; }
        for (View v : hits) {
            for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
                if (c.isClickable()) { c.performClick(); return; }
            }
        }
        throw new AssertionError("nothing shows " + text);
    }

    private static void collect(View v, String text, List<View> hits) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) hits.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), text, hits);
        }
    }

    /** Whether the latest dialog is up and shows this text (e.g. the "failed" tip). */
    static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<View> hits = new ArrayList<>();
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), text, hits);
        return !hits.isEmpty();
    }

    /** WeChat's side once the user agrees: a one-use code for this WeChat user, handed to the app's WXEntryActivity. */
    static WXEntryActivity weChatAuthorizes(String wxUser) throws Exception {
        String url = AppConfig.wechatUrl() + "/sns/authorize?appid=" + AppConfig.WX_APP_ID + "&user=" + wxUser;
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = new JSONObject(new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()
                .body().string()).getString("code");
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = BaseApp.getInstance().getPackageName();
        args.content = "weixin://sendresp?appid=" + AppConfig.WX_APP_ID;
        args.bundle = bundle;
        assertTrue(MMessageActV2.send(BaseApp.getInstance(), args));
        return start(shadowOf(BaseApp.getInstance()).getNextStartedActivity());
    }

    /** A user logged in by phone and SMS code, saved as LoginPresenter does. */
    static UserModel phoneUser(String phone) throws Exception {
        AppFlow.call(r -> ApiRequest.smsCode1(phone, "nonce-" + phone, r));
        return saveLogin(AppFlow.call(r -> ApiRequest.phoneLogin(phone, BackendServer.lastSmsCode(phone), r)));
    }

    /** Saves a login reply as LoginPresenter does. */
    static UserModel saveLogin(HttpResult login) throws Exception {
        JSONObject data = new JSONObject(new Gson().toJson(login.resultData));
        ACache cache = ACache.get(BaseApp.getInstance());
        cache.put("access_token", data.getString("access_token"));
        UserModel user = new Gson().fromJson(data.getJSONObject("info").toString(), UserModel.class);
        cache.put("user_id", user.userId);
        cache.put("user_model", user);
        return user;
    }
}
