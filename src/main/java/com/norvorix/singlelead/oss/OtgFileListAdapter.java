/*
 * Binds each MyUsbFile to an item_file_list1 row, showing its name, formatted size, last-modified
 * time, recordTime and upload status. The status text and colour follow isUpload. The activity
 * owns the list and its items, and calls notifyDataSetChanged after changing them.
 */
package com.norvorix.singlelead.oss;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvorix.singlelead.R;
import com.norvorix.singlelead.model.MyUsbFile;
import com.norvorix.singlelead.util.FileUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class OtgFileListAdapter extends BaseQuickAdapter<MyUsbFile, BaseViewHolder> {

    private Context context;
    /**
     * Shared by all instances; the pattern gives year/month/day hours:minutes, and it is used from
     * convert during row binding.
     */
    public final static SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");

    public OtgFileListAdapter(Context context, @Nullable List<MyUsbFile> data) {
        super(R.layout.item_file_list1, data);
        this.context = context;
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, MyUsbFile item) {
        helper.setText(R.id.fileName, item.usbFile.getName());
        helper.setText(R.id.fileSize, FileUtils.formatFileSize(item.usbFile.getLength()));
        helper.setText(R.id.updateTime, format.format(new Date(item.usbFile.lastModified())));
        helper.setText(R.id.recordTime, item.recordTime);
        // Both branches set the text and the colour, so a recycled row never keeps the previous
        // item's status.
        if(item.isUpload){
            helper.setText(R.id.textStatus, context.getString(R.string.uploaded));
            helper.setTextColor(R.id.textStatus, context.getResources().getColor(R.color.blue));
        }else{
            helper.setText(R.id.textStatus, context.getString(R.string.not_uploaded));
            helper.setTextColor(R.id.textStatus, context.getResources().getColor(R.color.colorText));
        }
    }
}
