/*
 * Lists the current user's downloaded report files and lets the user open one or delete several.
 * getFileList parses each file name in the app's report_data folder into a ReportModel. It keeps
 * only those whose first field matches the stored user id. The activity and CacheDataAdapter share
 * one list instance, so each change to reportList shows up after a notify call. An edit toggle in
 * the top bar switches taps from opening a report to checking it, and shows the select-all and
 * delete bar.
 */
package com.norvorix.singlelead.app.setting.cache;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvorix.singlelead.R;
import com.norvorix.singlelead.app.report.ReportDetailActivity;
import com.norvorix.singlelead.common.BaseActivity;
import com.norvorix.singlelead.model.ReportModel;
import com.norvorix.singlelead.util.ACache;
import com.norvorix.singlelead.util.MUITopBar;
import com.norvorix.singlelead.util.ToastUtil;
import com.norvorix.singlelead.view.BaseFooterView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 缓存数据
 */
public class CacheDataActivity extends BaseActivity implements OnItemClickListener {
    private QMUITopBar topBar;

    private RecyclerView recyclerView;
    private CacheDataAdapter dataAdapter;

    private LinearLayout layoutEdit;
    private TextView textAll;
    private TextView textDelete;

    /**
     * Shared with the adapter through setEdit. It decides both row checkbox visibility and what an
     * item tap does.
     */
    private boolean isEdit = false;

    /**
     * The same list object is handed to the adapter. Adding or removing here changes what the
     * adapter shows, with no copying.
     */
    private List<ReportModel> reportList;
    private String userId;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_cache_data;
    }

    @Override
    protected void initView() {
        topBar = findViewById(R.id.topBar);
        recyclerView = findView(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        layoutEdit = findView(R.id.layoutEdit);
        textAll = findView(R.id.textAll);
        textDelete = findView(R.id.textDelete);
    }

    @Override
    protected void initData() {
        MUITopBar.init(this, topBar, getString(R.string.my_download), R.mipmap.icon_back, R.color.pageBackground);
        reportList = new ArrayList<>();
        dataAdapter = new CacheDataAdapter(reportList);
        recyclerView.setAdapter(dataAdapter);
        BaseFooterView footerView = new BaseFooterView(this);
        dataAdapter.addFooterView(footerView);

        // Must be loaded before getFileList, which compares each file's user field to it.
        userId = ACache.get(this).getAsString("user_id");
        getFileList();
    }

    @Override
    protected void initListener() {
        textAll.setOnClickListener(this);
        textDelete.setOnClickListener(this);
        dataAdapter.setOnItemClickListener(this);
        // Each tap flips edit mode. The button's label and the bottom bar follow in
        // setLayoutState.
        topBar.addRightTextButton(getResources().getString(R.string.edit), R.id.right).setOnClickListener(view -> {
            isEdit = !isEdit;
            dataAdapter.setEdit(isEdit);
            dataAdapter.notifyDataSetChanged();
            setLayoutState(view);
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.textAll) {
            // Marks every row checked, including rows already checked. The adapter redraws them
            // all afterwards.
            for (ReportModel report : reportList) {
                if (!report.isChecked) {
                    report.isChecked = true;
                }
            }
            dataAdapter.notifyDataSetChanged();
        } else if (v.getId() == R.id.textDelete) {
            List<ReportModel> selectList = new ArrayList<>();
            for (ReportModel report : reportList) {
                if (report.isChecked) {
                    selectList.add(report);
                }
            }
            // With nothing checked, a warning is shown and no confirmation dialog opens.
            if (selectList.size()==0){
                ToastUtil.showWarn(this,getString(R.string.no_files_selected));
                return;
            }
            new QMUIDialog.MessageDialogBuilder(this)
                    .setTitle(getResources().getString(R.string.delete_tips))
                    .setMessage(getResources().getString(R.string.after_deleted_download_again))
                    .addAction(getString(R.string.cancel), (dialog, index) -> {
                        dialog.dismiss();
                    })
                    .addAction(0, getResources().getString(R.string.sure), QMUIDialogAction.ACTION_PROP_NEGATIVE, (dialog, index) -> {
                        dialog.dismiss();
                        // Files are removed only after the user confirms. Cancel leaves both the
                        // list and the disk unchanged.
                        deleteFiles(selectList);
                    })
                    .create()
                    .show();
        }
    }

    /**
     * Removes each chosen model from the shared list, then deletes its file by the full name
     * recorded when the list was built. A file already gone is skipped without error.
     */
    private void deleteFiles(List<ReportModel> selectList) {
        for (ReportModel model : selectList) {
            reportList.remove(model);
            File deleteFile = new File(getFilesDir().getAbsolutePath() + "/report_data/", model.fullName);
            if (deleteFile.exists()) {
                deleteFile.delete();
            }
        }
        dataAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        ReportModel reportModel = (ReportModel) adapter.getItem(position);
        // In edit mode a tap only toggles that row's check mark, and only that row is redrawn.
        if (isEdit) {
            reportModel.isChecked = !reportModel.isChecked;
            dataAdapter.notifyItemChanged(position);
        } else {
            // Outside edit mode, the parsed name fields are passed to the detail screen under
            // these extra keys.
            Intent reportIntent = new Intent(this, ReportDetailActivity.class);
            reportIntent.putExtra("fileName", reportModel.fileName);
            reportIntent.putExtra("id", reportModel.id);
            reportIntent.putExtra("ecgType", reportModel.ecgType);
            reportIntent.putExtra("time", reportModel.uploadTime);
            reportIntent.putExtra("aiStatus", reportModel.aiStatus);
            this.startActivity(reportIntent);
        }
    }

    private void getFileList() {
        String applicationPath = getFilesDir().getAbsolutePath();
        File fileDir = new File(applicationPath + "//report_data/");
        if (fileDir.exists()) {
            File[] files = fileDir.listFiles();
            // If the folder does not exist, the list stays empty and nothing is refreshed.
            for (File file : files) {
                // 文件名格式: userId&id&ecgType+position&uploadTime&fileName&.pdf（position 为 1 表示 aiStatus 4）
                String[] names = file.getName().split("&");
                // Names with fewer than five fields are skipped, and fields past the fifth are
                // ignored.
                if (names.length >= 5) {
                    ReportModel model = new ReportModel();
                    model.userId = names[0];
                    model.id = names[1];
                    // Drops the trailing digit from the third field. For example, "holter1" gives
                    // the type "holter" and status "4", while "holter0" gives "holter" and "0".
                    model.ecgType = names[2].substring(0, names[2].length() - 1);
                    model.aiStatus = names[2].endsWith("1") ? "4" : "0";
                    model.uploadTime = names[3];
                    model.fileName = names[4];
                    model.size = file.length();
                    model.fullName = file.getName();
                    // Files of other users are parsed but left out of the list.
                    if (userId.equals(model.userId)) {
                        reportList.add(model);
                    }
                }
            }
            dataAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The top-bar label reads cancel while editing and edit otherwise. Leaving edit mode clears
     * all check marks, so the next edit session starts with none selected.
     */
    private void setLayoutState(View view) {
        if (isEdit) {
            ((TextView) view).setText(getResources().getString(R.string.cancel));
            layoutEdit.setVisibility(View.VISIBLE);
        } else {
            ((TextView) view).setText(getResources().getString(R.string.edit));
            layoutEdit.setVisibility(View.GONE);
            for (ReportModel report : reportList) {
                if (report.isChecked) {
                    report.isChecked = false;
                }
            }
            dataAdapter.notifyDataSetChanged();
        }
    }
}
