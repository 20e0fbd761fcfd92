/*
 * Base for the app's fragments. onCreateView inflates getLayoutId into a root view, starts a fresh
 * view cache and RxPermissions, and runs initView, initData and initListener before returning that
 * view. findView searches within the root and caches each result. The dialog helpers forward to
 * the hosting activity, so the host must be a BaseActivity, and requireActivity throws if the
 * fragment is not attached.
 */
package com.norvorix.singlelead.common;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.tbruyelle.rxpermissions3.RxPermissions;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    protected Context mContext;

    private View mView;

    private SparseArray<View> mViews;

    protected RxPermissions rxPermissions;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set in onAttach, so it is available before onCreateView and the init hooks run.
        this.mContext = context;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false: the container only supplies layout parameters, and the fragment
        // machinery adds the returned view itself.
        mView = inflater.inflate(getLayoutId(), container, false);
        // Recreated with every new view, so a recreated layout never reuses references cached from
        // the old one.
        mViews = new SparseArray<>();
        rxPermissions = new RxPermissions(this);
        // The hooks run after mView exists, so they can already call findView.
        initView();
        initData();
        initListener();
        return mView;
    }

    /**
     * 通过控件的ID获取对应的控件
     **/
    public <E extends View> E findView(int viewId) {
        View view = mViews.get(viewId);
        // Lookups are scoped to this fragment's root; a stored null counts as a miss and is looked
        // up again.
        if (view == null) {
            view = mView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        return (E) view;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * 显示数据加载框
     */
    protected void showLoading() {
        ((BaseActivity) requireActivity()).showLoading();
    }

    /**
     * 关闭数据加载框
     */
    protected void hideLoading() {
        ((BaseActivity) requireActivity()).hideLoading();
    }

    /**
     * 显示成功提示框
     */
    protected void showSuccess() {
        ((BaseActivity) requireActivity()).showSuccess();
    }

    /**
     * 显示失败提示框
     */
    protected void showError() {
        ((BaseActivity) requireActivity()).showError();
    }


    /**
     * 显示消息提示框
     *
     * @param tipWord        提示文字
     * @param iconType       图标样式，有对号和错号
     * @param duration       框显示的时长
     */
    protected void showTips(String tipWord, int iconType, int duration) {
        ((BaseActivity) requireActivity()).showTips(tipWord, iconType, duration);
    }

    protected abstract int getLayoutId();

    protected abstract void initView();

    protected abstract void initListener();

    protected abstract void initData();
}
