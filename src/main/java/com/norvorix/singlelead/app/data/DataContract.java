/*
 * Pairs the server ECG file list view with its presenter. The presenter fetches one page for a
 * given lead count, and the view gets either the parsed list or a bare error signal.
 */
package com.norvorix.singlelead.app.data;

import android.content.Context;

import com.norvorix.singlelead.common.BasePresenter;
import com.norvorix.singlelead.common.BaseView;
import com.norvorix.singlelead.model.EcgFileModel;

import java.util.List;

public interface DataContract {
    interface View extends BaseView<Presenter>{
        void loadDataSuccess(List<EcgFileModel> list);
        void loadDataError();
    }

    abstract class Presenter extends BasePresenter<View>{

        public Presenter(View view) {
            super(view);
        }

        abstract void getEcgFileList(Context context, int leadNum, int pageIndex);
    }
}
