/*
 * Shows the ECG files stored on the server for lead count 1, one page at a time. Pull-to-refresh
 * resets pageIndex to 1, and load-more increments it. The presenter's callbacks then use pageIndex
 * to decide whether to replace or append the list and which indicator to stop. A page with fewer
 * than 10 items is taken as the last one. A failed load-more undoes its page increment.
 */
package com.norvorix.singlelead.app.data;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvorix.singlelead.R;
import com.norvorix.singlelead.app.adapter.DataEcgFileAdapter;
import com.norvorix.singlelead.common.MvpBaseFragment;
import com.norvorix.singlelead.model.EcgFileModel;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class DataServerFragment extends MvpBaseFragment<DataContract.Presenter> implements DataContract.View {
    private SmartRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private DataEcgFileAdapter ecgFileAdapter;
    /**
     * Pages are numbered from 1. The callbacks read this value to tell a first-page load from a
     * load-more.
     */
    private int pageIndex = 1;
    private List<EcgFileModel> fileList;
    public static final int leadNum = 1;

    @Override
    protected void initView() {
        refreshLayout = findView(R.id.refreshLayout);
        recyclerView = findView(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
    }

    @Override
    protected void initData() {
        fileList = new ArrayList<>();
        ecgFileAdapter = new DataEcgFileAdapter(requireActivity(), fileList);
        recyclerView.setAdapter(ecgFileAdapter);
        View view = LayoutInflater.from(requireActivity()).inflate(R.layout.layout_empty_view, null);
        TextView textTips = view.findViewById(R.id.textTips);
        textTips.setText(R.string.no_ecg_file);
        ecgFileAdapter.setEmptyView(view);
        // The first load has no refresh animation, but loadDataSuccess still calls finishRefresh
        // because pageIndex is 1.
        mPresenter.getEcgFileList(requireActivity(), leadNum, pageIndex);
    }

    public void refreshData() {
        // autoRefresh fires the refresh listener, which resets pageIndex to 1 before fetching.
        refreshLayout.autoRefresh();
    }

    @Override
    protected void initListener() {
        refreshLayout.setOnRefreshListener(refreshLayout -> {
            pageIndex = 1;
            mPresenter.getEcgFileList(requireActivity(), leadNum, pageIndex);
        });

        refreshLayout.setOnLoadMoreListener(refreshLayout -> {
            pageIndex++;
            mPresenter.getEcgFileList(requireActivity(), leadNum, pageIndex);
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_recyclerview_with_refresh;
    }

    @Override
    protected DataContract.Presenter getPresenter() {
        return new DataPresenter(this);
    }

    @Override
    public void loadDataSuccess(List<EcgFileModel> list) {
        // For example, page 1 returns 10 items and replaces the list, and load-more stays enabled.
        // Page 2 then returns 4 items, which are appended for 14 in total.
        if (pageIndex == 1) {
            fileList.clear();
            refreshLayout.finishRefresh();
        } else {
            refreshLayout.finishLoadMore();
        }
        fileList.addAll(list);
        ecgFileAdapter.notifyDataSetChanged();

        // A page with fewer than 10 items, an empty one included, turns off further load-more.
        if (list.size() < 10) {
            refreshLayout.finishLoadMoreWithNoMoreData();
        }
    }

    @Override
    public void loadDataError() {
        // Rolling back the page makes the next load-more request the same page again. For example,
        // a failed page 3 sets pageIndex back to 2.
        if (pageIndex > 1) {
            pageIndex--;
            refreshLayout.finishLoadMore();
        } else {
            refreshLayout.finishRefresh();
        }
    }
}
