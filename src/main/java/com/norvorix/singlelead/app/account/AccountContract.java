/*
 * Pairs the account-security view and presenter. The presenter loads and changes third-party login
 * bindings, logs out and exchanges a WeChat code for an openid. The view gets results through
 * three callbacks, and the type string given to bind or unbind comes back unchanged in bindSuccess
 * or unbindSuccess.
 */
package com.norvorix.singlelead.app.account;

import android.content.Context;

import com.norvorix.singlelead.common.BasePresenter;
import com.norvorix.singlelead.common.BaseView;
import com.norvorix.singlelead.model.BindInfoModel;

public interface AccountContract {

    interface View extends BaseView<Presenter> {
        void bindListData(BindInfoModel data);
        void bindSuccess(String type,boolean bindSuccess);
        void unbindSuccess(String type,boolean unbindSuccess);
    }

    abstract class Presenter extends BasePresenter<View> {

        public Presenter(View rootView) {
            super(rootView);
        }

        abstract void bindList(Context context);
        abstract void bind(Context context, String type, String openId);
        abstract void unbind(Context context, String type);
        abstract void logout(Context context);
        abstract void getAccessToken(String code);
    }
}
