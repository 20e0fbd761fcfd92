/*
 * Fetches a captcha result from serverUrl() + "/api/captcha" when the verify button is pressed. It
 * returns the result's randstr and ticket to the caller as extras with RESULT_OK. OkHttp callbacks
 * run off the main thread, so each branch switches back with runOnUiThread before it touches the
 * loading view or finishes.
 */
package com.norvorix.singlelead.app.account;

import android.content.Intent;

import com.norvorix.singlelead.AppConfig;
import com.norvorix.singlelead.R;
import com.norvorix.singlelead.common.BaseActivity;
import com.qmuiteam.qmui.widget.QMUITopBar;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description: 图形验证，通过后带回服务器签发的 randstr 和 ticket
 */
public class WebCodeActivity extends BaseActivity {
    private QMUITopBar topBar;

    @Override
    protected void initView() {
        topBar = findView(R.id.topBar);
        topBar.setTitle(getString(R.string.captcha_title));
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initListener() {
        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back).setOnClickListener(v -> finish());
        findView(R.id.btnVerify).setOnClickListener(v -> verify());
    }

    private void verify() {
        showLoading();
        Request request = new Request.Builder().url(AppConfig.serverUrl() + "/api/captcha").get().build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure leaves the page open, so verify can be pressed again.
                runOnUiThread(() -> {
                    hideLoading();
                    showError();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the network thread before the switch, because reading it can
                // block.
                String body = response.body().string();
                runOnUiThread(() -> {
                    hideLoading();
                    try {
                        // Expects {"resultData":{"randstr":...,"ticket":...}}. A missing field or
                        // a body that is not JSON shows the error and keeps the page open with no
                        // result set.
                        JSONObject data = new JSONObject(body).getJSONObject("resultData");
                        Intent intent = new Intent();
                        intent.putExtra("randstr", data.getString("randstr"));
                        intent.putExtra("ticket", data.getString("ticket"));
                        setResult(RESULT_OK, intent);
                        finish();
                    } catch (JSONException e) {
                        showError();
                    }
                });
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_web_code;
    }
}
