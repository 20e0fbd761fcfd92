/*
 * Footer container that inflates layout_base_footer into itself from either constructor, so that
 * layout's views become children of this FrameLayout. initView runs after inflation and has an
 * empty body.
 */
package com.norvorix.singlelead.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.norvorix.singlelead.R;

public class BaseFooterView extends FrameLayout {

    private Context context;

    public BaseFooterView(Context context){
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.layout_base_footer,this);
        initView();
    }

    public BaseFooterView(Context context, AttributeSet attrs){
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.layout_base_footer,this);
        initView();
    }

    private void initView(){

    }
}
