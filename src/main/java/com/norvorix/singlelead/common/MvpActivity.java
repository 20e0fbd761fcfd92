package com.norvorix.singlelead.common;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public abstract class MvpActivity<T extends BasePresenter> extends AppCompatActivity implements BaseView<T> ,View.OnClickListener{

    protected T mPresenter;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    protected abstract T getPresenter();

    /**
     * The presenter is created before super.onCreate, so it already exists during the base class's
     * creation work.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mPresenter = getPresenter();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // The presenter is destroyed only after the activity itself, then cleared to null.
        super.onDestroy();
        if (mPresenter != null) {
            mPresenter.destroy();
            mPresenter = null;
        }
    }

}
