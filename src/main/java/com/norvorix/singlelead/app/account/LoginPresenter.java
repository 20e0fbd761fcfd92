/*
 * Runs the login page's network work and reports back through mView, which each callback checks
 * for null because destroy clears it. SMS requests, phone or password login and third-party openId
 * login go through ApiRequest, whose subscribers show and hide loading, and a resultCode of "200"
 * counts as success. Each successful login passes through saveLogin, which stores the tokens, the
 * user id and the UserModel in ACache before calling loginSuccess. WeChat and QQ authorization use
 * the SDK handles in BaseApp, so BaseApp.init must have run first. getAccessToken trades the
 * WeChat code for an openId and posts it as EVENT_WECHAT_OPENID.
 */
package com.norvorix.singlelead.app.account;

import android.app.Activity;

import com.norvorix.singlelead.AppConfig;
import com.norvorix.singlelead.BaseApp;
import com.norvorix.singlelead.event.EventAction;
import com.norvorix.singlelead.event.MsgEvent;
import com.norvorix.singlelead.http.ApiRequest;
import com.norvorix.singlelead.http.HttpResult;
import com.norvorix.singlelead.http.HttpSubscriber;
import com.norvorix.singlelead.model.UserModel;
import com.norvorix.singlelead.util.ACache;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description: 登录：短信验证码、手机号/账号登录、微信和 QQ 授权登录
 */
public class LoginPresenter extends LoginContract.Presenter {

    public LoginPresenter(LoginContract.View view) {
        super(view);
    }

