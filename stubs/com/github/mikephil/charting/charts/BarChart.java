/*
 * Stand-in for MPAndroidChart's BarChart: a View that draws the bars of its BarData against the left
 * y axis, the left axis' limit lines, and the axis lines, grid lines and end labels the axes ask for;
 * a tap selects the bar under it and tells the listener. It draws no grid background, bar shadows,
 * value labels or legend, and neither drags nor zooms, so the whole x range (data range plus the x
 * axis' spaces) is always visible.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointF;

public class BarChart extends View {

    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF content = new RectF();
    private final float density;

    private BarData data;
    private OnChartValueSelectedListener listener;
    private Highlight highlight;
    private float minOffset = 15f;
    private float extraLeft, extraTop, extraRight, extraBottom;

    public BarChart(Context context) {
        this(context, null);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    /** Bar shadows are not stood in for; none are drawn. */
    public void setDrawBarShadow(boolean enabled) {
    }

    /** Value labels are not stood in for; none are drawn. */
    public void setDrawValueAboveBar(boolean enabled) {
    }

    /** The grid background is not stood in for; none is drawn. */
    public void setDrawGridBackground(boolean enabled) {
    }

    /** Value labels are not stood in for; none are drawn. */
    public void setMaxVisibleValueCount(int count) {
    }

    /** Dragging is not stood in for; the chart never moves. */
    public void setDragEnabled(boolean enabled) {
    }

    /** Zooming is not stood in for; the chart never zooms. */
    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    /** Zooming is not stood in for; the chart never zooms. */
    public void setPinchZoom(boolean enabled) {
    }

    /** Least space around the content, in dp. */
    public void setMinOffset(float minOffset) {
        this.minOffset = minOffset;
    }

    /** More space around the content, in dp. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraLeft = left;
        extraTop = top;
        extraRight = right;
        extraBottom = bottom;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public BarData getData() {
        return data;
    }

    public void setData(BarData data) {
        this.data = data;
        highlight = null;
        if (data != null) {
            data.notifyDataChanged();
        }
        invalidate();
    }

    /** Data changed: the ranges are recomputed and a selection that is gone is dropped. */
    public void notifyDataSetChanged() {
        if (data != null) {
            data.notifyDataChanged();
            if (highlight != null && findEntry(highlight.getX(), highlight.getDataSetIndex()) == null) {
                highlight = null;
            }
        }
    }

    public float getLowestVisibleX() {
        return xRange()[0];
    }

    public float getHighestVisibleX() {
        return xRange()[1];
    }

    /** The bar's rectangle in pixels. */
    public void getBarBounds(BarEntry e, RectF outputRect) {
        float half = data == null ? 0.5f : data.getBarWidth() / 2f;
        float y = e.getY();
        // Bars are always placed against the left axis, whereas the library uses the axis
        // dependency of the bar's data set, which can be the right axis.
        outputRect.set(pixelX(e.getX() - half), pixelY(Math.max(y, 0f), axisLeft),
                pixelX(e.getX() + half), pixelY(Math.min(y, 0f), axisLeft));
    }

    /** The entry's point in pixels, against the given axis. */
    public MPPointF getPosition(Entry e, YAxis.AxisDependency axis) {
        return MPPointF.getInstance(pixelX(e.getX()),
                pixelY(e.getY(), axis == YAxis.AxisDependency.LEFT ? axisLeft : axisRight));
    }

    /**
     * The range always widens by half a bar width on each side, which the library does only after
     * setFitBars(true); by default the library's x range is the data range plus the spaces alone.
     * With bars at x 0 to 4, width 0.85 and spaces 0.5, this gives -0.925 to 4.925.
     */
    private float[] xRange() {
        float half = data == null ? 0.5f : data.getBarWidth() / 2f;
        float min = data == null ? 0f : data.getXMin();
        float max = data == null ? 0f : data.getXMax();
        return new float[]{min - half - xAxis.getSpaceMin(), max + half + xAxis.getSpaceMax()};
    }

    private float[] yRange(YAxis axis) {
        return axis.range(data == null ? 0f : data.getYMin(), data == null ? 0f : data.getYMax());
    }

    private void updateContent() {
        content.set((minOffset + extraLeft) * density, (minOffset + extraTop) * density,
                getWidth() - (minOffset + extraRight) * density, getHeight() - (minOffset + extraBottom) * density);
    }

    private float pixelX(float x) {
        updateContent();
        float[] r = xRange();
        return content.left + (x - r[0]) / (r[1] - r[0]) * content.width();
    }

    private float pixelY(float y, YAxis axis) {
        updateContent();
        float[] r = yRange(axis);
        return content.bottom - (y - r[0]) / (r[1] - r[0]) * content.height();
    }

    private BarEntry findEntry(float x, int dataSetIndex) {
        if (dataSetIndex >= data.getDataSets().size()) {
            return null;
        }
        IBarDataSet set = data.getDataSetByIndex(dataSetIndex);
        for (int i = 0; i < set.getEntryCount(); i++) {
            if (set.getEntryForIndex(i).getX() == x) {
                return set.getEntryForIndex(i);
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        if (event.getAction() != MotionEvent.ACTION_UP || data == null) {
            return false;
        }
        // A tap selects the first bar whose x span holds the tap's x, whatever its y. Tapping the
        // selected bar again keeps it selected, whereas the library clears the selection when the
        // same bar is tapped twice.
        RectF bounds = new RectF();
        for (int s = 0; s < data.getDataSets().size(); s++) {
            IBarDataSet set = data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                getBarBounds(e, bounds);
                if (event.getX() >= bounds.left && event.getX() <= bounds.right) {
                    highlight = new Highlight(e.getX(), e.getY(), s);
                    invalidate();
                    if (listener != null) {
                        listener.onValueSelected(e, highlight);
                    }
                    return true;
                }
            }
        }
        highlight = null;
        invalidate();
        if (listener != null) {
            listener.onNothingSelected();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        updateContent();
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
        drawAxes(canvas);
        if (data != null) {
            drawBars(canvas);
        }
        drawLimitLines(canvas);
    }

    private void drawAxes(Canvas canvas) {
        paint.setStrokeWidth(density);
        paint.setTextSize(10f * density);
        float[] xr = xRange();
        if (xAxis.isEnabled()) {
            paint.setColor(Color.GRAY);
            // The x axis is always drawn at the bottom, whereas the library's XAxis defaults to
            // the top and has a position setting that this stub lacks.
            canvas.drawLine(content.left, content.bottom, content.right, content.bottom, paint);
            for (int x = (int) Math.ceil(xr[0]); xAxis.isDrawGridLinesEnabled() && x <= xr[1]; x++) {
                canvas.drawLine(pixelX(x), content.top, pixelX(x), content.bottom, paint);
            }
            if (xAxis.isDrawLabelsEnabled()) {
                paint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(format(xr[0]), content.left, content.bottom + paint.getTextSize(), paint);
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(format(xr[1]), content.right, content.bottom + paint.getTextSize(), paint);
            }
        }
        for (YAxis axis : new YAxis[]{axisLeft, axisRight}) {
            if (!axis.isEnabled()) {
                continue;
            }
            boolean left = axis == axisLeft;
            float x = left ? content.left : content.right;
            float[] yr = yRange(axis);
            paint.setColor(Color.GRAY);
            canvas.drawLine(x, content.top, x, content.bottom, paint);
            if (axis.isDrawGridLinesEnabled()) {
                // Draws four inner lines at fixed fifths of the height and labels only the two end
                // values, whereas the library places grid lines and labels at rounded values it
                // computes for the axis.
                for (int i = 1; i < 5; i++) {
                    float y = content.bottom - content.height() * i / 5f;
                    canvas.drawLine(content.left, y, content.right, y, paint);
                }
            }
            if (axis.isDrawLabelsEnabled()) {
                boolean inside = axis.getLabelPosition() == YAxis.YAxisLabelPosition.INSIDE_CHART;
                paint.setTextAlign(left == inside ? Paint.Align.LEFT : Paint.Align.RIGHT);
                float lx = inside == left ? x + 2 * density : x - 2 * density;
                canvas.drawText(format(yr[1]), lx, content.top + paint.getTextSize(), paint);
                canvas.drawText(format(yr[0]), lx, content.bottom - 2 * density, paint);
            }
        }
    }

    private void drawBars(Canvas canvas) {
        RectF bar = new RectF();
        for (int s = 0; s < data.getDataSets().size(); s++) {
            IBarDataSet set = data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                getBarBounds(e, bar);
                paint.setColor(set.getColor(i));
                canvas.drawRect(bar, paint);
                if (highlight != null && highlight.getDataSetIndex() == s && highlight.getX() == e.getX()) {
                    paint.setColor(Color.BLACK);
                    paint.setAlpha(set.getHighLightAlpha());
                    canvas.drawRect(bar, paint);
                    paint.setAlpha(255);
                }
            }
        }
    }

    private void drawLimitLines(Canvas canvas) {
        // Only the left axis' limit lines are drawn, whereas the library also draws those of the
        // right axis.
        for (LimitLine line : axisLeft.getLimitLines()) {
            if (!line.isEnabled()) {
                continue;
            }
            float y = pixelY(line.getLimit(), axisLeft);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(line.getLineColor());
            paint.setStrokeWidth(line.getLineWidth() * density);
            paint.setPathEffect(line.getDashPathEffect());
            canvas.drawLine(content.left, y, content.right, y, paint);
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(line.getTextColor());
            paint.setTextSize(line.getTextSize() * density);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(line.getLabel(), content.right - 2 * density, y - 2 * density, paint);
        }
    }

    private static String format(float value) {
        return value == (int) value ? String.valueOf((int) value) : String.format("%.1f", value);
    }
}
