/*
 * Draws heart-rate values as a scrolling bar chart with MPAndroidChart. initData configures the
 * chart, adds optional threshold lines from cached settings, and installs one empty dataset that
 * notifyData and clearData both use at index 0. Each notifyData call adds one bar at the next x
 * position and drops the oldest bar once MAX_COUNT are shown, so the chart holds a sliding window
 * of recent values. updateLimitLine rebuilds the thresholds after the settings change. Tapping a
 * bar only logs its bounds and position.
 */
package com.norvorix.singlelead.app.measure;

import android.graphics.Color;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;

import com.norvorix.singlelead.R;
import com.norvorix.singlelead.common.BaseFragment;
import com.norvorix.singlelead.util.ACache;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.ArrayList;

public class HrDataFragment extends BaseFragment implements
        OnChartValueSelectedListener {

    private BarChart mChart;
    /**
     * X position for the next bar. It only grows, even across clearData, so bars stay in arrival
     * order.
     */
    private int start = 0;
    /**
     * Window size: the chart keeps at most this many bars.
     */
    public static final int MAX_COUNT = 60;
    /**
     * Reused for every selection, so onValueSelected does not allocate a new rectangle each time.
     */
    protected RectF mOnValueSelectedRectF = new RectF();

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_hr_data;
    }

    @Override
    protected void initView() {
        mChart = findView(R.id.barChart);
    }

    @Override
    protected void initData() {

        mChart.setDrawBarShadow(false);
        mChart.setDrawValueAboveBar(false);
        // Dragging and double-tap zoom are off, so the chart always shows the whole window.
        mChart.setDragEnabled(false);
        mChart.setOnChartValueSelectedListener(this);
        Description description = mChart.getDescription();
        description.setEnabled(false);
        mChart.setDoubleTapToZoomEnabled(false);
        // No minimum padding; the extra offsets add 8 on the left, right and bottom only.
        mChart.setMinOffset(0f);
        mChart.setExtraOffsets(8f, 0f, 8f, 8f);
        //最大显示柱数量 超出以后柱不显示数字
        mChart.setMaxVisibleValueCount(60);
        // 是否可以缩放 x和y轴, 默认是true
        mChart.setPinchZoom(false);
        mChart.setDrawGridBackground(false);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setEnabled(true); //是否绘制X轴及刻度值
        xAxis.setSpaceMax(0.6f);//设置xAxis柱形Entry的最大width的倍数，其中默认为左右比列为0.5
        xAxis.setSpaceMin(0.6f);//设置xAxis柱形Entry的最小width的倍数，其中默认为左右比列为0.5
        xAxis.setDrawGridLines(false);//网格线

        // 左侧Y轴
        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setEnabled(true); //是否绘制Y轴及刻度值
        leftAxis.setDrawGridLines(false);//网格线
        leftAxis.setSpaceTop(2f); //离最高有点距离
        //设置Y轴坐标值在画布的位置
        leftAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
        // A fixed 0 to 300 scale keeps bar heights comparable as values arrive and keeps the
        // threshold lines in place.
        leftAxis.setAxisMaximum(300f);
        leftAxis.setAxisMinimum(0f);

        // The right axis is enabled, but its labels are turned off below, as are the left-axis and
        // x-axis labels.
        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setEnabled(true);
        rightAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
        rightAxis.setDrawGridLines(false);

        mChart.getLegend().setEnabled(false);  //是否绘制图例
        //左侧刻度值
        mChart.getAxisLeft().setDrawLabels(false);
        //右侧刻度值
        mChart.getAxisRight().setDrawLabels(false);
        //X轴底部刻度值
        mChart.getXAxis().setDrawLabels(false);
        //阀值虚线
        addLimitLine();
        initBarChartData();
    }

    @Override
    protected void initListener() {


    }

    public void notifyData(int value){
        // Relies on initBarChartData having run, since the data and its dataset 0 come from there.
        BarData data = mChart.getData();
        BarDataSet barDataSet = (BarDataSet) data.getDataSetByIndex(0);
        // When 60 bars are already present, the first entry, which has the lowest x, is removed
        // before the new one is added, so the count stays at MAX_COUNT. For example, after values
        // at x 0 to 59, the next call removes x 0 and adds x 60.
        if (data.getDataSetByIndex(0).getEntryCount() >= MAX_COUNT) {
            barDataSet.removeEntry(barDataSet.getValues().get(0));
        }
        data.addEntry(new BarEntry(start, value), 0);
        // Setting the same data object again and calling both notify methods makes the chart
        // recompute its ranges and axes before it redraws.
        mChart.setData(data);
        data.notifyDataChanged();
        mChart.notifyDataSetChanged();  // 通知表格数据已经改变
        mChart.invalidate();  // 重新绘制表格
        start++;
    }

    private void initBarChartData(){
        ArrayList<BarEntry> yVals1 = new ArrayList<>();
        BarDataSet set1;
        // 创建一个数据集,并给它一个类型
        set1 = new BarDataSet(yVals1, "");
        set1.setDrawIcons(false);
        set1.setColors(Color.parseColor("#CFE4FF"));
        set1.setHighLightAlpha(10);
        ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
        dataSets.add(set1);
        BarData data = new BarData(dataSets);
        data.setValueTextSize(10f);
        data.setDrawValues(false);
        // Each value takes one x unit, so a bar width of 1 makes adjacent bars touch.
        data.setBarWidth(1f); //设置Bar宽度
        // 设置数据
        mChart.setData(data);
    }

    private void addLimitLine(){
        // Threshold lines appear only when the cached hr_open setting is exactly "1" and both
        // values are set.
        if(!"1".equals(ACache.get(requireActivity()).getString("hr_open"))){
            return;
        }
        String value1 = ACache.get(requireActivity()).getString("hr_remind_value1");
        String value2 = ACache.get(requireActivity()).getString("hr_remind_value2");
        if(TextUtils.isEmpty(value1) || TextUtils.isEmpty(value2)) return;
        // Values are parsed as integers, so text that is not a whole number throws
        // NumberFormatException. The label shows the raw text through the format string.
        LimitLine limitLine1 = new LimitLine(Integer.parseInt(value1), String.format(getResources().getString(R.string.threshold_1_value), value1));
        limitLine1.setLineWidth(1f);
        limitLine1.setTextColor(getResources().getColor(R.color.colorYellow));
        limitLine1.setEnabled(true);
        limitLine1.setLineColor(getResources().getColor(R.color.colorYellow));
        // Dashed: 5 units drawn, 10 skipped, no phase shift.
        limitLine1.enableDashedLine(5f, 10f, 0f);
        limitLine1.setTextSize(10f);
        mChart.getAxisLeft().addLimitLine(limitLine1);

        // The second threshold is drawn in the red text colour, which sets it apart from the
        // yellow first line.
        LimitLine limitLine2 = new LimitLine(Integer.parseInt(value2), String.format(getResources().getString(R.string.threshold_2_value), value2));
        limitLine2.setLineWidth(1f);
        limitLine2.setTextColor(getResources().getColor(R.color.redText));
        limitLine2.setEnabled(true);
        limitLine2.setLineColor(getResources().getColor(R.color.redText));
        limitLine2.enableDashedLine(5f, 10f, 0f);
        limitLine2.setTextSize(10f);
        mChart.getAxisLeft().addLimitLine(limitLine2);
    }

    public void updateLimitLine() {
        // Removing all lines first stops repeated calls from stacking duplicates. If the setting
        // is now off, the chart is left with no lines.
        mChart.getAxisLeft().removeAllLimitLines();
        addLimitLine();
    }

    public void clearData(){
        BarData data = mChart.getData();
        BarDataSet barDataSet = (BarDataSet) data.getDataSetByIndex(0);
        // Clears the bars but not start, so the next value lands at the following x position.
        barDataSet.clear();
        mChart.notifyDataSetChanged();  // 通知表格数据已经改变
        mChart.invalidate();  // 重新绘制表格
    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {

        if (e == null)
            return;

        // getBarBounds fills this rectangle in place.
        RectF bounds = mOnValueSelectedRectF;

        mChart.getBarBounds((BarEntry) e, bounds);

        // Pixel position of the entry, measured against the right axis.
        MPPointF position = mChart.getPosition(e, YAxis.AxisDependency.RIGHT);

        Log.i("bounds", bounds.toString());
        Log.i("position", position.toString());

        Log.i("x-index", "low: " + mChart.getLowestVisibleX() + ", high: " + mChart.getHighestVisibleX());

        // Returns the pooled point so it can be reused.
        MPPointF.recycleInstance(position);
    }

    @Override
    public void onNothingSelected() {

    }
}
