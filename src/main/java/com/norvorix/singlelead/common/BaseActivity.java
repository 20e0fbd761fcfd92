/*
 * Base for the app's screens. onCreate sets a light status bar, portrait orientation, a title-less
 * window and the layout from getLayoutId. It then registers the activity with BaseApp and calls
 * initView, initData and initListener in that order. It also builds three reusable tip dialogs
 * (success, failure, loading) and can show one-off tips. findView caches its lookups, the saved
 * language is applied before the context attaches, and the font scale is held at 1. onDestroy
 * dismisses and clears the dialogs and unregisters the activity from BaseApp.
 */
package com.norvorix.singlelead.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.norvorix.singlelead.BaseApp;
import com.norvorix.singlelead.R;
import com.norvorix.singlelead.util.ACache;
import com.norvorix.singlelead.util.LanguageUtil;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.tbruyelle.rxpermissions3.RxPermissions;

import java.util.Locale;

/**
 * Description:Activity基类
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String TAG = "BaseActivity";
    // 上下文
    protected Activity mContext;

    /**
     * Id-to-view cache for findView; it is created in initPublic, so findView must not run before
     * onCreate.
     */
    private SparseArray<View> mViews;

    /**
     * Built once in initPublic and set to null in onDestroy; the null checks in the show and hide
     * methods turn calls made after destruction into no-ops.
     */
    private QMUITipDialog dialogSuccess, dialogError, dialogLoading;

    protected RxPermissions rxPermissions;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QMUIStatusBarHelper.setStatusBarLightMode(this);
        mContext = this;
        // Runs before the subclass hooks, so the dialogs, view cache and rxPermissions already
        // exist when initView, initData or initListener use them.
        initPublic();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Window features must be requested before content is added, so this call has to stay
        // ahead of setContentView.
        this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // A subclass that returns 0 or less gets no layout from this class.
        if (getLayoutId() > 0) {
            setContentView(getLayoutId());
        }
        // Paired with removeActivity in onDestroy.
        BaseApp.getInstance().addActivity(this);
        initView();
        initData();
        initListener();
    }

    /**
     * 初始化公用的对象
     */
    private void initPublic() {
        mViews = new SparseArray<>();
        rxPermissions = new RxPermissions(this);
        //成功提示框
        dialogSuccess = new QMUITipDialog.Builder(this).setIconType(QMUITipDialog.Builder.ICON_TYPE_SUCCESS)
                .setTipWord(getString(R.string.operation_succeeded)).create();
        //失败提示框
        dialogError = new QMUITipDialog.Builder(this).setIconType(QMUITipDialog.Builder.ICON_TYPE_FAIL)
                .setTipWord(getString(R.string.operation_failed)).create();
        //加载框
        dialogLoading = new QMUITipDialog.Builder(this).setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord(getString(R.string.loading)).create();
    }


    /**
     * 显示数据加载框
     */
    protected void showLoading() {
        // The dialog is shown only when it is not already visible and the activity is not
        // finishing; hideLoading mirrors this, so repeated calls do not stack or fail.
        if (dialogLoading != null && !dialogLoading.isShowing() && !isFinishing()) {
            dialogLoading.show();
        }
    }

    /**
     * 关闭数据加载框
     */
    protected void hideLoading() {
        if (dialogLoading != null && dialogLoading.isShowing() && !isFinishing()) {
            dialogLoading.dismiss();
        }
    }

    /**
     * 显示成功提示框
     */
    protected void showSuccess() {
        if (dialogSuccess != null && !dialogSuccess.isShowing()) {
            dialogSuccess.show();
            // Auto-dismisses after 500 ms; if the activity is finishing by then, the dismissal is
            // skipped.
            new Handler().postDelayed(() -> {
                if (!isFinishing()) {
                    dialogSuccess.dismiss();
                }
            }, 500);
        }
    }


    /**
     * 显示失败提示框
     */
    protected void showError() {
        if (dialogError != null && !dialogError.isShowing() && !isFinishing()) {
            dialogError.show();
            //延迟关闭对话框
            new Handler().postDelayed(() -> {
                if (!isFinishing()) {
                    dialogError.dismiss();
                }
            }, 500);
        }
    }


    /**
     * 显示消息提示框
     *
     * @param tipWord        提示文字
     * @param iconType       图标样式，有对号和错号
     * @param duration       框显示的时长
     */
    public void showTips(String tipWord, int iconType, int duration) {
        // Each call builds a fresh dialog, so several tips can overlap; each closes itself after
        // duration milliseconds, so 2000 closes it two seconds later.
        final QMUITipDialog dialog = new QMUITipDialog.Builder(this).setIconType(iconType).setTipWord(tipWord).create();
        if (!isFinishing() && !dialog.isShowing()) {
            dialog.show();
            new Handler().postDelayed(() -> {
                if (!isFinishing() && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }, duration);
        }
    }

    // 通过Id查找控件
    public <E extends View> E findView(int id) {
        // A stored null reads back the same as a miss, so an id that is absent from the layout is
        // looked up again on every call.
        View view = mViews.get(id);
        if (view == null) {
            view = findViewById(id);
            mViews.put(id, view);
        }
        // Unchecked cast: a wrong target type only fails, with ClassCastException, where the
        // caller assigns the result.
        return (E) view;
    }

    // 初始化控件
    protected abstract void initView();

    // 加载数据
    protected abstract void initData();

    // 事件监听
    protected abstract void initListener();

    // 获取当前Layout布局
    protected abstract int getLayoutId();

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate, so the application instance supplies the cache; with no saved
        // "language" value, the device locale's language code (such as "en") is used instead.
        String languageCode = ACache.get(BaseApp.getInstance()).getString("language");
        if (languageCode == null) {
            languageCode = Locale.getDefault().getLanguage();
        }
        super.attachBaseContext(LanguageUtil.attachBaseContext(newBase, languageCode));
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        // Any system font scale other than 1, such as 1.3, is reset to 1 here, so text sizes
        // ignore the user's font-size setting.
        if (resources != null && resources.getConfiguration().fontScale != 1) {//非默认值表示字体有缩放
            Configuration configuration = resources.getConfiguration();
            configuration.fontScale = 1;//此处强制改成与字体缩放比例为: 标准字体大小
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return resources;
    }

    /**
     * Sends clicks on the given view to this activity's onClick, which subclasses override; the
     * default onClick does nothing.
     */
    public <E extends View> void setOnClickListener(E view) {
        view.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed before the fields are nulled, so no dialog window stays attached after
        // destruction.
        dialogSuccess.dismiss();
        dialogError.dismiss();
        dialogLoading.dismiss();
        dialogSuccess = null;
        dialogError = null;
        dialogLoading = null;
        BaseApp.getInstance().removeActivity(this);
    }
}
