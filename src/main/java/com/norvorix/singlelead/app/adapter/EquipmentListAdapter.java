package com.norvorix.singlelead.app.adapter;

import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.norvorix.singlelead.R;
import com.norvorix.singlelead.model.EquipmentModel;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

/**
 * Equipment cards with name, description and icon; the status value decides the highlight.
 */
public class EquipmentListAdapter extends BaseQuickAdapter<EquipmentModel, BaseViewHolder> {

    public EquipmentListAdapter(List<EquipmentModel> data) {
        super(R.layout.item_equipment_list, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, EquipmentModel item) {
        helper.setText(R.id.equipmentName, item.name);
        helper.setText(R.id.equipmentDesc, item.desc);
        helper.setImageResource(R.id.equipmentIcon, item.resId);

        LinearLayout layout = helper.getView(R.id.itemEquipment);
        // Status 0 hides the label and sets a transparent foreground; any other value shows the
        // label under a light blue overlay. Both branches set both, since rows are recycled.
        if(item.status == 0) {
            helper.setVisible(R.id.textStatus, false);
            layout.setForeground(ContextCompat.getDrawable(getContext(), R.color.transparent));
        } else {
            helper.setVisible(R.id.textStatus, true);
            layout.setForeground(ContextCompat.getDrawable(getContext(), R.color.blueLight));
        }
    }

}
