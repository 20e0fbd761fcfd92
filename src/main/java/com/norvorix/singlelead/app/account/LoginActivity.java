/*
 * Drives the login screen. It collects either a phone number plus SMS code or an account name plus
 * password, checks them locally, and sends the requests to the LoginContract presenter, which
 * answers through the View callbacks further down. On start it restores the last phone number from
 * ACache and shows an agreement bottom sheet whose checkbox is copied to the screen's own
 * checkbox. For a non-Chinese device locale it switches to account login and hides the third-party
 * options. Third-party login starts from a click, continues through onActivityResult or EventBus
 * events, and ends in otherLogin. A successful login caches the user, opens BaseInfoActivity or
 * MainActivity, and closes this screen.
 */
package com.norvorix.singlelead.app.account;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.norvorix.singlelead.AppConfig;
import com.norvorix.singlelead.BaseApp;
import com.norvorix.singlelead.R;
import com.norvorix.singlelead.app.MainActivity;
import com.norvorix.singlelead.app.mall.WebViewActivity;
import com.norvorix.singlelead.common.MvpBaseActivity;
import com.norvorix.singlelead.event.EventAction;
import com.norvorix.singlelead.event.MsgEvent;
import com.norvorix.singlelead.listener.MyTextWatcher;
import com.norvorix.singlelead.model.UserModel;
import com.norvorix.singlelead.util.ACache;
import com.norvorix.singlelead.util.AESUtil;
import com.norvorix.singlelead.util.LanguageType;
import com.norvorix.singlelead.util.MD5Util;
import com.norvorix.singlelead.util.RegexUtil;
import com.norvorix.singlelead.util.ToastUtil;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet;
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton;

