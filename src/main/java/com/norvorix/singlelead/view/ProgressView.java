/*
 * A spinner view: both constructors inflate layout_progress_view into this frame and start the
 * rotate_anim animation on its image once, during construction.
 */
package com.norvorix.singlelead.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.norvorix.singlelead.R;

public class ProgressView extends FrameLayout {

    private Context context;
    private ImageView imageProgress;

    public ProgressView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.layout_progress_view, this);
        initView();
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.layout_progress_view, this);
        initView();
    }

    private void initView(){
        imageProgress = findViewById(R.id.imageProgress);
        // The animation is loaded with the context saved in the constructor and started right
        // away, so the image rotates as soon as it is drawn; no method here stops or restarts it.
        Animation rotate = AnimationUtils.loadAnimation(context, R.anim.rotate_anim);
        imageProgress.startAnimation(rotate);
    }

}
