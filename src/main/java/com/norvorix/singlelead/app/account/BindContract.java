package com.norvorix.singlelead.app.account;

import android.content.Context;

import com.norvorix.singlelead.common.BasePresenter;
import com.norvorix.singlelead.common.BaseView;
import com.norvorix.singlelead.model.UserModel;

/**
 * Connects the bind/cancel screen with its presenter. The presenter sends the SMS, bind and cancel
 * requests, and the view gets one success callback per request.
 */
public interface BindContract {


    interface View extends BaseView<Presenter> {
        void codeSuccess();

        void bindSuccess(UserModel userModel);

        void cancelSuccess();
    }

    /**
     * Each request method reports success to the view only. Failures produce no view callback.
     */
    abstract class Presenter extends BasePresenter<View> {

        public Presenter(View rootView) {
            super(rootView);
        }

        /**
         * 获取短信验证码
         *
         * @param phone
         * @param randstr
         * @param ticket
         */
        abstract void smsCode(String phone, String randstr, String ticket);

        /**
         * 绑定手机号
         *
         * @param openId
         * @param source
         * @param phone
         * @param code
         */
        abstract void bind(String openId, String source, String phone, String code);

        /**
         * 注销账号
         *
         * @param context
         * @param phone
         * @param code
         */
        abstract void cancel(Context context, String phone, String code);
    }
}
