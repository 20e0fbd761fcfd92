/*
 * Adds a presenter to BaseActivity: the subclass supplies it through getPresenter, and the
 * BaseView callbacks are made public by delegating to the BaseActivity dialog helpers.
 */
package com.norvorix.singlelead.common;

import android.os.Bundle;
import android.view.View;

public abstract class MvpBaseActivity<T extends BasePresenter> extends BaseActivity implements BaseView<T> ,View.OnClickListener{

    protected T mPresenter;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    protected abstract T getPresenter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate, because that call runs initView, initData and
        // initListener, which may already use mPresenter.
        mPresenter = getPresenter();
        super.onCreate(savedInstanceState);
    }

    // BaseView 要求以下方法为 public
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
    protected void onDestroy() {
        super.onDestroy();
        // destroy is called once and the field is cleared, so this activity no longer refers to
        // the presenter.
        if (mPresenter != null) {
            mPresenter.destroy();
            mPresenter = null;
        }
    }

}
