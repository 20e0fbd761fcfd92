/*
 * Defines the MVP pairing for the main screen: the presenter refreshes the token and fetches app
 * version info, and appVersionSuccess returns the version result to the view.
 */
package com.norvorix.singlelead.app;

import com.norvorix.singlelead.common.BasePresenter;
import com.norvorix.singlelead.common.BaseView;
import com.norvorix.singlelead.model.UpdateInfo;

public interface MainContract {

    interface View extends BaseView<Presenter> {

        void appVersionSuccess(UpdateInfo updateInfo);
    }

    abstract class Presenter extends BasePresenter<View> {

        public Presenter(View baseView) {
            super(baseView);
        }

        abstract void refreshToken(String hour);
        abstract void getAppVersion();

    }
}
