/*
 * Pairs the login activity, which implements View, with a Presenter subclass that runs the SMS,
 * account and third-party requests and reports back through loginSuccess, codeSuccess,
 * smsCodeWithoutCaptchaCallback or userNotExist. The abstract methods are package-private, so only
 * subclasses in this package can implement them.
 */
package com.norvorix.singlelead.app.account;

import android.app.Activity;

import com.norvorix.singlelead.common.BasePresenter;
import com.norvorix.singlelead.common.BaseView;
import com.norvorix.singlelead.model.UserModel;

public interface LoginContract {

    abstract class Presenter extends BasePresenter<View> {
        public Presenter(View mView) {
            super(mView);
        }

        abstract void smsCodeWithoutCaptcha(String phone, String randomStr);

        abstract void login(boolean isPhoneLogin, String account, String password);

        abstract void smsCode(String phone, String randstr, String ticket);

        abstract void wxOAuth();

        abstract void qqOAuth(Activity activity);

        abstract void otherLogin(String openId, String source);

        abstract void getAccessToken(String code);
    }

    interface View extends BaseView<Presenter> {
        void loginSuccess(UserModel userModel);

        void smsCodeWithoutCaptchaCallback(boolean sent);

        void userNotExist(String openId, String source);

        void codeSuccess();
    }
}
