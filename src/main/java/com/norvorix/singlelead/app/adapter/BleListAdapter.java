/*
 * Shows scanned Bluetooth LE devices in the same item_device_list rows as the bind history,
 * filling only the name and MAC fields; the online label in that layout is never set here.
 */
package com.norvorix.singlelead.app.adapter;

import com.norvorix.singlelead.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.clj.fastble.data.BleDevice;

import java.util.List;

public class BleListAdapter extends BaseQuickAdapter<BleDevice, BaseViewHolder> {

    public BleListAdapter(List<BleDevice> data) {
        super(R.layout.item_device_list, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, BleDevice item) {
        helper.setText(R.id.deviceName, item.getName());
        helper.setText(R.id.deviceMac, item.getMac());
    }

}
