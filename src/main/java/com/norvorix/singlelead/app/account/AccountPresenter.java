/*
 * Carries out account-security requests and reports their results to the attached view. bindList,
 * bind, unbind and logout go through ApiRequest with an HttpSubscriber, and each callback checks
 * mView for null because the view may be gone when the response arrives. getAccessToken instead
 * calls the WeChat OAuth endpoint directly with OkHttp. It does not touch the view: it posts the
 * returned openid on the EventBus, where the security activity picks it up and calls bind.
 */
package com.norvorix.singlelead.app.account;

import android.content.Context;

import com.norvorix.singlelead.AppConfig;
import com.norvorix.singlelead.event.EventAction;
import com.norvorix.singlelead.event.MsgEvent;
import com.norvorix.singlelead.http.ApiRequest;
import com.norvorix.singlelead.http.HttpResult;
import com.norvorix.singlelead.http.HttpSubscriber;
import com.norvorix.singlelead.model.BindInfoModel;
import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountPresenter extends AccountContract.Presenter{
    public AccountPresenter(AccountContract.View rootView) {
        super(rootView);
    }

    @Override
    void bindList(Context context) {
        ApiRequest.bindList(context, new HttpSubscriber(){
            @Override
            public void onError(Throwable e) {
                super.onError(e);
            }

            @Override
            public void onNext(HttpResult httpResult) {
                super.onNext(httpResult);
                // Errors and non-"200" responses call no view method, so the switches keep their
                // current state.
                if("200".equals(httpResult.resultCode)){
                    JSONObject jsonObject;
                    try {
                        // resultData is re-serialised with Gson and parsed as a JSONObject so that
                        // optInt can read each flag. A missing key gives 0, which the view treats
                        // as not bound. For example, {"wechat":1} gives wechat 1, qq 0 and apple
                        // 0.
                        jsonObject = new JSONObject(new Gson().toJson(httpResult.resultData));
                        int bindWechat = jsonObject.optInt("wechat");
                        int bindQQ = jsonObject.optInt("qq");
                        int bindApple = jsonObject.optInt("apple");
                        BindInfoModel model = new BindInfoModel();
                        model.wechatBind = bindWechat;
                        model.qqBind = bindQQ;
                        model.appleBind = bindApple;

                        if(mView!=null){
                            mView.bindListData(model);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    void bind(Context context, final String type, String openId) {
        ApiRequest.bind(context, type, openId, new HttpSubscriber(){
            @Override
            public void onStart() {
                super.onStart();
                if(mView!=null){
                    mView.showLoading();
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if(mView!=null){
                    mView.hideLoading();
                    // A failed request reports false so the view can turn the switch back off.
                    mView.bindSuccess(type,false);
                }
            }

            @Override
            public void onNext(HttpResult httpResult) {
                super.onNext(httpResult);
                if(mView!=null){
                    mView.hideLoading();
                }

                if(mView!=null){
                    // Success means the result code is exactly "200". Any other code reports false
                    // for the same type.
                    mView.bindSuccess(type,"200".equals(httpResult.resultCode));
                }
            }
        });
    }

    @Override
    void unbind(Context context, final String type) {
        ApiRequest.unbind(context, type, new HttpSubscriber(){
            @Override
            public void onStart() {
                super.onStart();
                if(mView!=null){
                    mView.showLoading();
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if(mView!=null){
                    mView.hideLoading();
                    // A failed request reports false, which the view turns back into a checked
                    // switch because the account is still bound.
                    mView.unbindSuccess(type,false);
                }
            }

            @Override
            public void onNext(HttpResult httpResult) {
                super.onNext(httpResult);
                if(mView!=null){
                    mView.hideLoading();
                }

                if(mView!=null){
                    // Only a "200" result counts as unbound; any other code reports false.
                    mView.unbindSuccess(type,"200".equals(httpResult.resultCode));
                }
            }
        });
    }

    @Override
    void logout(Context context) {
        // The response is not used. The calling screen clears local data without waiting for it.
        ApiRequest.logout(context, new HttpSubscriber(){
            @Override
            public void onError(Throwable e) {
                super.onError(e);
            }

            @Override
            public void onNext(HttpResult httpResult) {
                super.onNext(httpResult);
            }
        });
    }

    @Override
    void getAccessToken(String code) {
        // Builds the OAuth access_token request from the app id, the app secret and the one-time
        // code that the activity received from WeChat.
        String requestUrl = AppConfig.wechatUrl() + "/sns/oauth2/access_token"+
                "?appid=" + AppConfig.WX_APP_ID + "&secret=" + "YOUR_WECHAT_APP_SECRET" +
                "&code=" + code + "&grant_type=authorization_code";

        OkHttpClient client = new OkHttpClient();
        Request request =new Request.Builder().url(requestUrl).get().build();
        Call call=client.newCall(request);
        // enqueue runs off the main thread and its callbacks run on an OkHttp worker thread. That
        // is why the result is posted as an event instead of going straight to the view.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response)  throws IOException{
                String body = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(body);
                    // getString throws JSONException when the reply has no "openid" field. The
                    // exception is caught below and no event is posted.
                    String openId = jsonObject.getString("openid");
                    MsgEvent<String> msgEvent = new MsgEvent<>(EventAction.EVENT_WECHAT_OPENID, openId);
                    EventBus.getDefault().post(msgEvent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
