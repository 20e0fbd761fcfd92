/*
 * Sends the real-name verification request and reports back to the view. Loading is shown when the
 * request starts and hidden on error or on any result. Only a result whose resultCode equals "200"
 * triggers verifySuccess, which carries the same name, ID type and number that were sent. Any
 * other code just hides the loading.
 */
package com.norvorix.singlelead.app.mine;

import android.content.Context;

import com.norvorix.singlelead.http.ApiRequest;
import com.norvorix.singlelead.http.HttpResult;
import com.norvorix.singlelead.http.HttpSubscriber;

public class RealNamePresenter extends RealNameContract.Presenter {

    public RealNamePresenter(RealNameContract.View view) {
        super(view);
    }

    @Override
    void verify(Context context, String realName, String idType, String idNumber) {
        ApiRequest.verify(context, realName, idType, idNumber, new HttpSubscriber() {
            @Override
            public void onStart() {
                super.onStart();
                if (mView != null) {
                    mView.showLoading();
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if (mView != null) {
                    mView.hideLoading();
                }
            }

            @Override
            public void onNext(HttpResult result) {
                super.onNext(result);
                if (mView != null) {
                    mView.hideLoading();
                }
                // Comparing from the literal side keeps a null resultCode from throwing.
                if ("200".equals(result.resultCode)) {
                    if (mView != null) {
                        mView.verifySuccess(realName, idType, idNumber);
                    }
                }
            }
        });
    }
}
