/*
 * Screen that either binds a phone number to a login identified by openId and source, or cancels
 * the account; the integer "type" intent extra chooses which. The user enters a phone number and
 * presses the code button, which opens WebCodeActivity; its returned extras go to
 * BindPresenter.smsCode, and a success starts a 60-second countdown on that button. The main
 * button validates phone and code, then calls bind or cancel on the presenter, which answers
 * through bindSuccess or cancelSuccess. Bind success caches the user and routes to
 * BaseInfoActivity or MainActivity, while cancel success finishes and logs out after a delay.
 */
package com.norvorix.singlelead.app.account;

import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import com.norvorix.singlelead.BaseApp;
import com.norvorix.singlelead.R;
import com.norvorix.singlelead.app.MainActivity;
import com.norvorix.singlelead.common.MvpBaseActivity;
import com.norvorix.singlelead.model.UserModel;
import com.norvorix.singlelead.util.ACache;
import com.norvorix.singlelead.util.RegexUtil;
import com.norvorix.singlelead.util.ToastUtil;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton;

import java.util.Objects;

public class BindActivity extends MvpBaseActivity<BindContract.Presenter> implements BindContract.View {

    /**
     * Request code that onActivityResult matches to recognise the result coming back from
     * WebCodeActivity.
     */
    public static final int CODE_IMAGE_REQUEST = 0x01;

    /**
     * Values of the "type" extra: 0 selects the bind flow, 1 the account-cancel flow.
     */
    public static final int ACTION_BIND = 0;
    public static final int ACTION_CANCEL = 1;

    protected QMUITopBar topBar;
    private QMUIRoundButton btnCode;
    private QMUIRoundButton btnBind;
    private AppCompatEditText edTextPhone;
    private AppCompatEditText edTextCode;

    private UserModel userModel;
    private int pageType = ACTION_BIND;
    private String openId;
    private String source;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bind;
    }

    @Override
    protected BindContract.Presenter getPresenter() {
        return new BindPresenter(this);
    }

    @Override
    protected void initView() {
        topBar = findView(R.id.topBar);
        btnBind = findView(R.id.btnBind);
        edTextPhone = findView(R.id.edTextPhone);
        edTextCode = findView(R.id.edTextCode);
        btnCode = findView(R.id.btnCode);
    }

    @Override
    protected void initData() {
        // A missing "type" extra falls back to ACTION_BIND; any value other than 0 or 1 sets no
        // title and makes checkData call neither presenter method.
        pageType = getIntent().getIntExtra("type", ACTION_BIND);
        if (pageType == ACTION_BIND) {
            openId = getIntent().getStringExtra("openId");
            source = getIntent().getStringExtra("source");

            topBar.setTitle(getString(R.string.bind_phone));
            btnBind.setText(R.string.bind);
        }
        if (pageType == ACTION_CANCEL) {
            topBar.setTitle(getString(R.string.account_cancellation));
            btnBind.setText(R.string.cancellation);

            // 账号取消
            userModel = (UserModel) ACache.get(this).getAsObject("user_model");
            // In cancel mode the phone comes from the cached user and the field is greyed and
            // disabled, so checkData validates and sends the stored number rather than a typed
            // one.
            edTextPhone.setText(userModel.phone);
            edTextPhone.setTextColor(getResources().getColor(R.color.colorGray));
            edTextPhone.setEnabled(false);
        }

        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back).setOnClickListener(v -> finish());
        topBar.setBackgroundColor(getResources().getColor(R.color.pageBackground));
    }

    @Override
    protected void initListener() {
        btnCode.setOnClickListener(this);
        btnBind.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnCode) {
            // The number is only validated here, not passed along; onActivityResult reads the
            // field again when the result arrives.
            if (!RegexUtil.isMobile(Objects.requireNonNull(edTextPhone.getText()).toString().trim())) {
                ToastUtil.showWarn(this, getString(R.string.incorrect_mobile_phone));
                return;
            }
            startActivityForResult(new Intent(this, WebCodeActivity.class), CODE_IMAGE_REQUEST);
        }
        if (v.getId() == R.id.btnBind) {
            checkData();
        }
    }

    @Override
    public void codeSuccess() {
        // The presenter calls this after a successful SMS request; the button stays disabled until
        // timerCode.onFinish re-enables it.
        btnCode.setEnabled(false);
        btnCode.setBackgroundColor(getResources().getColor(R.color.colorGray));
        timerCode.start();
    }

    @Override
    public void bindSuccess(UserModel userModel) {
        // user_login is set to "1" only here, after the presenter has already cached the tokens,
        // user_id and user_model.
        ACache.get(this).put("user_model", userModel);
        ACache.get(this).put("user_login", "1");

        checkNullValue(userModel);
    }

    @Override
    public void cancelSuccess() {
        // The 1500 ms delay follows the presenter's showSuccess call, then this screen closes
        // before BaseApp logs out.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            finish();
            BaseApp.getInstance().logout();
        }, 1500);
    }

    /**
     * 基础信息校验
     */
    private void checkNullValue(UserModel userModel) {
        Intent intent = new Intent();
        // 登录页仍在任务栈中（userNotExist 未关闭它），一并清掉
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // An empty or null birthday sends the user to BaseInfoActivity with the "home" extra,
        // otherwise straight to MainActivity.
        if (TextUtils.isEmpty(userModel.birthday)) {
            intent.putExtra("home", "home");
            intent.setClass(this, BaseInfoActivity.class);
        } else {
            intent.setClass(this, MainActivity.class);
        }
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results from WebCodeActivity are ignored, so no SMS is requested.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == CODE_IMAGE_REQUEST && null != data) {
            String randStr = data.getStringExtra("randstr");
            String ticket = data.getStringExtra("ticket");
            String phone = edTextPhone.getText().toString().trim();
            // An empty or absent ticket extra stops the request, while randstr is forwarded as it
            // is, even when null.
            if (TextUtils.isEmpty(ticket)) {
                return;
            }
            mPresenter.smsCode(phone, randStr, ticket);
        }
    }

    private void checkData() {
        String phone = Objects.requireNonNull(edTextPhone.getText()).toString().trim();
        if (!RegexUtil.isMobile(phone)) {
            ToastUtil.showWarn(this, getString(R.string.incorrect_mobile_phone));
            return;
        }
        String code = Objects.requireNonNull(edTextCode.getText()).toString().trim();
        if (TextUtils.isEmpty(code)) {
            ToastUtil.showWarn(this, getString(R.string.input_verification_code));
            return;
        }
        // Both checks test pageType separately, so type 0 calls only bind and type 1 calls only
        // cancel.
        if (pageType == ACTION_BIND) {
            mPresenter.bind(openId, source, phone, code);
        }
        if (pageType == ACTION_CANCEL) {
            mPresenter.cancel(this, phone, code);
        }
    }

    /**
     * Counts down 60000 ms in 1000 ms steps, and onTick shows whole seconds: for example, 45300 ms
     * left formats as 45 through R.string.code_later.
     */
    protected CountDownTimer timerCode = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            btnCode.setText(String.format(getString(R.string.code_later), millisUntilFinished / 1000));
        }

        @Override
        public void onFinish() {
            btnCode.setEnabled(true);
            btnCode.setBackgroundColor(getResources().getColor(R.color.blue));
            btnCode.setText(getResources().getString(R.string.verification_code));
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops pending ticks so they cannot update btnCode after the activity is
        // destroyed.
        if (null != timerCode) {
            timerCode.cancel();
            timerCode = null;
        }
    }
}
