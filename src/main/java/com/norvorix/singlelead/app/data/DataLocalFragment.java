/*
 * Lists the ECG files found in filesDir/ecg_data/, newest first, and shows on each row the upload
 * state and progress that arrive as EventBus messages. getFiles rebuilds the whole list from disk
 * and marks every file WAITING, so each reload drops any state that earlier events set. The
 * fragment receives events from onCreate until onDestroy. After an upload succeeds, it reloads its
 * own list and, one second later, asks the parent DataFragment to reload the server list.
 */
package com.norvorix.singlelead.app.data;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvorix.singlelead.R;
import com.norvorix.singlelead.app.adapter.DataEcgListAdapter;
import com.norvorix.singlelead.common.BaseFragment;
import com.norvorix.singlelead.event.EventAction;
import com.norvorix.singlelead.event.MsgEvent;
import com.norvorix.singlelead.model.EcgDataModel;
import com.norvorix.singlelead.model.UploadState;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DataLocalFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private SmartRefreshLayout refreshLayout;
    private DataEcgListAdapter ecgListAdapter;
    private List<EcgDataModel> ecgDataList;
    /**
     * Main-looper handler for the delayed reloads. onDestroy clears it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void initView() {
        recyclerView = findView(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        refreshLayout = findView(R.id.refreshLayout);
        // The whole folder is listed at once, so there is nothing to load as more.
        refreshLayout.setEnableLoadMore(false);
    }

    @Override
    protected void initData() {
        ecgDataList = new ArrayList<>();
        ecgListAdapter = new DataEcgListAdapter(requireActivity(), ecgDataList);
        recyclerView.setAdapter(ecgListAdapter);
        // Inflated without a parent and registered with the adapter as the view for an empty list.
        View view = LayoutInflater.from(requireActivity()).inflate(R.layout.layout_empty_view, null);
        TextView textTips = view.findViewById(R.id.textTips);
        textTips.setText(R.string.no_ecg_file);
        ecgListAdapter.setEmptyView(view);
        getFiles();
    }

    /**
     * Refills ecgDataList in place so the adapter, which holds the same list, sees the change. If
     * the folder does not exist, the old entries stay as they were.
     */
    private synchronized void getFiles() {
        String root = requireActivity().getFilesDir().getAbsolutePath();
        File folder = new File(root + "/ecg_data/");
        if (folder.exists()) {
            File[] files = folder.listFiles();
            ecgDataList.clear();
            if (files != null) {
                for (File file : files) {
                    EcgDataModel dataModel = new EcgDataModel();
                    // Every file starts as WAITING. Only later events move an entry to UPLOADING
                    // or FINISH.
                    dataModel.state = UploadState.WAITING;
                    dataModel.file = file;
                    ecgDataList.add(dataModel);
                }

                // The fourth '&'-separated field of each file name (the start time) is parsed as a
                // long and sorted descending, so "a&b&c&200" comes before "a&b&c&100". A name with
                // fewer than four fields or a non-numeric fourth field throws.
                Collections.sort(ecgDataList, (ecgData1, ecgData2) -> {
                    String[] names1 = ecgData1.file.getName().split("&");
                    String[] names2 = ecgData2.file.getName().split("&");
                    long date1 = Long.parseLong(names1[3]);
                    long date2 = Long.parseLong(names2[3]);
                    return Long.compare(date2, date1);
                });
                ecgListAdapter.notifyDataSetChanged();
            }
        }

        // The refresh indicator is stopped on every path, even when the folder is missing.
        refreshLayout.finishRefresh(true);
    }

    @Override
    protected void initListener() {
        // Pull-to-refresh rescans the folder, which also resets every row's upload state.
        refreshLayout.setOnRefreshListener(refreshLayout -> {
            getFiles();
        });
    }

    /**
     * Actions: OSS_FILE_UPLOAD_START (payload File), OSS_FILE_UPLOAD_PROGRESS (payload
     * EcgDataModel), OSS_FILE_UPLOAD_SUCCESS (payload File), and ECG_DATA_NEW_FILE, which reloads
     * the list. Entries are matched by file name only.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsgEvent(MsgEvent msgEvent) {
        // upload started
        if (EventAction.OSS_FILE_UPLOAD_START == msgEvent.getAction()) {
            // Only the first entry whose name matches is updated. A file that is not listed leaves
            // the list unchanged, but the adapter is still notified.
            File file = (File) msgEvent.getT();
            for (EcgDataModel dataModel : ecgDataList) {
                if (dataModel.file.getName().equals(file.getName())) {
                    dataModel.state = UploadState.UPLOADING;
                    break;
                }
            }
            ecgListAdapter.notifyDataSetChanged();
        }

        // upload progress
        if (EventAction.OSS_FILE_UPLOAD_PROGRESS == msgEvent.getAction()) {
            EcgDataModel currentData = (EcgDataModel) msgEvent.getT();
            for (EcgDataModel dataModel : ecgDataList) {
                if (dataModel.file.getName().equals(currentData.file.getName())) {
                    dataModel.state = UploadState.UPLOADING;
                    // The progress value is copied from the event's model onto the listed entry.
                    // The entry is matched by name, not by object identity.
                    dataModel.progress = currentData.progress;
                    break;
                }
            }
            ecgListAdapter.notifyDataSetChanged();
        }

        // upload finished
        if (EventAction.OSS_FILE_UPLOAD_SUCCESS == msgEvent.getAction()) {
            File file = (File) msgEvent.getT();
            for (EcgDataModel dataModel : ecgDataList) {
                if (dataModel.file.getName().equals(file.getName())) {
                    dataModel.state = UploadState.FINISH;
                    break;
                }
            }
            // The one-second delay keeps FINISH visible before getFiles resets all entries to
            // WAITING. onDestroy drops both tasks.
            handler.postDelayed(() -> {
                getFiles();
            }, 1000);

            handler.postDelayed(() -> {
                // getParentFragment is null when this fragment is not nested, and then the server
                // list is not refreshed.
                DataFragment dataFragment = (DataFragment) getParentFragment();
                if (dataFragment!=null){
                    dataFragment.refreshData();
                }
            }, 1000);
        }

        if (EventAction.ECG_DATA_NEW_FILE == msgEvent.getAction()){
            // A newly written file is picked up by a full rescan.
            getFiles();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Clearing pending callbacks stops a delayed getFiles from calling requireActivity after
        // the fragment is gone, which would throw.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_recyclerview_with_refresh;
    }
}
