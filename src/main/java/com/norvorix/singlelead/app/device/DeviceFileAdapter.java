/*
 * Binds each device file to a list row showing its name, recording time, size and upload status;
 * the status is blue "uploaded" when exist is set and grey "not uploaded" otherwise.
 */
package com.norvorix.singlelead.app.device;

import com.norvorix.singlelead.R;
import com.norvorix.singlelead.event.FileNameEvent;
import com.norvorix.singlelead.util.FileUtils;
import com.norvorix.singlelead.util.TimeUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

public class DeviceFileAdapter extends BaseQuickAdapter<FileNameEvent, BaseViewHolder> {
    public DeviceFileAdapter(List<FileNameEvent> data) {
        super(R.layout.item_file_list2, data);
    }

    @Override
    protected void convert(BaseViewHolder holder, FileNameEvent item) {
        holder.setText(R.id.fileName, item.name);
        try {
            // time is multiplied by 1000 as a long before formatting. If formatting fails, the
            // error is only logged and the time text is not set for that row.
            holder.setText(R.id.recordTime, TimeUtils.recordTimeFormat.format(item.time * 1000L));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The raw size is turned into display text by FileUtils.formatFileSize.
        holder.setText(R.id.fileSize, FileUtils.formatFileSize(item.size));
        // exist is set by event SERVER_DEVICE_FILE_EXISTS in DeviceFileActivity.
        if(item.exist) {
            holder.setText(R.id.textStatus, getContext().getString(R.string.uploaded));
            holder.setTextColor(R.id.textStatus, getContext().getResources().getColor(R.color.blue));
        }
        else {
            holder.setText(R.id.textStatus, getContext().getString(R.string.not_uploaded));
            holder.setTextColor(R.id.textStatus, getContext().getResources().getColor(R.color.black9));
        }
    }
}
