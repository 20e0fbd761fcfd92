/*
 * Gives subclasses the view. After destroy, mView is null, and callbacks must check it.
 */
package com.norvorix.singlelead.common;

/**
 * Presenter 基类：持有 View，页面销毁时 destroy 将其置空
 */
public abstract class BasePresenter<V> {

    protected V mView;

    public BasePresenter(V view) {
        this.mView = view;
    }

    public void destroy() {
        mView = null;
    }
}
