/*
 * Lets the user close their account by confirming with a password. initData fills the account
 * field from the cached "user_email" value and locks it, so only the password is typed. Pressing
 * OK AES-encrypts the password with AppConfig.AES_KEY and passes both values to ApiRequest.cancel.
 * A loading indicator covers the request. On a "200" result code a success tip shows, and 1500 ms
 * later the screen finishes and BaseApp logs out.
 */
package com.norvorix.singlelead.app.account;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;

import com.norvorix.singlelead.AppConfig;
import com.norvorix.singlelead.BaseApp;
import com.norvorix.singlelead.R;
import com.norvorix.singlelead.common.BaseActivity;
import com.norvorix.singlelead.http.ApiRequest;
import com.norvorix.singlelead.http.HttpResult;
import com.norvorix.singlelead.http.HttpSubscriber;
import com.norvorix.singlelead.util.ACache;
import com.norvorix.singlelead.util.AESUtil;
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

public class AccountCancelActivity extends BaseActivity {
    private QMUITopBar topBar;
    private EditText edName;
    private EditText edPwd;
    private Button btnOk;

    @Override
    protected void initView() {
        topBar = findView(R.id.topBar);
        topBar.setTitle(getString(R.string.account_cancellation));
        edName = findView(R.id.edName);
        edPwd = findView(R.id.edPwd);
        btnOk = findView(R.id.btnOk);
    }

    @Override
    protected void initData() {
        String email = ACache.get(this).getString("user_email");
        edName.setText(email);
        // Disabled so the request always uses the cached account rather than a typed one.
        edName.setEnabled(false);
    }

    @Override
    protected void initListener() {
        QMUIAlphaImageButton button = topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back);
        button.setOnClickListener(v-> finish());

        btnOk.setOnClickListener(v->{
            String name = edName.getText().toString();
            String pwd = edPwd.getText().toString();

            // Either field being empty ends the click without any message or request. This
            // includes an account field left blank because nothing was cached.
            if(TextUtils.isEmpty(name)) return;
            if(TextUtils.isEmpty(pwd)) return;

            try {
                // The password is encrypted with the app-wide AES key before it is handed to the
                // request.
                pwd = AESUtil.Encrypt(pwd, AppConfig.AES_KEY);
            } catch (Exception e) {
                e.printStackTrace();
            }
            cancelAccount(name,pwd);
        });
    }

    private void cancelAccount(String name,String pwd){
        ApiRequest.cancel(this, name, pwd, new HttpSubscriber() {
            @Override
            public void onStart() {
                super.onStart();
                // Loading is hidden again in both onError and onNext, so the indicator clears
                // whichever way the request ends.
                showLoading();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                hideLoading();
            }

            @Override
            public void onNext(HttpResult httpResult) {
                super.onNext(httpResult);
                hideLoading();
                // Any code other than "200" just hides the loading and leaves the screen open for
                // another attempt.
                if("200".equals(httpResult.resultCode)){
                    showTips(getString(R.string.operation_succeeded),QMUITipDialog.Builder.ICON_TYPE_SUCCESS,1000);
                    // The 1500 ms delay outlasts the 1000 ms tip, so the tip is visible before the
                    // activity finishes and logout runs.
                    new Handler(Looper.getMainLooper()).postDelayed(()->{
                        finish();
                        BaseApp.getInstance().logout();
                    },1500);
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_account_cancel;
    }
}
