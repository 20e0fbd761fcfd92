/*
 * A loading dialog: the constructor applies the loadingDialog style, adds the inflated
 * dialog_loading view at wrap-content size and makes it non-cancelable, and showDialog sets cancel
 * behaviour before showing.
 */
package com.norvorix.singlelead.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvorix.singlelead.R;

public class LoadingDialog extends Dialog {

    private Activity activity;
    private LayoutInflater inflater;

    public LoadingDialog(Activity activity) {
        super(activity, R.style.loadingDialog);
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initView();
    }

    private void initView() {
        View view = inflater.inflate(R.layout.dialog_loading, null);
        addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setCancelable(false);
    }

    public void showDialog(boolean cancelable) {
        // One flag drives both back-button and outside-touch cancelling, replacing the false set
        // in initView.
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);
        // Show is skipped once the activity is destroyed, though the cancel flags above are still
        // applied.
        if (!activity.isDestroyed()) {
            show();
        }
    }

}
