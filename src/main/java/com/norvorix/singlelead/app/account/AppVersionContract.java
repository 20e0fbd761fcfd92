/*
 * Pairs the update view and presenter. The presenter downloads an APK from a URL into a given file
 * and reports back through progress, error and finish callbacks; finish carries the saved file's
 * path.
 */
package com.norvorix.singlelead.app.account;

import com.norvorix.singlelead.common.BasePresenter;
import com.norvorix.singlelead.common.BaseView;

import java.io.File;

public interface AppVersionContract {
    interface View extends BaseView<Presenter> {
        void downloadProgress(int progress);
        void downloadError();
        void downloadFinish(String path);
    }

    abstract class Presenter extends BasePresenter<View> {

        public Presenter(View rootView) {
            super(rootView);
        }

        abstract void downloadApk(String url, File file);
    }
}
