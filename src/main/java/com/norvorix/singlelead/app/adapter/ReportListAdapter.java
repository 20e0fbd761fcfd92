/*
 * Shows report rows: a name chosen by ecgType, upload time, duration, a report-type icon chosen by
 * aiStatus, and an analysis button. The button is shown only for holter reports whose aiStatus is
 * "0" or "1". Taps on the watch and analysis views are registered as child clicks, so the owning
 * screen handles them per row through the base adapter's child-click listener.
 */
package com.norvorix.singlelead.app.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.norvorix.singlelead.R;
import com.norvorix.singlelead.model.ReportModel;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

public class ReportListAdapter extends BaseQuickAdapter<ReportModel, BaseViewHolder> {

    private Context context;

    public ReportListAdapter(Context context, List<ReportModel> data) {
        super(R.layout.item_report_list1, data);
        this.context = context;
        // Without this registration the child-click listener receives no taps from these two
        // views.
        addChildClickViewIds(R.id.reportWatch, R.id.reportAnalysis);
    }

    @Override
    protected void convert(BaseViewHolder helper, ReportModel item) {
        // Calling equalsIgnoreCase on the literal tolerates a null ecgType, which falls to the
        // normal report name.
        if("holter".equalsIgnoreCase(item.ecgType))
            helper.setText(R.id.reportName, R.string.holter_report);
        else
            helper.setText(R.id.reportName, R.string.normal_report);

        helper.setText(R.id.reportTime, item.uploadTime);
        helper.setText(R.id.recordTime, context.getString(R.string.duration) + item.recordTime);

        TextView analysisView = helper.findView(R.id.reportAnalysis);

        // Only "4" gets the artificial icon; "1", null and any other value all get the AI icon.
        if("1".equals(item.aiStatus))
            helper.setImageResource(R.id.imgReport, R.mipmap.icon_report_type_ai);
        else if("4".equals(item.aiStatus))
            helper.setImageResource(R.id.imgReport, R.mipmap.icon_report_type_artificial);
        else
            helper.setImageResource(R.id.imgReport, R.mipmap.icon_report_type_ai);

        // Visibility is set in both branches because recycled rows would otherwise keep the
        // previous row's button state. An isOpen of 1 picks bg1, and any other value picks bg2.
        if("holter".equalsIgnoreCase(item.ecgType) && ("0".equals(item.aiStatus) || "1".equals(item.aiStatus))) {
            analysisView.setVisibility(View.VISIBLE);
            if(item.isOpen == 1)
                helper.setBackgroundResource(R.id.reportAnalysis, R.drawable.shape_report_view_bg1);
            else
                helper.setBackgroundResource(R.id.reportAnalysis, R.drawable.shape_report_view_bg2);
        } else {
            analysisView.setVisibility(View.GONE);
        }
    }

}
