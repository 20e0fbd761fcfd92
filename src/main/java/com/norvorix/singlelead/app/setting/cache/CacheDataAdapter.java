/*
 * Binds each ReportModel to a downloaded-report row, showing its name, upload time, formatted size
 * and a check mark. The check mark is visible only while edit mode is on. The activity sets edit
 * mode through setEdit and must then call a notify method for existing rows to redraw.
 */
package com.norvorix.singlelead.app.setting.cache;

import android.view.View;
import android.widget.RadioButton;

import com.norvorix.singlelead.R;
import com.norvorix.singlelead.model.ReportModel;
import com.norvorix.singlelead.util.FileUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

public class CacheDataAdapter extends BaseQuickAdapter<ReportModel, BaseViewHolder> {
    /**
     * Changing this alone does not redraw rows. The caller must notify the adapter afterwards.
     */
    private boolean isEdit = false;

    public CacheDataAdapter(List<ReportModel> data) {
        super(R.layout.item_report_cache_list, data);
    }

    public void setEdit(boolean isEdit) {
        this.isEdit = isEdit;
    }

    @Override
    protected void convert(BaseViewHolder holder, ReportModel report) {
        // Only the exact type "holter" gets the holter title. Every other type, including null,
        // gets the normal report title.
        if ("holter".equals(report.ecgType)) {
            holder.setText(R.id.reportName, R.string.holter_report);
        } else {
            holder.setText(R.id.reportName, R.string.normal_report);
        }
        holder.setText(R.id.reportTime, report.uploadTime);
        holder.setText(R.id.reportSize, FileUtils.formatFileSize(report.size));
        RadioButton radioButton = holder.getView(R.id.radio);
        // The check state is set on every bind, so a recycled row never keeps the previous
        // report's check.
        radioButton.setChecked(report.isChecked);
        if (isEdit) {
            radioButton.setVisibility(View.VISIBLE);
        } else {
            radioButton.setVisibility(View.GONE);
        }
    }
}
