/*
 * Fragment counterpart of MvpBaseActivity: it gets a presenter from getPresenter, exposes the
 * BaseView callbacks publicly, and destroys the presenter in onDestroy.
 */
package com.norvorix.singlelead.common;

import android.os.Bundle;

import androidx.annotation.Nullable;

public abstract class MvpBaseFragment<T extends BasePresenter> extends BaseFragment implements BaseView<T> {

    public T mPresenter;

    protected abstract T getPresenter();

    {
        // This instance initializer runs during construction, before a concrete subclass's own
        // field initializers, so getPresenter must not rely on subclass fields.
        mPresenter = getPresenter();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void showLoading() {
        super.showLoading();
    }

    @Override
    public void hideLoading() {
        super.hideLoading();
    }

    @Override
    public void showSuccess() {
        super.showSuccess();
    }

    @Override
    public void showError() {
        super.showError();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPresenter != null) {
            mPresenter.destroy();
            mPresenter = null;
        }
    }

}
