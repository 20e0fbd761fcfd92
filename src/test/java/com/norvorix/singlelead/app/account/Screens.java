package com.norvorix.singlelead.app.account;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norvorix.singlelead.AppConfig;
import com.norvorix.singlelead.BaseApp;
import com.norvorix.singlelead.app.AppFlow;
import com.norvorix.singlelead.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/** Test helpers of the account screens: type, click, hand a result back, WeChat's side of a sign-in. */
final class Screens {
    private Screens() {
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
        return AppFlow.start(AppFlow.next(WXEntryActivity.class));
    }
}
