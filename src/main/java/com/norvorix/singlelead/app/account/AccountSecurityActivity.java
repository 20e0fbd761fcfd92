/*
 * Shows the account-security screen: masked phone number, third-party login switches, logout and
 * account closing. The activity is registered on the EventBus between onCreate and onDestroy
 * because the WeChat flow reaches it only through events. Checking the WeChat switch sends an auth
 * request; the returned code is passed to the presenter, which exchanges it for an openid; the
 * openid event then triggers bind. QQ binding returns through onActivityResult instead. Bind and
 * unbind results arrive in bindSuccess and unbindSuccess, which set each switch to match the
 * server outcome.
 */
package com.norvorix.singlelead.app.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.norvorix.singlelead.BaseApp;
import com.norvorix.singlelead.R;
import com.norvorix.singlelead.common.MvpBaseActivity;
import com.norvorix.singlelead.event.EventAction;
import com.norvorix.singlelead.event.MsgEvent;
import com.norvorix.singlelead.model.BindInfoModel;
import com.norvorix.singlelead.model.UserModel;
import com.norvorix.singlelead.serivce.BleService;
import com.norvorix.singlelead.util.ACache;
import com.norvorix.singlelead.util.AppUtils;
import com.norvorix.singlelead.util.LanguageType;
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;
import com.qmuiteam.qmui.layout.QMUILinearLayout;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountSecurityActivity extends MvpBaseActivity<AccountContract.Presenter> implements AccountContract.View{
    private QMUITopBar topBar;
    private QMUILinearLayout layoutLogOff;
    private QMUILinearLayout layoutLogout;
    private QMUILinearLayout layoutLogin;
    private QMUILinearLayout layoutPhone;
    private SwitchCompat switchQQ;
    private SwitchCompat switchWechat;
    private SwitchCompat switchApple;
    private TextView textPhone;

    @Override
    protected AccountContract.Presenter getPresenter() {
        return new AccountPresenter(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this registration, the WeChat cancel, code and openid events never reach
        // onMsgEvent. It is undone in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void initView() {
        topBar = findView(R.id.topBar);
        topBar.setTitle(getString(R.string.account_security));
        QMUIAlphaImageButton button = topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back);
        button.setOnClickListener(v->finish());

        layoutLogOff = findView(R.id.layoutLogOff);
        layoutLogout = findView(R.id.layoutLogout);
        layoutLogin = findView(R.id.layoutLogin);
        layoutPhone = findView(R.id.layoutPhone);
        textPhone = findView(R.id.textPhone);
        switchQQ = findView(R.id.switchQQ);
        switchWechat = findView(R.id.switchWechat);
        switchApple = findView(R.id.switchApple);
    }

    @Override
    protected void initData() {
        // Precondition: a UserModel is cached under "user_model". The phone field is read from it
        // directly.
        UserModel userModel =(UserModel) ACache.get(this).getAsObject("user_model");
        String phone = userModel.phone;

        if(!TextUtils.isEmpty(phone)){
            // Mask the middle digits, keeping the first three and last four
            String regex = "(\\d{3})\\d*(\\d{4})";
            String replacement = "$1****$2";
            // For 12345678901 the pattern captures 123 and 8901 and gives 123****8901. Strings
            // with fewer than seven digits do not match and are shown unchanged.
            String result = phone.replaceAll(regex, replacement);
            textPhone.setText(result);
        }else{
            textPhone.setText("--");
        }

        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        // The login-binding and phone rows appear only for the Chinese locale, and only then is
        // the binding list requested. Elsewhere the switches are never loaded.
        if(language.equals(LanguageType.CHINESE.getLanguage())){
            layoutLogin.setVisibility(View.VISIBLE);
            layoutPhone.setVisibility(View.VISIBLE);
            mPresenter.bindList(this);
        }else{
            layoutLogin.setVisibility(View.GONE);
            layoutPhone.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initListener() {
        layoutLogout.setOnClickListener(this);
        layoutLogOff.setOnClickListener(this);
        switchWechat.setOnClickListener(view -> {

            // The switch has already toggled when the click runs, so isChecked is the state the
            // user asked for: checked means bind, unchecked means unbind.
            if(switchWechat.isChecked()){
                boolean wechatAvailable = AppUtils.isWechatAvailable(this);
                if(!wechatAvailable){
                    // Reverts the toggle, since no bind request is started.
                    switchWechat.setChecked(false);
                    Toast.makeText(this,R.string.install_wechat_client_first,Toast.LENGTH_SHORT).show();
                    return;
                }

                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "com.norvorix.singlelead";
                // The screen then waits for EVENT_WECHAT_CODE or EVENT_WECHAT_CANCEL in
                // onMsgEvent.
                BaseApp.getInstance().wxApi.sendReq(req);

            }else{
                new QMUIDialog.MessageDialogBuilder(this)
                        .setTitle(getResources().getString(R.string.unbind_account))
                        .setMessage(getString(R.string.unbind_wechat_tips))
                        .addAction(getString(R.string.cancel), (dialog, index) -> {
                            dialog.dismiss();
                            // Cancelling restores the checked state because no unbind request was
                            // sent.
                            switchWechat.setChecked(true);
                        })
                        .addAction(0, getResources().getString(R.string.unbind), QMUIDialogAction.ACTION_PROP_NEGATIVE, (dialog, index) -> {
                            dialog.dismiss();
                            // The switch stays off while the request runs. unbindSuccess turns it
                            // back on if the server refuses.
                            mPresenter.unbind(AccountSecurityActivity.this,"wechat");
                        })
                        .create()
                        .show();
            }
        });

        switchQQ.setOnClickListener(view -> {
            if(switchQQ.isChecked()){
                boolean qqAvailable = AppUtils.isQQClientAvailable(this);
                if(!qqAvailable){
                    switchQQ.setChecked(false);
                    Toast.makeText(this,R.string.install_qq_client_first,Toast.LENGTH_SHORT).show();
                    return;
                }

                // The login result comes back through onActivityResult, which reads the openid and
                // calls bind.
                BaseApp.getInstance().mTencent.login(this,"all",null);
            }else{

                new QMUIDialog.MessageDialogBuilder(this)
                        .setTitle(getResources().getString(R.string.unbind_account))
                        .setMessage(getString(R.string.unbind_qq_tips))
                        .addAction(getString(R.string.cancel), (dialog, index) -> {
                            dialog.dismiss();
                            switchQQ.setChecked(true);
                        })
                        .addAction(0, getResources().getString(R.string.unbind), QMUIDialogAction.ACTION_PROP_NEGATIVE, (dialog, index) -> {
                            dialog.dismiss();
                            mPresenter.unbind(AccountSecurityActivity.this,"qq");
                        })
                        .create()
                        .show();
            }
        });
    }

    @Override
    public void bindListData(BindInfoModel data) {
        // Only a value of exactly 1 counts as bound; 0 or any other number leaves the switch off.
        switchWechat.setChecked(data.wechatBind==1);
        switchQQ.setChecked(data.qqBind==1);
        switchApple.setChecked(data.appleBind==1);
    }

    @Override
    public void bindSuccess(String type, boolean bindSuccess) {
        // A failed bind shows no message; the switch is simply set back to off.
        if(bindSuccess){
            showSuccess();
        }

        // Only "wechat" and "qq" map to switches. Any other type can only trigger the success tip.
        if("wechat".equals(type)){
            switchWechat.setChecked(bindSuccess);
        }

        if("qq".equals(type)){
            switchQQ.setChecked(bindSuccess);
        }
    }

    @Override
    public void unbindSuccess(String type, boolean unbindSuccess) {
        if(unbindSuccess){
            showSuccess();
        }

        if("wechat".equals(type)){
            // Inverted because a successful unbind means the account is no longer bound. Success
            // turns the switch off, failure puts it back on.
            switchWechat.setChecked(!unbindSuccess);
        }

        if("qq".equals(type)){
            switchQQ.setChecked(!unbindSuccess);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the QQ login request
        if(requestCode==11101){
            // Null data means the QQ login returned no result, so the switch is turned back off.
            if(data!=null){
                String response = data.getStringExtra("key_response");
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response);
                    String openId = jsonObject.optString("openid");
                    mPresenter.bind(this,"qq",openId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                switchQQ.setChecked(false);
            }
        }
    }

    /**
     * BACKGROUND mode can deliver events off the main thread. Switch changes and bind calls are
     * therefore posted through runOnUiThread. getAccessToken is called directly because it only
     * enqueues an OkHttp request.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMsgEvent(MsgEvent event){
        if(EventAction.EVENT_WECHAT_CANCEL ==event.getAction()){
            runOnUiThread(()->switchWechat.setChecked(false));
        }

        if(EventAction.EVENT_WECHAT_CODE ==event.getAction()){
            String code = (String) event.getT();
            System.out.println("received code is "+code);
            mPresenter.getAccessToken(code);
        }

        if(EventAction.EVENT_WECHAT_OPENID==event.getAction()){
            String openId = (String) event.getT();
            System.out.println("received openId is "+openId);
            // The openid comes from the EVENT_WECHAT_OPENID post in the presenter's
            // getAccessToken. bind runs on the UI thread because its callbacks update the view.
            runOnUiThread(()-> mPresenter.bind(AccountSecurityActivity.this,"wechat",openId));
        }
    }

    @Override
    public void onClick(View v) {
        // After confirmation, accountCancel picks the closing screen based on whether a phone
        // number is cached.
        if(v.getId()==R.id.layoutLogOff){
            new QMUIDialog.MessageDialogBuilder(this)
                    .setTitle(getResources().getString(R.string.cancellation_account))
                    .setMessage(getString(R.string.cancellation_account_tips))
                    .addAction(getResources().getString(R.string.cancel), (dialog, index) -> dialog.dismiss())
                    .addAction(0, getResources().getString(R.string.logoff), QMUIDialogAction.ACTION_PROP_NEGATIVE, (dialog, index) -> {
                        dialog.dismiss();
                        accountCancel();
                    })
                    .show();
        }

        if(v.getId()==R.id.layoutLogout){
            new QMUIDialog.MessageDialogBuilder(this)
                    .setTitle(getResources().getString(R.string.logout))
                    .setMessage(getResources().getString(R.string.sure_to_logout))
                    .addAction(getResources().getString(R.string.cancel), (dialog, index) -> dialog.dismiss())
                    .addAction(getResources().getString(R.string.sure), (dialog, index) -> {
                        dialog.dismiss();
                        // The logout request is fired and not awaited. Local data is cleared, all
                        // activities are closed, the BLE service is stopped and the login screen
                        // is started at once, whatever the server answers.
                        mPresenter.logout(this);

                        BaseApp.getInstance().clearCacheData();
                        BaseApp.getInstance().finishAllActivity();
                        Intent intent = new Intent(this, BleService.class);
                        stopService(intent);
                        intent= new Intent(this, LoginActivity.class);
                        // NEW_TASK with CLEAR_TOP starts the login screen as a fresh entry after
                        // finishAllActivity has closed the others.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    })
                    .show();
        }
    }

    /**
     * An account with a phone number goes to BindActivity in cancel mode. One without a phone goes
     * to AccountCancelActivity, which confirms with the cached email and a password.
     */
    private void accountCancel(){
        UserModel userModel =(UserModel) ACache.get(this).getAsObject("user_model");
        String phone = userModel.phone;
        if(!TextUtils.isEmpty(phone)){
            Intent intent = new Intent(this, BindActivity.class);
            intent.putExtra("type",BindActivity.ACTION_CANCEL);
            startActivity(intent);
        }else{
            Intent intent = new Intent(this, AccountCancelActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_account_security;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate, so the bus holds no reference to the destroyed
        // activity.
        EventBus.getDefault().unregister(this);
    }
}
