/*
 * Renders locally stored ECG recordings as cards, one EcgDataModel per row, in item_data_ecg_list.
 * Each row's start time, duration and upload flag come from parsing the file name rather than from
 * model fields. Size comes from the file's length on disk, and upload state partly from the model.
 * The rounded, shadowed card look is reapplied on every bind.
 */
package com.norvorix.singlelead.app.adapter;

import android.content.Context;

import com.norvorix.singlelead.R;
import com.norvorix.singlelead.model.EcgDataModel;
import com.norvorix.singlelead.model.UploadState;
import com.norvorix.singlelead.util.FileUtils;
import com.norvorix.singlelead.util.TimeUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.qmuiteam.qmui.layout.QMUIRelativeLayout;

import java.util.Date;
import java.util.List;

public class DataEcgListAdapter extends BaseQuickAdapter<EcgDataModel, BaseViewHolder> {

    private Context context;

    public DataEcgListAdapter(Context context, List<EcgDataModel> data) {
        super(R.layout.item_data_ecg_list, data);
        this.context = context;
    }

    @Override
    protected void convert(BaseViewHolder holder, EcgDataModel item) {
        QMUIRelativeLayout relativeLayout = holder.getView(R.id.rootView);
        // Sets radius 32, shadow elevation 32 and shadow alpha 0.25 on the QMUI card root,
        // repeated for each row bound.
        relativeLayout.setRadiusAndShadow(32, 32, .25f);

        // The file name is split on "&" as MeasureFragment writes it: field 2 is the record duration
        // in milliseconds, field 3 the start time in epoch seconds, field 4 an upload flag. Fewer
        // than five fields or a non-numeric field throws.
        String[] fileNames = item.file.getName().split("&");
        long recordTime = Long.parseLong(fileNames[2]);
        // The start field holds seconds, so it is multiplied by 1000 to give the milliseconds Date
        // expects.
        holder.setText(R.id.textMeasureTime, TimeUtils.measureTimeFormat.format(new Date(Long.parseLong(fileNames[3]) * 1000)));
        // For example, recordTime 3725000 ms is 3725 s, giving hours 1, minutes 62 % 60 = 2 and
        // seconds 5, shown as "01: 02: 05". Hours are not wrapped, so 100 hours or more prints
        // three digits.
        holder.setText(R.id.textTimeLong, context.getString(R.string.time) +
                String.format("%02d", (((recordTime / 1000) / 60) / 60)) + ": " +
                String.format("%02d", (((recordTime / 1000) / 60) % 60)) + ": " +
                String.format("%02d", ((recordTime / 1000) % 60)));
        holder.setText(R.id.textSize, context.getString(R.string.size) + FileUtils.formatFileSize(item.file.length()));

        // Either a name flag of "1" or a model state of FINISH marks the row uploaded, so a FINISH
        // state shows green even when the name flag is not 1.
        if(fileNames[4].equals("1") || item.state == UploadState.FINISH) {
            holder.setText(R.id.textStatus, context.getString(R.string.uploaded));
            holder.setTextColor(R.id.textStatus, context.getResources().getColor(R.color.limegreen));
        } else {
            holder.setText(R.id.textStatus, context.getString(R.string.not_uploaded));
            holder.setTextColor(R.id.textStatus, context.getResources().getColor(R.color.colorText));
        }
    }
}
