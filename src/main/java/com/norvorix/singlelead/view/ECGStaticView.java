/*
 * Draws a static ECG chart: a millimetre grid sized from the screen's real DPI, a tag for each
 * lead, and one polyline per lead. Callers push samples through notifyData, which turns each value
 * into an absolute y pixel and appends it to that lead's list in maps. The lead's row comes from
 * its insertion order in the LinkedHashMap. onDraw clears the canvas, repaints the grid and tags,
 * then joins consecutive points spaced xaxis pixels apart. The enhance gain picks the extra row
 * spacing in both getBaseLineHeight and drawTag, so the two must stay in step.
 */
package com.norvorix.singlelead.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.norvorix.singlelead.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class ECGStaticView extends View {
    private Context context;
    int waveHeight,  waveMargin;
    ArrayList<Integer> data = new ArrayList<>();

    // 每个导联的波形点，X轴为点序号，Y轴为值
    Map<Integer, ArrayList<Float>> maps = new LinkedHashMap<>();

    float x = 2,y=1;
    int waveSize = 8;
    float xaxis, yaxis;

    protected Paint mPaint,mWavePaint,mTagPaint,mTextPaint;
    protected float mXGridWidth, mYGridWidth;//网格宽度，高度
    // 不同屏幕像素密度不同
    protected float scale;
    protected int mGridColor = Color.parseColor("#D8E5F2");
    protected int mSGridColor = Color.parseColor("#092100");
    protected int mBackgroundColor = Color.WHITE;
    protected int mSGridWidth = 10;
    /**
     * Number of samples that fit across the view width, set in onSizeChanged.
     */
    int maxLines ;
    private float xdpi,ydpi;
    private float sampleRate = 250;
    private float xPixelPerMm,yPixelPerMm;
    /**
     * xSpeed divided by sampleRate gives the millimetres advanced per sample. enhance selects the
     * row spacing: values other than 2.5, 5, 10, 20 or 40 add no extra spacing.
     */
    private float xSpeed = 25,mv,range,enhance = 10;
    private float zoom = 49f/10000;
    private int transparentPoints;

    public ECGStaticView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public ECGStaticView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public ECGStaticView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    public ECGStaticView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        initView();
    }

    private void initView(){
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        scale = dm.density;
        xdpi= dm.xdpi;//每英寸X轴点数，
        ydpi = dm.ydpi;//每英寸Y轴点数。

        // Dividing by 25.4 mm per inch turns dots per inch into pixels per millimetre.
        xPixelPerMm = xdpi /25.4f;
        yPixelPerMm = ydpi /25.4f;
        //大格子宽度5单位毫米，
        mXGridWidth = xPixelPerMm *5;
        mYGridWidth = yPixelPerMm *5;

        mWavePaint = new Paint();
        mWavePaint.setColor(Color.parseColor("#519FFF"));
        mWavePaint.setStrokeWidth(2);

        waveHeight = context.getResources().getDimensionPixelSize(R.dimen.wave_height1);
        waveMargin = context.getResources().getDimensionPixelSize(R.dimen.wave_margin1);

        // Pixels per sample. At 25 mm/s and 250 samples/s each sample advances 0.1 mm, so at 10
        // px/mm xaxis is 1 pixel.
        xaxis = xSpeed / sampleRate * xPixelPerMm  ;
        // Pixels per raw amplitude unit; notifyData multiplies every sample value by this.
        range = enhance * yPixelPerMm * zoom;
        // Number of samples spanning 2 mm, rounded to the nearest whole number; with xaxis 1 at 10
        // px/mm this gives 20.
        transparentPoints  = (int) (2 * xPixelPerMm / xaxis + 0.5f);//断开的时候，设置透明点数

        // 初始化画笔
        mPaint = new Paint();
        mPaint.setColor(mGridColor);
        mPaint.setStrokeWidth(2);

        mTagPaint = new Paint();
        mTagPaint.setColor(Color.parseColor("#0B78E3"));
        mTagPaint.setStrokeWidth(2);

        mTextPaint = new Paint();
        mTextPaint.setColor(Color.parseColor("#565756"));
        mTextPaint.setTextSize(20);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawCanvas(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int viewWidth  = 0;
        int viewHeight = 0;
        Log.d("debug", waveSize * waveHeight+ "onMeasure: " + (waveSize -1) * waveMargin);
        // The height stacks waveSize rows with waveSize − 1 margins between them, and 600 pixels
        // are taken off before it is stored.
        viewHeight = waveSize * waveHeight + (waveSize -1) * waveMargin;
        // The width fits 7499 steps of xaxis, just under 30 s of samples at 250 per second.
        viewWidth = (int) (7499 * xaxis);
        //存储计算的宽度和高度。
        setMeasuredDimension(viewWidth, viewHeight-600);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mWidth = w;
        mHeight = h;
        maxLines = (int) (mWidth/xaxis);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    protected int mWidth;
    protected int mHeight;
    private void drawBack(Canvas canvas){
        canvas.drawColor(mBackgroundColor);
        // Number of 5 mm squares across and down, rounded to the nearest whole number.
        int max = (int) (mWidth / mXGridWidth + 0.5f);
        int row = (int) (mHeight / mYGridWidth + 0.5f);
        // 画竖向细线
        for (int i = 0; i <max+1; i++) {

            // Column 0 is skipped because the thin lines are drawn leftward from each major line,
            // at 1/5 to 4/5 of a square before it.
            if (i==0){
                continue;
            }
            mPaint.setColor(Color.parseColor("#F7F7F7"));
            for (int j = 1; j <= 4; j++) {
                canvas.drawLine(i* mXGridWidth -(j/5.0f)* mXGridWidth,0,
                        i* mXGridWidth -(j/5.0f)* mXGridWidth,mHeight,mPaint);
            }
        }

        // 画横线
        for (int i = 0; i < row+1; i++) {
            if (i!=0){
                mPaint.setColor(Color.parseColor("#F7F7F7"));
                for (int j = 1; j <= 4; j++) {
                    canvas.drawLine(0,i* mYGridWidth -(j/5.0f)* mYGridWidth,mWidth,
                            i* mYGridWidth -(j/5.0f)* mYGridWidth,mPaint);
                }
            }
            // A major horizontal line every 5 mm. It is drawn after that square's thin lines and
            // switches back to the grid colour.
            mPaint.setColor(mGridColor);
            canvas.drawLine(0,i* mYGridWidth ,mWidth, i* mYGridWidth,mPaint);
        }
        // 画竖线
        mPaint.setColor(mGridColor);
        for (int i = 0; i <max+1; i++) {
            canvas.drawLine(i* mXGridWidth,0,i* mXGridWidth,mHeight,mPaint);
        }


        // 画导联标签
        ArrayList<Integer> index = new ArrayList<>();
        index.addAll(maps.keySet());
        for (int i = 0; i < index.size(); i++) {

            // The first tag sits at baseline 0. Each later tag starts from the previous lead's
            // baseline, and drawTag adds the gain-dependent height.
            if (i==0){
                drawTag(canvas,0, index.get(i));
            }else {
                drawTag(canvas, getBaseLineHeight(index.get(i-1)), index.get(i));
            }
        }
    }

    private void drawTag(Canvas canvas,float baseline, int id){

        int index = findLocation(id);
        float height = 0;
        // This offset is added to every tag except the first. It follows the same gain steps as
        // factor1 in getBaseLineHeight, and an unlisted gain gives 0.
        if (enhance == 2.5f){
            height = 50 * 1f;
        }else if (enhance == 5){
            height = 50 * 1f;
        }else if (enhance == 10){
            height = 50 * 1f;
        }else if(enhance == 20){
            height = 50 * 2f;
        }else if (enhance == 40){
            height = 50 * 3.2f;
        }else {
            height = 0;
        }
        if (index != 0) {
            baseline += height;
        }

        String s = "";
        // Lead ids 0 to 7 get a label; any other id draws the marker with empty text.
        switch (id){
            case 0:
                s = "I";
                break;
            case 1:
                s = "II";
                break;
            case 2:
                s = "III";
                break;
            case 3:
                s = "Avr";
                break;
            case 4:
                s = "Avl";
                break;
            case 5:
                s = "Avf";
                break;
            case 6:
                s = "V2";
                break;
            case 7:
                s = "V5";
                break;
        }
        // Five segments draw a 40-pixel-high rectangular step from x 20 to 40 at baseline+50, with
        // the label just to its right.
        canvas.drawLine(20 ,baseline+50,25,baseline+50,mTagPaint);
        canvas.drawLine(25 ,baseline+50,25,baseline-40+50,mTagPaint);
        canvas.drawLine(25 ,baseline-40+50,35,baseline-40+50,mTagPaint);
        canvas.drawLine(35 ,baseline-40+50,35,baseline+50,mTagPaint);
        canvas.drawLine(35 ,baseline+50,40,baseline+50,mTagPaint);
        canvas.drawText(s,40,baseline+50,mTextPaint);
    }

    private void drawCanvas(Canvas canvas){

        // Clears with CLEAR mode before the opaque background and the grid are repainted.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        drawBack(canvas);
        if (maps.size()>0) {
            for (ArrayList<Float> values : maps.values()) {
                if (values.size()>0){
                    // Each point's x is its index times xaxis. The stored y values are already
                    // absolute pixels, so no per-lead offset is added here.
                    for (int i = 1; i < values.size(); i++) {
                        canvas.drawLine((i - 1) * (xaxis), values.get(i - 1), i * (xaxis), (values.get(i)), mWavePaint);
                    }
                }
            }
        }

    }

    public void notifyData(ArrayList<EcgWaveData> mData){
        for (EcgWaveData bean : mData) {
            int type = bean.type;
            // Negated because canvas y grows downward, so positive samples rise above the
            // baseline.
            float value = -bean.value * range;
            if (maps.get(type)==null){
                ArrayList<Float> points = new ArrayList<>();
                // For a new lead, findLocation returns maps.size(), which is the row the lead
                // takes once it is put, so its first point already uses its final baseline.
                points.add(getBaseLineHeight(type)+value);
                maps.put(type,points);
            }else {
                maps.get(type).add(getBaseLineHeight(type)+value);
            }
        }
        // postInvalidate may be called off the UI thread; it only schedules a redraw.
        postInvalidate();
    }

    private int findLocation(int type){
        // Gives the position of type in insertion order; a type not in the map returns
        // maps.size().
        int location = 0;
        for (Integer key : maps.keySet()) {
            if (key == type){
                return location;
            }
            location ++;
        }
        return location;
    }

    public float getBaseLineHeight(int id) {
        int index = findLocation(id);
        float factor1 = 0;
        if (enhance == 2.5f){
            factor1 = 1.5f;
        }else if (enhance == 5){
            factor1 = 1.5f;
        }else if (enhance == 10){
            factor1 = 1.5f;
        }else if(enhance == 20){
            factor1 = 3f;
        }else if (enhance == 40){
            factor1 = 6f;
        }else {
            factor1 = 0;
        }
        // Example: waveHeight 200, waveMargin 20, enhance 10, index 2 gives 3 × 100 + 2 × 20 × 1.5
        // = 360. waveHeight/2 is integer division, so an odd height loses half a pixel per row.
        return (index+1) * (waveHeight/2) + index * waveMargin * factor1;
    }

}