    /**
     * 不带图形验证获取短信验证码，失败时由页面转去图形验证
     */
    @Override
    void smsCodeWithoutCaptcha(String phone, String randomStr) {
        ApiRequest.smsCodeWithoutCaptcha(phone, randomStr, new HttpSubscriber() {
            @Override
            public void onStart() {
                super.onStart();
                if (null != mView) {
                    mView.showLoading();
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if (null != mView) {
                    mView.hideLoading();
                }
            }

            @Override
            public void onNext(HttpResult httpResult) {
                super.onNext(httpResult);
                if (null != mView) {
                    mView.hideLoading();
                    // Passes true only for resultCode "200", and any other code passes false. A
                    // network error only hides loading.
                    mView.smsCodeWithoutCaptchaCallback("200".equals(httpResult.resultCode));
                }
            }
        });
    }

    /**
     * 图形验证通过后获取短信验证码
     */
    @Override
    void smsCode(String phone, String randstr, String ticket) {
        ApiRequest.smsCode(phone, randstr, ticket, new HttpSubscriber() {
            @Override
            public void onStart() {
                super.onStart();
                if (null != mView) {
                    mView.showLoading();
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if (null != mView) {
                    mView.hideLoading();
                }
            }

            @Override
            public void onNext(HttpResult httpResult) {
                super.onNext(httpResult);
                if (null != mView) {
                    mView.hideLoading();
                }
                // A reply with any code other than "200" hides loading and shows nothing else.
                if ("200".equals(httpResult.resultCode)) {
                    if (null != mView) {
                        mView.codeSuccess();
                        mView.showSuccess();
                    }
                }
            }
        });
    }

    /**
     * @param isPhoneLogin true 手机号 + 短信验证码，false 账号 + AES 加密的密码
     */
    @Override
    void login(boolean isPhoneLogin, String account, String password) {
        // One subscriber serves both login paths, and it captures isPhoneLogin and account from
        // the method's arguments.
        HttpSubscriber subscriber = new HttpSubscriber() {
            @Override
            public void onStart() {
                super.onStart();
                if (null != mView) {
                    mView.showLoading();
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if (null != mView) {
                    mView.hideLoading();
                }
            }

            @Override
            public void onNext(HttpResult httpResult) {
                super.onNext(httpResult);
                if (null != mView) {
                    mView.hideLoading();
                }
                // A failed code shows the error and returns before anything is saved.
                if (!"200".equals(httpResult.resultCode)) {
                    if (null != mView) {
                        mView.showError();
                    }
                    return;
                }
                // Only the password path stores the account as "user_email", and it does so before
                // saveLogin stores the tokens.
                if (!isPhoneLogin) {
                    ACache.get(BaseApp.getInstance()).put("user_email", account);
                }
                saveLogin(httpResult);
            }
        };
        if (isPhoneLogin) {
            ApiRequest.phoneLogin(account, password, subscriber);
        } else {
            ApiRequest.accountLogin(account, password, subscriber);
        }
    }

    @Override
    void wxOAuth() {
        SendAuth.Req req = new SendAuth.Req();
        // Asks for the user-info scope. WeChat returns the state string with the authorization
        // result.
        req.scope = "snsapi_userinfo";
        req.state = "com.norvorix.singlelead";
        // wxApi is null until BaseApp.init has run.
        BaseApp.getInstance().wxApi.sendReq(req);
    }

    /**
     * 结果经 onActivityResult(11101) 返回页面
     */
    @Override
    void qqOAuth(Activity activity) {
        // mTencent is null until BaseApp.init has run.
        BaseApp.getInstance().mTencent.login(activity, "all", null);
    }

    /**
     * 第三方 openId 登录，未绑定手机号的用户转去绑定
     */
    @Override
    void otherLogin(String openId, String source) {
        ApiRequest.otherLogin(openId, source, new HttpSubscriber() {
            @Override
            public void onStart() {
                super.onStart();
                if (null != mView) {
                    mView.showLoading();
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if (null != mView) {
                    mView.hideLoading();
                }
            }

            @Override
            public void onNext(HttpResult httpResult) {
                super.onNext(httpResult);
                if (null != mView) {
                    mView.hideLoading();
                }
                // Success saves the login. USER_NOT_EXIST ("404") sends the page to phone binding
                // with the same openId and source, and any other code shows the error.
                if ("200".equals(httpResult.resultCode)) {
                    saveLogin(httpResult);
                } else if (null != mView) {
                    if (ApiRequest.USER_NOT_EXIST.equals(httpResult.resultCode)) {
                        mView.userNotExist(openId, source);
                    } else {
                        mView.showError();
                    }
                }
            }
        });
    }

    /**
     * 用微信授权 code 换取 openId，经事件 27 发出
     */
    @Override
    void getAccessToken(String code) {
        // Builds the WeChat authorization_code exchange URL on AppConfig.wechatUrl(), which
        // defaults to the server address. The code is appended as given, without URL encoding.
        String requestUrl = AppConfig.wechatUrl() + "/sns/oauth2/access_token" +
                "?appid=" + AppConfig.WX_APP_ID + "&secret=" + "YOUR_WECHAT_APP_SECRET" +
                "&code=" + code + "&grant_type=authorization_code";
        Request request = new Request.Builder().url(requestUrl).get().build();
        // OkHttp runs the call on its own thread, so the event below is posted from that thread
        // and not from the main thread.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Reads only "openid". A reply without it throws JSONException, which is
                    // printed, and then no event is posted.
                    String openId = new JSONObject(response.body().string()).getString("openid");
                    EventBus.getDefault().post(new MsgEvent<>(EventAction.EVENT_WECHAT_OPENID, openId));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 保存 token、用户 id 和用户信息，再通知页面
     */
    private void saveLogin(HttpResult httpResult) {
        try {
            // resultData is turned back into JSON text so that org.json can read it. It must hold
            // "access_token", "refresh_token" and an "info" object.
            JSONObject jsonObject = new JSONObject(new Gson().toJson(httpResult.resultData));
            ACache cache = ACache.get(BaseApp.getInstance());
            // optString stores "" when a token is missing.
            cache.put("access_token", jsonObject.optString("access_token"));
            cache.put("refresh_token", jsonObject.optString("refresh_token"));
            // A missing "info" throws JSONException after both tokens are already stored, and then
            // loginSuccess is not called.
            UserModel userModel = new Gson().fromJson(String.valueOf(jsonObject.getJSONObject("info")), UserModel.class);
            cache.put("user_id", userModel.userId);
            cache.put("user_model", userModel);
            if (null != mView) {
                mView.loginSuccess(userModel);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
