/*
 * Binds each SettingModel into an item_setting_layout row, setting only its icon resource and its
 * name text, with no per-row click or state handling here.
 */
package com.norvorix.singlelead.app.adapter;

import com.norvorix.singlelead.R;
import com.norvorix.singlelead.model.SettingModel;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

public class SettingAdapter extends BaseQuickAdapter<SettingModel, BaseViewHolder> {

    public SettingAdapter(List<SettingModel> data) {
        super(R.layout.item_setting_layout, data);
    }

    @Override
    protected void convert(BaseViewHolder holder, SettingModel item) {
        holder.setImageResource(R.id.itemIcon, item.resId);
        holder.setText(R.id.itemName, item.settingName);
    }

}
