/*
 * Contract between the firmware-upgrade screen and its presenter. Presenter declares the update
 * check, package download and firmware update steps. View declares the callbacks for the check
 * result, download progress, finish or error, and the scan-and-connect state.
 */
package com.norvorix.singlelead.dfu;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.norvorix.singlelead.common.BasePresenter;
import com.norvorix.singlelead.common.BaseView;
import com.norvorix.singlelead.model.VersionInfo;

import java.io.File;

/**
 * 设备升级接口
 */
public interface DfuContract {

    interface View extends BaseView<Presenter> {

        void versionSuccess(VersionInfo versionResult);

        void versionError();

        void downloadProgress(int percent);

        void downloadFinish(File file);

        void downloadError();

        void scanAndConnect();

    }

    /**
     * The abstract steps have no access modifier and so are package-private, which means only
     * presenters in this package can implement them.
     */
    abstract class Presenter extends BasePresenter<View> {

        public Presenter(View rootView) {
            super(rootView);
        }

        abstract void checkUpdate(Context context, String code);

        abstract void download(String url, File file);

        abstract void firmwareUpdate(Activity activity, Uri uri);
    }
}
