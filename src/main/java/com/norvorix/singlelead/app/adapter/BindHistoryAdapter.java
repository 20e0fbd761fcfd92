/*
 * Binds a list of NorvorixDevice records into item_device_list rows, showing each device's name,
 * MAC and an online/offline label. The base quick adapter calls convert for each row it displays.
 * The Context kept from construction supplies the label strings and colors.
 */
package com.norvorix.singlelead.app.adapter;

import android.content.Context;

import com.norvorix.singlelead.R;
import com.norvorix.singlelead.model.NorvorixDevice;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

public class BindHistoryAdapter extends BaseQuickAdapter<NorvorixDevice, BaseViewHolder> {

    private Context mContext;

    public BindHistoryAdapter(Context context, List<NorvorixDevice> data) {
        super(R.layout.item_device_list, data);
        mContext = context;
    }

    @Override
    protected void convert(BaseViewHolder holder, NorvorixDevice item) {
        holder.setText(R.id.deviceName, item.name);
        holder.setText(R.id.deviceMac, item.mac);
        // The online flag sets the label text and its color together, blue for online and gray for
        // offline, so a recycled row never keeps the other state's color.
        if(item.online) {
            holder.setText(R.id.deviceOnline, mContext.getString(R.string.online));
            holder.setTextColor(R.id.deviceOnline,
                    mContext.getResources().getColor(R.color.blue));
        } else {
            holder.setText(R.id.deviceOnline, mContext.getString(R.string.offline));
            holder.setTextColor(R.id.deviceOnline,
                    mContext.getResources().getColor(R.color.colorGray));
        }

    }
}
