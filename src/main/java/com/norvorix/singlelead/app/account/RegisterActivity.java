/*
 * Collects an e-mail and a password, encrypts the password with AESUtil and AppConfig.AES_KEY, and
 * sends both through ApiRequest.register. On resultCode "200" the page returns RESULT_OK with the
 * e-mail as extra "account" and closes. Otherwise the server's resultMsg shows as a warning and
 * the page stays open.
 */
package com.norvorix.singlelead.app.account;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;

import com.norvorix.singlelead.AppConfig;
import com.norvorix.singlelead.R;
import com.norvorix.singlelead.common.BaseActivity;
import com.norvorix.singlelead.http.ApiRequest;
import com.norvorix.singlelead.http.HttpResult;
import com.norvorix.singlelead.http.HttpSubscriber;
import com.norvorix.singlelead.util.AESUtil;
import com.norvorix.singlelead.util.ToastUtil;
import com.qmuiteam.qmui.widget.QMUITopBar;

/**
 * @description: 邮箱账号注册，成功后把账号带回登录页（extra "account"）
 */
public class RegisterActivity extends BaseActivity {
    private QMUITopBar topBar;
    private EditText edEmail;
    private EditText edPwd;
    private Button btnRegister;

    @Override
    protected void initView() {
        topBar = findView(R.id.topBar);
        topBar.setTitle(getString(R.string.register_account));
        edEmail = findView(R.id.edEmail);
        edPwd = findView(R.id.edPwd);
        btnRegister = findView(R.id.btnRegister);
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initListener() {
        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back).setOnClickListener(v -> finish());
        btnRegister.setOnClickListener(v -> {
            // Both fields are trimmed, so input made only of spaces counts as empty, and leading
            // or trailing spaces never reach the encrypted password.
            String email = edEmail.getText().toString().trim();
            String pwd = edPwd.getText().toString().trim();
            if (TextUtils.isEmpty(email)) {
                ToastUtil.showWarn(this, getString(R.string.username_can_not_empty));
                return;
            }
            if (TextUtils.isEmpty(pwd)) {
                ToastUtil.showWarn(this, getString(R.string.password_can_not_empty));
                return;
            }
            // If encryption throws, the stack trace is printed and no request is sent.
            try {
                register(email, AESUtil.Encrypt(pwd, AppConfig.AES_KEY));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * pwd already holds the encrypted text.
     */
    private void register(String email, String pwd) {
        ApiRequest.register(email, pwd, new HttpSubscriber() {
            @Override
            public void onStart() {
                super.onStart();
                showLoading();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                hideLoading();
                // A network error hides loading and shows the generic error without leaving the
                // page.
                showError();
            }

            @Override
            public void onNext(HttpResult httpResult) {
                super.onNext(httpResult);
                hideLoading();
                if ("200".equals(httpResult.resultCode)) {
                    setResult(RESULT_OK, new Intent().putExtra("account", email));
                    finish();
                } else {
                    // resultMsg is shown exactly as the server sent it.
                    ToastUtil.showWarn(RegisterActivity.this, httpResult.resultMsg);
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_register;
    }
}
