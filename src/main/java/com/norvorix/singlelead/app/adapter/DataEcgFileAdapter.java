/*
 * Lists EcgFileModel entries in the item_data_ecg_list row layout and reuses its fields: the
 * measure-time text shows the file name and the duration text shows the upload time.
 */
package com.norvorix.singlelead.app.adapter;

import android.content.Context;

import com.norvorix.singlelead.R;
import com.norvorix.singlelead.model.EcgFileModel;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

public class DataEcgFileAdapter extends BaseQuickAdapter<EcgFileModel, BaseViewHolder> {

    private Context context;

    public DataEcgFileAdapter(Context context, List<EcgFileModel> data) {
        super(R.layout.item_data_ecg_list, data);
        this.context = context;
    }

    @Override
    protected void convert(BaseViewHolder holder, EcgFileModel item) {
        holder.setText(R.id.textMeasureTime, item.fileName);
        holder.setText(R.id.textTimeLong, item.uploadTime);
        // No size is set from this model, so the size field is hidden on every bind.
        holder.setVisible(R.id.textSize, false);
    }
}
