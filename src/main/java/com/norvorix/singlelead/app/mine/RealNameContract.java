/*
 * Ties the real-name screen to its presenter. verify takes a context, name, ID type and number,
 * and on success the view's verifySuccess gets the same three values back.
 */
package com.norvorix.singlelead.app.mine;

import android.content.Context;

import com.norvorix.singlelead.common.BasePresenter;
import com.norvorix.singlelead.common.BaseView;

public interface RealNameContract {

    interface View extends BaseView<Presenter> {
        void verifySuccess(String realName, String idType, String idNumber);
    }

    abstract class Presenter extends BasePresenter<View> {
        public Presenter(View view) {
            super(view);
        }

        abstract void verify(Context context, String realName, String idType, String idNumber);
    }
}
