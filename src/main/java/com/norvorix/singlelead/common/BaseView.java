package com.norvorix.singlelead.common;

/**
 * @describe 公共的view处理
 */
public interface BaseView<T extends BasePresenter> {


    /**
     * 显示进度
     */
    void showLoading();


    /**
     * 隐藏进度
     */
    void hideLoading();


    /**
     * 显示成功时的UI
     */
    void showSuccess();


    /**
     * 显示异常时的UI
     */
    void showError();
}
