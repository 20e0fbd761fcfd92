/*
 * A custom View that plots queued ECG samples as a scrolling trace. notifyData appends values to
 * pending and starts the play runnable on the main looper if it is idle. Every 40 ms the runnable
 * moves samples from pending to wave, trims wave to what fits the width, and redraws. onDraw
 * paints the grid and then the wave with its newest sample at the right edge. Playback stops by
 * itself once pending is empty.
 */
package com.norvorix.singlelead.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Live ECG trace: samples (250 Hz, about 200 counts/mV) are played out at their own rate and
 * scroll from right to left over a 5 mm grid, at 25 mm/s and 10 mm/mV.
 */
public class EcgSurfaceView extends View {

    private static final float SAMPLE_RATE = 250;
    private static final float SPEED = 25;//mm/s
    private static final float GAIN = 10;//mm/mV
    private static final float COUNTS_PER_MV = 200;
    /**
     * At 250 Hz a 40 ms frame holds 10 samples, which keeps playback in step with arrival.
     */
    private static final int FRAME_MS = 40;

    /** Samples received but not drawn yet. */
    private final LinkedList<Float> pending = new LinkedList<>();
    /** Samples on screen, oldest first. */
    private final LinkedList<Float> wave = new LinkedList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint gridPaint = new Paint();
    private final Paint wavePaint = new Paint();
    private final Path path = new Path();
    private float pxPerMm;
    /**
     * Starts at 2500 points (10 s) and is replaced by the width-based value in onSizeChanged.
     */
    private int maxPoints = (int) (SAMPLE_RATE * 10);
    /**
     * True while a play run is scheduled. It stops notifyData from posting a second runnable.
     */
    private boolean playing;

    private final Runnable play = new Runnable() {
        @Override
        public void run() {
            // One frame's worth of samples, or more when the queue runs over a second behind.
            int n = (int) (SAMPLE_RATE * FRAME_MS / 1000);
            // If the backlog exceeds one second, the excess is drawn at once. For example, a queue
            // of 400 moves 150 samples and leaves 250.
            if (pending.size() > SAMPLE_RATE) {
                n = pending.size() - (int) SAMPLE_RATE;
            }
            for (int i = 0; i < n && !pending.isEmpty(); i++) {
                wave.add(pending.poll());
            }
            // Drops the oldest points that would fall off the left edge.
            while (wave.size() > maxPoints) {
                wave.poll();
            }
            invalidate();
            // Ends the loop once the queue is empty; the next notifyData restarts it.
            playing = !pending.isEmpty();
            if (playing) {
                handler.postDelayed(this, FRAME_MS);
            }
        }
    };

    public EcgSurfaceView(Context context) {
        this(context, null);
    }

    public EcgSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // xdpi is pixels per inch, and 25.4 mm make an inch.
        pxPerMm = context.getResources().getDisplayMetrics().xdpi / 25.4f;
        gridPaint.setColor(Color.parseColor("#F3C9C9"));
        gridPaint.setStrokeWidth(1);
        wavePaint.setColor(Color.parseColor("#1565C0"));
        wavePaint.setStrokeWidth(2);
        wavePaint.setStyle(Paint.Style.STROKE);
        wavePaint.setAntiAlias(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // For example, with pxPerMm 16 each sample spans 1.6 px, so a width of 1080 holds 675+1 =
        // 676 points. The minimum is 1.
        maxPoints = Math.max(1, (int) (w / pxPerSample()) + 1);
    }

    private float pxPerSample() {
        // At 25 mm/s and 250 Hz each sample advances 0.1 mm.
        return SPEED / SAMPLE_RATE * pxPerMm;
    }

    public void notifyData(ArrayList<EcgWaveData> data) {
        for (EcgWaveData d : data) {
            pending.add(d.value);
        }
        // Only the first batch after an idle period schedules play; later batches just queue.
        if (!playing) {
            playing = true;
            handler.postDelayed(play, FRAME_MS);
        }
    }

    /** Empties the trace on screen. */
    public void clearWave() {
        wave.clear();
        invalidate();
    }

    /** Drops the samples not yet drawn. */
    public void clearData() {
        // The scheduled run, if any, then finds the queue empty and stops.
        pending.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // Grid lines run every 5 mm, starting at the top-left corner.
        float grid = 5 * pxPerMm;
        for (float x = 0; x <= w; x += grid) {
            canvas.drawLine(x, 0, x, h, gridPaint);
        }
        for (float y = 0; y <= h; y += grid) {
            canvas.drawLine(0, y, w, y, gridPaint);
        }
        // A path needs at least two points.
        if (wave.size() < 2) {
            return;
        }
        float step = pxPerSample();
        // 10 mm per 200 counts is 0.05 mm per count.
        float yPerCount = GAIN * pxPerMm / COUNTS_PER_MV;
        // Chosen so the last sample lands exactly at x = w.
        float x = w - (wave.size() - 1) * step;
        path.reset();
        boolean first = true;
        for (float v : wave) {
            // Zero sits at mid-height, and positive counts are drawn upward.
            float y = h / 2f - v * yPerCount;
            if (first) {
                path.moveTo(x, y);
                first = false;
            } else {
                path.lineTo(x, y);
            }
            x += step;
        }
        canvas.drawPath(path, wavePaint);
    }
}
