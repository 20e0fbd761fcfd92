/*
 * Receives WeChat callbacks and relays login results to the rest of the app over the default
 * EventBus. The launch intent goes to the app-wide WeChat API, which calls back onReq or onResp on
 * this instance; a response posts either the auth code or the error code and then finishes the
 * activity.
 */
package com.norvorix.singlelead.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.norvorix.singlelead.BaseApp;
import com.norvorix.singlelead.event.EventAction;
import com.norvorix.singlelead.event.MsgEvent;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.greenrobot.eventbus.EventBus;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    public static final String TAG = WXEntryActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing this activity as the handler routes the parsed intent to onReq or onResp below.
        BaseApp.getInstance().wxApi.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.i(TAG,"onReq "+baseReq.toString());
    }

    @Override
    public void onResp(BaseResp baseResp) {
        System.out.println("==========" + baseResp.toString());
        // Success posts the auth code (event 25); failure posts the error code (event 26)
        if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
            // The cast assumes every successful response is a SendAuth.Resp; any other successful
            // response type would throw ClassCastException here.
            String code = ((SendAuth.Resp) baseResp).code;

            EventBus.getDefault().post(new MsgEvent<String>(EventAction.EVENT_WECHAT_CODE, code));
            this.finish();
        } else {
            EventBus.getDefault().post(new MsgEvent<Integer>(EventAction.EVENT_WECHAT_CANCEL, baseResp.errCode));
            // Both branches finish, so the activity closes once either result is posted.
            this.finish();
        }
    }

}
