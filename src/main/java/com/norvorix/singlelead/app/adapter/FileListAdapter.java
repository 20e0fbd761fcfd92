/*
 * Shows ECG files with name, size, last-modified time, record duration and an upload status line.
 * The status text and color are chosen from the model's UploadState, and an UPLOADING row also
 * shows the model's progress value as a percentage.
 */
package com.norvorix.singlelead.app.adapter;

import android.content.Context;

import com.norvorix.singlelead.R;
import com.norvorix.singlelead.model.EcgDataModel;
import com.norvorix.singlelead.model.UploadState;
import com.norvorix.singlelead.util.FileUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class FileListAdapter extends BaseQuickAdapter<EcgDataModel, BaseViewHolder> {

    private Context context;
    private int fileType = 0;

    /**
     * A single static formatter shared by all instances uses the device's default locale and time
     * zone. It turns a file's lastModified milliseconds into year/month/day and 24-hour time.
     */
    public static final SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");

    public FileListAdapter(Context context, List<EcgDataModel> data) {
        super(R.layout.item_file_list1, data);
        this.context = context;
    }

    @Override
    protected void convert(BaseViewHolder helper, EcgDataModel item) {
        helper.setText(R.id.fileName, item.file.getName());
        helper.setText(R.id.fileSize, FileUtils.formatFileSize(item.file.length()));
        helper.setText(R.id.updateTime, format.format(new Date(item.file.lastModified())));
        helper.setText(R.id.recordTime, item.recordTime);
        // States are tested in order. Any state that matches none of them, null included, falls
        // through to the gray "click to upload" text.
        if(item.state == UploadState.UPLOADING) {
            helper.setText(R.id.textStatus,
                    String.format(context.getString(R.string.uploading_s), String.valueOf(item.progress) + "%"));
            helper.setTextColor(R.id.textStatus, context.getResources().getColor(R.color.colorText));
        } else if(item.state == UploadState.FINISH) {
            helper.setText(R.id.textStatus, R.string.upload_done);
            helper.setTextColor(R.id.textStatus, context.getResources().getColor(R.color.blue));
        } else if(item.state == UploadState.FAIL) {
            helper.setText(R.id.textStatus, R.string.upload_fail);
            helper.setTextColor(R.id.textStatus, context.getResources().getColor(R.color.red));
        } else if(item.state == UploadState.EXIST) {
            helper.setText(R.id.textStatus, R.string.uploaded);
            helper.setTextColor(R.id.textStatus, context.getResources().getColor(R.color.blue));
        } else {
            helper.setText(R.id.textStatus, R.string.click_to_upload);
            helper.setTextColor(R.id.textStatus, context.getResources().getColor(R.color.colorGray));
        }
    }

}