import java.util.Locale;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends MvpBaseActivity<LoginContract.Presenter> implements LoginContract.View {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. Code 1 opens
     * the graphic-captcha screen when a captcha-free SMS request is refused. Code 2 opens
     * registration, and its result fills the account name field.
     */
    public static final int CODE_IMAGE_REQUEST = 1;
    public static final int CODE_REGISTER_EMAIL = 2;

    private QMUIRoundButton btnLogin;
    private ImageView imageWeChat;
    private ImageView imageQQ;
    private ImageView imageEmail;
    private ImageView imagePwdLogin;
    private ImageView icon;
    private TextView textAgreement, textPolicy, textRegister, textHealthLife;

    private LinearLayout otherLayout;

    private AppCompatEditText edTextPhone;
    private AppCompatEditText edTextName, edTextPwd, edTextCode;
    private QMUIRoundButton btnCode;
    /**
     * True shows layoutPhone and sends phone plus code. False shows layoutAccount and sends name
     * plus encrypted password. Flipped in initData and by imagePwdLogin, and read by the text
     * watchers to decide which fields colour btnLogin.
     */
    private boolean isPhoneLogin = true; // 手机号登录、账号登录
    private boolean seePwd = false;
    /**
     * Set by the first WeChat or QQ click or by the first successful login, so BaseApp.init runs
     * at most once per activity instance.
     */
    private boolean isInit = false;// 微信，qq、第三方sdk是否初始化
    private LinearLayout layoutAccount, layoutPhone;
    private CheckBox checkbox;// 同意协议

    /**
     * Built lazily in showBottomDialog, then dismissed and set to null in onDestroy.
     */
    private QMUIBottomSheet bottomSheet;
    /**
     * 加载倒计时
     */
    protected CountDownTimer timerCode = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Shows whole seconds left, truncated. For example, 42,300 ms remaining is written
            // into the code_later string as 42.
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Receives the MsgEvent posts handled in onMsgEvent. It is matched by the unregister call
        // in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected LoginContract.Presenter getPresenter() {
        // Creates mPresenter and passes this activity as the View that the presenter reports back
        // to.
        return new LoginPresenter(this);
    }

    @Override
    protected int getLayoutId() {
        //透明状态栏
        QMUIStatusBarHelper.translucent(this);
        //状态栏改黑色字体
        QMUIStatusBarHelper.setStatusBarLightMode(this);
        // The status bar is set up here as a side effect of supplying the layout id.
        return R.layout.actvity_login;
    }

    @Override
    protected void initView() {
        // initData and initListener dereference these fields, so this binding has to have run
        // before them.
        btnLogin = findView(R.id.btnLogin);
        imageWeChat = findView(R.id.imageWeChat);
        imageQQ = findView(R.id.imageQQ);
        imageEmail = findView(R.id.imageEmail);
        imagePwdLogin = findView(R.id.imagePwdLogin);

        layoutPhone = findView(R.id.layoutPhone);
        otherLayout = findView(R.id.otherLayout);

        layoutAccount = findView(R.id.layoutAccount);
        // text view
        textAgreement = findView(R.id.textAgreement);
        textPolicy = findView(R.id.textPolicy);
        textRegister = findView(R.id.textRegister);
        textHealthLife = findView(R.id.textHealthLife);
        // edit text
        edTextName = findView(R.id.edTextName);
        edTextPhone = findView(R.id.edTextPhone);
        edTextCode = findView(R.id.edTextCode);
        edTextPwd = findView(R.id.edTextPwd);

        btnCode = findView(R.id.btnCode);
        checkbox = findView(R.id.checkbox);
        icon = findView(R.id.icon);
    }

    @Override
    protected void initData() {
        // Prefills the phone number that loginSuccess stored last time. A stored number makes
        // btnCode blue; otherwise it starts light blue.
        String phone = ACache.get(this).getAsString("user_phone");
        if (!TextUtils.isEmpty(phone)) {
            edTextPhone.setText(phone);
            edTextPhone.setSelection(phone.length());
            btnCode.setBackgroundColor(getResources().getColor(R.color.blue));
        } else {
            btnCode.setBackgroundColor(getResources().getColor(R.color.blueLight));
        }
        textAgreement.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        textPolicy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        // The agreement sheet appears every time this screen is created, and touching outside it
        // does not close it.
        showBottomDialog();

        // For any device language other than Chinese, isPhoneLogin flips from true to false. The
        // account layout then shows, and the WeChat, QQ, other-login row and mode toggle are all
        // hidden, so these users have no way back to phone login.
        if (!Locale.getDefault().getLanguage().equals(LanguageType.CHINESE.getLanguage())) {
            isPhoneLogin = !isPhoneLogin;
            layoutPhone.setVisibility(isPhoneLogin ? View.VISIBLE : View.GONE);
            layoutAccount.setVisibility(isPhoneLogin ? View.GONE : View.VISIBLE);
            imageWeChat.setVisibility(View.GONE);
            imageQQ.setVisibility(View.GONE);
            otherLayout.setVisibility(View.GONE);
            imagePwdLogin.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initListener() {
        btnLogin.setOnClickListener(this);
        imageWeChat.setOnClickListener(this);
        imageQQ.setOnClickListener(this);
        imageEmail.setOnClickListener(this);
        imagePwdLogin.setOnClickListener(this);
        textAgreement.setOnClickListener(this);
        textPolicy.setOnClickListener(this);
        btnCode.setOnClickListener(this);
        textRegister.setOnClickListener(this);
        icon.setOnClickListener(this);

        // btnCode is enabled only at exactly 11 characters. Typing the 11th digit enables it, and
        // a 12th disables it again.
        edTextPhone.addTextChangedListener(new MyTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                btnCode.setEnabled(s.length() == 11);
                btnCode.setBackgroundColor(getResources().getColor(s.length() == 11 ? R.color.blue : R.color.blueLight));
            }
        });

        // Phone mode only. btnLogin turns blue once a code is entered and the phone field holds 11
        // characters. These watchers change only the colour, never the enabled state, and login()
        // re-checks every input.
        edTextCode.addTextChangedListener(new MyTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!isPhoneLogin) return;
                if (s.length() > 0 && edTextPhone.getText().length() == 11) {
                    btnLogin.setBackgroundColor(getResources().getColor(R.color.blue));
                } else {
                    btnLogin.setBackgroundColor(getResources().getColor(R.color.blueLight));
                }
            }
        });

        // Account mode only. Blue needs a non-empty name and a password of 6 or more characters.
        edTextName.addTextChangedListener(new MyTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (isPhoneLogin) return;
                if (s.length() > 0 && edTextPwd.getText().length() >= 6) {
                    btnLogin.setBackgroundColor(getResources().getColor(R.color.blue));
                } else {
                    btnLogin.setBackgroundColor(getResources().getColor(R.color.blueLight));
                }
            }
        });
        // Account mode only. Here any non-empty password together with a non-empty name turns the
        // button blue.
        edTextPwd.addTextChangedListener(new MyTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (isPhoneLogin) return;
                if (s.length() > 0 && edTextName.getText().length() > 0) {
                    btnLogin.setBackgroundColor(getResources().getColor(R.color.blue));
                } else {
                    btnLogin.setBackgroundColor(getResources().getColor(R.color.blueLight));
                }
            }
        });
    }

    /**
     * View 点击事件
     */
    @Override
    public void onClick(View v) {
        // Dispatches by view id for every listener registered in initListener and
        // showBottomDialog.
        switch (v.getId()) {
            case R.id.btnLogin:
                login();
                break;
            case R.id.imageWeChat:
                // Third-party login requires the agreement checkbox. The deferred SDK init then
                // runs once before wxOAuth. The code and openId events are handled in onMsgEvent.
                if (!checkbox.isChecked()) {
                    ToastUtil.showWarn(this, getString(R.string.please_agree_agreement_policy));
                    return;
                }
                if (!isInit) {
                    isInit = true;
                    BaseApp.getInstance().init();
                }
                mPresenter.wxOAuth();
                break;
            case R.id.imageQQ:
                if (!checkbox.isChecked()) {
                    ToastUtil.showWarn(this, getString(R.string.please_agree_agreement_policy));
                    return;
                }
                if (!isInit) {
                    isInit = true;
                    BaseApp.getInstance().init();
                }
                mPresenter.qqOAuth(this);
                break;
            case R.id.imagePwdLogin:
                // Switches between phone and account login, and the toggle's icon changes to
                // represent the other mode.
                isPhoneLogin = !isPhoneLogin;
                layoutPhone.setVisibility(isPhoneLogin ? View.VISIBLE : View.GONE);
                layoutAccount.setVisibility(isPhoneLogin ? View.GONE : View.VISIBLE);
                imagePwdLogin.setImageResource(isPhoneLogin ? R.mipmap.icon_password : R.drawable.ic_baseline_phone);
                break;
            case R.id.textAgreement:
                // zh、en
                String language = "0".equals(ACache.get(this).getAsString("language_index")) ? "zh" : "1".equals(ACache.get(this).getAsString("language_index")) ? LanguageType.ENGLISH.getLanguage() : Locale.getDefault().getLanguage();
                String url = language.equals("zh") ? "https://mallresource.shop.example/personageOne/#/digitalPeopleTwo" : "https://testenv.vendor.example/user-protocol/#/fileView?url=https://cdn.vendor.example/files/pdf/user_agreement_en.pdf";
                goWebView(url, getString(R.string.user_agreement));
                break;
            case R.id.textPolicy:
                // zh、en
                language = "0".equals(ACache.get(this).getAsString("language_index")) ? "zh" : "1".equals(ACache.get(this).getAsString("language_index")) ? LanguageType.ENGLISH.getLanguage() : Locale.getDefault().getLanguage();
                url = language.equals("zh") ? "https://testenv.vendor.example/user-protocol/#/fileView?url=https://cdn.vendor.example/files/pdf/ai_patch_privacy_policy_cn.pdf" : "https://testenv.vendor.example/user-protocol/#/fileView?url=https://cdn.vendor.example/files/pdf/privacy_policy_en.pdf";
                goWebView(url, getString(R.string.privacy_policy));
                break;
            case R.id.btnCode:
                // The trimmed phone must pass RegexUtil before a captcha-free code request is sent
                // together with a random 6-character string. The outcome arrives in
                // smsCodeWithoutCaptchaCallback.
                String phone = Objects.requireNonNull(edTextPhone.getText()).toString().trim();
                if (!RegexUtil.isMobile(phone)) {
                    ToastUtil.showWarn(this, getString(R.string.incorrect_mobile_phone));
                    return;
                } else {
                    mPresenter.smsCodeWithoutCaptcha(phone, MD5Util.getRandomString(6));
                }
                break;
            case R.id.textRegister:
                Intent intent = new Intent(this, RegisterActivity.class);
                // The account extra in this result is copied into edTextName in onActivityResult.
                startActivityForResult(intent, CODE_REGISTER_EMAIL);
                break;
            case R.id.icon:
                // HideReturnsTransformationMethod shows the password as typed, and
                // PasswordTransformationMethod masks it again.
                seePwd = !seePwd;
                if (seePwd) {
                    icon.setImageResource(R.drawable.ic_baseline_show);
                    edTextPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    icon.setImageResource(R.drawable.ic_baseline_hide);
                    edTextPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled, and each branch also needs non-null data.
        if (resultCode != RESULT_OK) return;
        if (requestCode == CODE_IMAGE_REQUEST && data != null) {
            // Captcha result. randstr and ticket go to smsCode with the current phone number; if
            // the ticket is empty, nothing is sent.
            String randstr = data.getStringExtra("randstr");
            String ticket = data.getStringExtra("ticket");
            String phone = edTextPhone.getText().toString().trim();
            if (TextUtils.isEmpty(ticket)) {
                return;
            }
            mPresenter.smsCode(phone, randstr, ticket);
        }
        // qq 登录请求码
        if (requestCode == 11101 && data != null) {
            // Reads key_response as JSON and logs in with its openid under source "qq". optString
            // turns a missing openid into an empty string, and a parse failure only prints the
            // stack trace.
            String response = data.getStringExtra("key_response");
            try {
                JSONObject jsonObject = new JSONObject(response);
                String openId = jsonObject.optString("openid");
                mPresenter.otherLogin(openId, "qq");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (BaseApp.isDebug) Log.i(TAG, response);
        }

        if (requestCode == CODE_REGISTER_EMAIL && data != null) {
            String account = data.getStringExtra("account");
            // Prefills the account field with the account returned from RegisterActivity.
            edTextName.setText(account);
        }
    }

    /**
     * Runs on an EventBus background thread. The WeChat code goes straight to getAccessToken on
     * that thread, while the openId login is posted to the UI thread with runOnUiThread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMsgEvent(MsgEvent msgEvent) {
        // 微信授权 code
        if (EventAction.EVENT_WECHAT_CODE == msgEvent.getAction()) {
            String code = (String) msgEvent.getT();
            System.out.println("received code is " + code);
            mPresenter.getAccessToken(code);
        }
        // 微信 openId
        if (EventAction.EVENT_WECHAT_OPENID == msgEvent.getAction()) {
            String openId = (String) msgEvent.getT();
            System.out.println("received openId is " + openId);
            runOnUiThread(() -> mPresenter.otherLogin(openId, "wechat"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the sheet so its window doesn't outlive the activity, stops the countdown, and
        // unregisters to match the register call in onCreate.
        if (null != bottomSheet) {
            bottomSheet.dismiss();
        }
        bottomSheet = null;
        timerCode.cancel();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 登录成功
     */
    @Override
    public void loginSuccess(UserModel userModel) {
        // The third-party SDK init also runs here if no WeChat or QQ click has triggered it yet.
        // The cached phone, or an empty string when it is null, prefills the field on the next
        // visit through initData.
        if (!isInit) {
            isInit = true;
            BaseApp.getInstance().init();
        }
        ACache.get(this).put("user_model", userModel);
        ACache.get(this).put("user_phone", (null == userModel.phone) ? "" : userModel.phone);
        checkNullValue(userModel);
    }

    /**
     * Routes on isCreate. A value of 0 opens BaseInfoActivity with a home extra; any other value
     * sets user_login to "1" and opens MainActivity. In both cases this screen finishes, so Back
     * does not return to login.
     */
    private void checkNullValue(UserModel userModel) {
        Intent intent = new Intent();
        if (userModel.isCreate == 0) {
            intent.putExtra("home", "home");
            intent.setClass(this, BaseInfoActivity.class);
        } else {
            ACache.get(this).put("user_login", "1");
            intent.setClass(this, MainActivity.class);
        }
        startActivity(intent);
        finish();
    }

    @Override
    public void codeSuccess() {
        btnCode.setEnabled(false);
        btnCode.setBackgroundColor(getResources().getColor(R.color.gray));
        timerCode.start();
    }

    /**
     * 获取验证码回调，失败时跳转图形验证
     *
     * @param sent boolean
     */
    @Override
    public void smsCodeWithoutCaptchaCallback(boolean sent) {
        // A refused captcha-free request opens WebCodeActivity. Its randstr and ticket result is
        // sent through smsCode in onActivityResult.
        if (sent) {
            btnCode.setEnabled(false);
            btnCode.setBackgroundColor(getResources().getColor(R.color.gray));
            timerCode.start();
        } else {
            Intent intent = new Intent(this, WebCodeActivity.class);
            startActivityForResult(intent, CODE_IMAGE_REQUEST);
        }
    }

    /**
     * 用户不存在
     *
     * @param openId open id
     * @param source 微信、qq
     */
    @Override
    public void userNotExist(String openId, String source) {
        // BindActivity receives the openId, the source and the ACTION_BIND type. This screen stays
        // open underneath.
        Intent intent = new Intent(this, BindActivity.class);
        intent.putExtra("openId", openId);
        intent.putExtra("source", source);
        intent.putExtra("type", BindActivity.ACTION_BIND);
        startActivity(intent);
    }

    /**
     * 手机号、账号登录
     */
    private void login() {
        // Phone mode checks the agreement, then the phone format, then a non-empty code, and
        // passes the code as the password argument. Account mode checks name, password, then
        // agreement, so the first warning shown differs by mode.
        if (isPhoneLogin) {
            String phone = Objects.requireNonNull(edTextPhone.getText()).toString().trim();
            if (!checkbox.isChecked()) {
                ToastUtil.showWarn(this, getString(R.string.please_agree_agreement_policy));
                return;
            } else if (!RegexUtil.isMobile(phone)) {
                ToastUtil.showWarn(this, getString(R.string.incorrect_mobile_phone));
                return;
            }
            String code = Objects.requireNonNull(edTextCode.getText()).toString().trim();
            if (TextUtils.isEmpty(code)) {
                ToastUtil.showWarn(this, getString(R.string.input_verification_code));
                return;
            }
            mPresenter.login(isPhoneLogin, phone, code);
        } else {
            String userName = Objects.requireNonNull(edTextName.getText()).toString().trim();
            if (TextUtils.isEmpty(userName)) {
                ToastUtil.showWarn(this, getString(R.string.username_can_not_empty));
                return;
            }
            String password = Objects.requireNonNull(edTextPwd.getText()).toString().trim();
            if (TextUtils.isEmpty(password)) {
                ToastUtil.showWarn(this, getString(R.string.password_can_not_empty));
                return;
            }
            if (!checkbox.isChecked()) {
                ToastUtil.showWarn(this, getString(R.string.please_agree_agreement_policy));
                return;
            }
            try {
                // The password is AES-encrypted with AppConfig.AES_KEY before it is passed on. If
                // encryption throws, the stack trace is printed and no login request is made.
                mPresenter.login(isPhoneLogin, userName, AESUtil.Encrypt(password, AppConfig.AES_KEY));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 弹出底部 dialog 隐私权限协议
     */
    private void showBottomDialog() {
        // Built once and reused, but each call finds the views again and re-attaches their
        // listeners. btnAgree stays disabled until the sheet's checkbox is ticked.
        if (null == bottomSheet) {
            bottomSheet = new QMUIBottomSheet(this);
            bottomSheet.addContentView(R.layout.layout_agreement_view);
            bottomSheet.setCanceledOnTouchOutside(false);
        }
        bottomSheet.show();
        CheckBox checkbox = bottomSheet.getRootView().findViewById(R.id.checkbox);
        QMUIRoundButton btnExit = bottomSheet.getRootView().findViewById(R.id.btnExit);
        QMUIRoundButton btnAgree = bottomSheet.getRootView().findViewById(R.id.btnAgree);
        TextView content = bottomSheet.getRootView().findViewById(R.id.content);
        content.setText(getResources().getString(R.string.declaration_and_clause_content));
        btnAgree.setEnabled(false);
        TextView textAgreement = bottomSheet.getRootView().findViewById(R.id.textAgreement);
        TextView textPolicy = bottomSheet.getRootView().findViewById(R.id.textPolicy);

        // Copying the tick to the screen's checkbox means agreeing here satisfies the agreement
        // checks in login() and in the third-party clicks.
        checkbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            btnAgree.setEnabled(isChecked);
            btnAgree.setBackgroundColor(getResources().getColor(isChecked ? R.color.blue : R.color.colorE));
            btnAgree.setTextColor(getResources().getColor(isChecked ? R.color.white : R.color.colorGray));
            LoginActivity.this.checkbox.setChecked(isChecked);
        });
        // Same ids as the screen's own links, so onClick picks the document by language
        textAgreement.setOnClickListener(this);
        textPolicy.setOnClickListener(this);
        // Exit closes both the sheet and the login screen, while Agree closes only the sheet.
        btnExit.setOnClickListener(v -> {
            bottomSheet.dismiss();
            finish();
        });
        btnAgree.setOnClickListener(v -> bottomSheet.dismiss());
    }

    // go web view
    private void goWebView(String url, String title) {
        // WebViewActivity receives the url and title as extras.
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        startActivity(intent);
    }
}
