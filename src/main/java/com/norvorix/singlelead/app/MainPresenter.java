/*
 * Carries out the main screen's network calls: refreshing the access token at most once per clock
 * hour, and fetching app version info for the view. Both read cached values from ACache, send
 * requests through ApiRequest, and act only when the reply's resultCode is "200", converting
 * resultData with Gson into JSON first.
 */
package com.norvorix.singlelead.app;

import android.os.Build;
import android.text.TextUtils;

import com.norvorix.singlelead.BaseApp;
import com.norvorix.singlelead.http.ApiRequest;
import com.norvorix.singlelead.http.HttpResult;
import com.norvorix.singlelead.http.HttpSubscriber;
import com.norvorix.singlelead.model.UpdateInfo;
import com.norvorix.singlelead.model.UserModel;
import com.norvorix.singlelead.util.ACache;
import com.norvorix.singlelead.util.AppUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainPresenter extends MainContract.Presenter {

    public MainPresenter(MainContract.View baseView) {
        super(baseView);
    }

    /**
     * 判断token是否过期,过期了就刷新token
     */
    @Override
    void refreshToken(String localHour) {
        String tokenTime = ACache.get(BaseApp.baseApp).getString("token_time");
        // A stored token_time equal to the given hour means a refresh already succeeded in this
        // hour, so nothing is sent. An empty or different stamp triggers a refresh with the stored
        // refresh token.
        if (!TextUtils.isEmpty(tokenTime) && localHour.equals(tokenTime))
            return;
        ApiRequest.refreshToken(ACache.get(BaseApp.baseApp).getString("refresh_token"), new HttpSubscriber() {
            @Override
            public void onError(Throwable e) {
                super.onError(e);
            }

            @Override
            public void onNext(HttpResult result) {
                super.onNext(result);
                if ("200".equals(result.resultCode)) {
                    try {
                        // Gson re-serialises resultData so JSONObject can read it. optString gives
                        // an empty string for a missing key, and that empty string would then be
                        // stored as the token.
                        JSONObject jsonData = new JSONObject(new Gson().toJson(result.resultData));
                        String accessToken = jsonData.optString("access_token");
                        String refreshToken = jsonData.optString("refresh_token");
                        ACache.get(BaseApp.getInstance()).put("access_token", accessToken);
                        ACache.get(BaseApp.getInstance()).put("refresh_token", refreshToken);
                        // token_time is written only after a successful reply, so a failed or
                        // non-200 refresh is retried on the next call.
                        ACache.get(BaseApp.baseApp).put("token_time", localHour);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 获取App版本信息
     */
    @Override
    void getAppVersion() {
        Map<String, String> formMap = new HashMap<>();
        UserModel userModel = (UserModel) ACache.get(BaseApp.getInstance()).getAsObject("user_model");
        formMap.put("name", "AI_ECG_PATCH");
        formMap.put("platform", "android");
        formMap.put("userId", userModel.userId);
        // A null name or phone is sent as an empty string; userId is sent as it is.
        formMap.put("userName", userModel.name == null ? "" : userModel.name);
        formMap.put("phone", userModel.phone != null ? userModel.phone : "");
        formMap.put("phoneType", Build.DEVICE);
        formMap.put("phoneVersion", Build.VERSION.RELEASE);
        formMap.put("version", AppUtils.getAppVersionName(BaseApp.getInstance()));
        formMap.put("appKey", "a_patch");
        ApiRequest.getAppVersion(formMap, new HttpSubscriber() {

            @Override
            public void onNext(HttpResult result) {
                if ("200".equals(result.resultCode)) {
                    try {
                        JSONObject jsonData = new JSONObject(new Gson().toJson(result.resultData));
                        // resultData goes through JSON text into UpdateInfo. The view is called
                        // only when mView is set, and a non-200 reply produces no callback.
                        UpdateInfo updateInfo = new Gson().fromJson(String.valueOf(jsonData), new TypeToken<UpdateInfo>() {
                        }.getType());
                        if (mView != null)
                            mView.appVersionSuccess(updateInfo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
