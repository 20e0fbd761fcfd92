/*
 * Runs the three network calls behind BindActivity, each through ApiRequest with an HttpSubscriber
 * that shows loading on start and hides it on error or on any response. A success callback on the
 * view follows only a resultCode of "200": codeSuccess then showSuccess for the SMS request,
 * bindSuccess after caching tokens and the user for binding, and showSuccess then cancelSuccess
 * for cancellation. Each view call is guarded by a null check on mView, so a response that arrives
 * with no view attached changes nothing on screen, although binding still writes to the cache.
 */
package com.norvorix.singlelead.app.account;

import android.content.Context;
import android.util.Log;

import com.norvorix.singlelead.BaseApp;
import com.norvorix.singlelead.http.ApiRequest;
import com.norvorix.singlelead.http.HttpResult;
import com.norvorix.singlelead.http.HttpSubscriber;
import com.norvorix.singlelead.model.UserModel;
import com.norvorix.singlelead.util.ACache;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

public class BindPresenter extends BindContract.Presenter {

    public BindPresenter(BindContract.View rootView) {
        super(rootView);
    }

    @Override
    void smsCode(String phone, String randstr, String ticket) {
        ApiRequest.smsCode(phone, randstr, ticket, new HttpSubscriber() {
            @Override
            public void onStart() {
                super.onStart();
                // The callbacks run asynchronously, so mView is checked again before every use.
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
                // resultCode is compared as the string "200"; any other code only hides the
                // loading indicator here and skips codeSuccess, so the countdown does not start.
                if ("200".equals(httpResult.resultCode)) {
                    if (null != mView) {
                        mView.codeSuccess();
                        mView.showSuccess();
                    }
                }
            }
        });
    }

    @Override
    void bind(String openId, String source, String phone, String code) {
        // otherLogin receives the openId and source from BindActivity's intent together with the
        // phone and SMS code the user entered.
        ApiRequest.otherLogin(openId, source, phone, code, new HttpSubscriber() {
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
                if ("200".equals(httpResult.resultCode)) {
                    try {
                        // resultData is serialised back to JSON with Gson and parsed as a
                        // JSONObject so its fields can be read by key.
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(httpResult.resultData));
                        // optString yields an empty string when a token is absent, and that empty
                        // value is still cached.
                        String accessToken = jsonObject.optString("access_token");
                        String refreshToken = jsonObject.optString("refresh_token");
                        ACache.get(BaseApp.getInstance()).put("access_token", accessToken);
                        ACache.get(BaseApp.getInstance()).put("refresh_token", refreshToken);

                        // getJSONObject throws when "info" is missing; the catch below only prints
                        // the trace, which leaves the tokens just stored in place and never calls
                        // bindSuccess.
                        JSONObject infoObj = jsonObject.getJSONObject("info");
                        UserModel userModel = new Gson().fromJson(String.valueOf(infoObj), new TypeToken<UserModel>() {
                        }.getType());
                        // user_id and user_model are cached before bindSuccess, which stores
                        // user_model again and adds user_login.
                        ACache.get(BaseApp.getInstance()).put("user_id", userModel.userId);
                        ACache.get(BaseApp.getInstance()).put("user_model", userModel);
                        if (BaseApp.isDebug) {
                            Log.i("dbg", userModel.toString());
                        }
                        if (null != mView) {
                            mView.bindSuccess(userModel);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    void cancel(Context context, String phone, String code) {
        ApiRequest.cancel(context, phone, code, new HttpSubscriber() {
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
                // showSuccess runs before cancelSuccess, whose 1500 ms delay before finishing and
                // logging out follows it.
                if ("200".equals(httpResult.resultCode)) {
                    if (null != mView) {
                        mView.showSuccess();
                        mView.cancelSuccess();
                    }
                }
            }
        });
    }
}
