/*
 * Report list screen that asks the presenter for pages of reports filtered by report type and a
 * date range, and shows them in a pull-to-refresh list. pageIndex, reportType, startTime and
 * endTime are shared by every trigger: pull to refresh, load more, the month popup, the type
 * popup, the calendar popup and returning from the mall page. Each trigger resets or advances
 * pageIndex before calling getReportList. The presenter answers with loadReportSuccess or
 * loadReportError, and both use pageIndex to decide whether the list is replaced or appended to.
 * Tapping a report opens ReportDetailActivity, and the analysis button checks an order through the
 * presenter before opening a web page.
 */
package com.norvorix.singlelead.app.report;

import android.app.Activity;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvorix.singlelead.R;
import com.norvorix.singlelead.app.adapter.ReportListAdapter;
import com.norvorix.singlelead.app.mall.WebViewActivity;
import com.norvorix.singlelead.common.MvpBaseFragment;
import com.norvorix.singlelead.model.ReportModel;
import com.norvorix.singlelead.model.UserModel;
import com.norvorix.singlelead.util.ACache;
import com.norvorix.singlelead.view.ProgressView;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.popup.QMUIPopup;
import com.qmuiteam.qmui.widget.popup.QMUIPopups;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 报告界面
 */
public class ReportFragment extends MvpBaseFragment<ReportContract.Presenter> implements ReportContract.View {

    private RecyclerView recyclerView;
    private SmartRefreshLayout refreshLayout;
    private List<ReportModel> reportList;
    private ReportListAdapter listAdapter;
    private QMUITopBar topBar;
    private TextView textMonth;
    private TextView textType;
    private QMUIPopup popupTime;
    private QMUIPopup popupType;
    private QMUIPopup calendarPopup;
    /**
     * One-based page number. Page 1 replaces the list, and higher pages are appended to it.
     */
    private int pageIndex = 1;
    /**
     * Both bounds use the yyyy-MM-dd format. They are empty strings when the last month option
     * (position 4) is chosen.
     */
    private String startTime;
    private String endTime;
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Selected month option. The default 0 matches the current-month range that initData sets.
     */
    private int timeIndex = 0;
    /**
     * The selected type position, together with the report type sent to the server. reportType is
     * always position + 1, so the default typeIndex 3 agrees with reportType 4.
     */
    private int typeIndex = 3;
    private int reportType = 4;
    private PopupCalendarView calendarView;
    private ProgressView progressView;
    private UserModel userModel;

    @Override
    protected ReportContract.Presenter getPresenter() {
        return new ReportPresenter(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_report;
    }

    @Override
    protected void initView() {

        recyclerView = findView(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        refreshLayout = findView(R.id.refreshLayout);

        topBar = findView(R.id.topBar);
        topBar.setBackgroundColor(getResources().getColor(R.color.white));
        topBar.setTitle(getResources().getString(R.string.report));

        textMonth = findView(R.id.textMonth);
        textType = findView(R.id.textType);
        progressView = findView(R.id.progressView);

    }

    @Override
    protected void initData() {

        // Cached user; its phone and userId are used later to build the mall page URL.
        userModel = (UserModel) ACache.get(requireActivity()).getAsObject("user_model");
        reportList = new ArrayList<>();
        listAdapter = new ReportListAdapter(requireActivity(), reportList);
        recyclerView.setAdapter(listAdapter);
        // The adapter shows this view whenever reportList is empty.
        View emptyView = LayoutInflater.from(requireActivity()).inflate(R.layout.layout_empty_view, null);
        TextView textTips = emptyView.findViewById(R.id.textTips);
        textTips.setText(R.string.empty_data);
        listAdapter.setEmptyView(emptyView);

        Calendar calendar = Calendar.getInstance();
        // The default range runs from the first day of the current month to today. Today's
        // yyyy-MM-dd string is split on "-", and the year and month are kept with the day set to
        // 01.
        endTime = format.format(calendar.getTime());
        String[] arr = endTime.split("-");
        startTime = arr[0] + "-" + arr[1] + "-01";
        getReportList();


    }

    private void getReportList() {
        // Sends the current filter state. Every caller sets pageIndex and the range first.
        mPresenter.getReportList(reportType, startTime, endTime, pageIndex);
    }

    @Override
    protected void initListener() {
        textMonth.setOnClickListener(this);
        textType.setOnClickListener(this);

        topBar.addRightImageButton(R.drawable.ic_baseline_calendar, R.id.right).setOnClickListener(v -> showCalendarPopup());

        // Pull to refresh always goes back to page 1 and keeps the current filters.
        refreshLayout.setOnRefreshListener(refreshLayout -> {
            pageIndex = 1;
            getReportList();
        });

        // Load more moves to the next page. loadReportError moves pageIndex back if this request
        // fails.
        refreshLayout.setOnLoadMoreListener(refreshLayout -> {
            pageIndex += 1;
            getReportList();
        });

        // Tapping a row and tapping its watch button send the same extras, which
        // ReportDetailActivity uses to build its cache file name.
        listAdapter.setOnItemClickListener((adapter, view, position) -> {
            ReportModel reportModel = (ReportModel) adapter.getItem(position);
            Intent intent = new Intent(requireActivity(), ReportDetailActivity.class);
            intent.putExtra("fileName", reportModel.fileName);
            intent.putExtra("id", reportModel.id);
            intent.putExtra("ecgType", reportModel.ecgType);
            intent.putExtra("time", reportModel.uploadTime);
            intent.putExtra("aiStatus", reportModel.aiStatus);
            startActivity(intent);
        });

        listAdapter.setOnItemChildClickListener((adapter, view, position) -> {
            ReportModel reportModel = (ReportModel) adapter.getItem(position);
            if (view.getId() == R.id.reportWatch) {
                Intent intent = new Intent(requireActivity(), ReportDetailActivity.class);
                intent.putExtra("fileName", reportModel.fileName);
                intent.putExtra("id", reportModel.id);
                intent.putExtra("ecgType", reportModel.ecgType);
                intent.putExtra("time", reportModel.uploadTime);
                intent.putExtra("aiStatus", reportModel.aiStatus);
                startActivity(intent);
            }

            if (view.getId() == R.id.reportAnalysis) {
                // Rows with isOpen 0 ignore the analysis button. Otherwise the presenter checks
                // the order and then calls orderByReportIdSuccess or orderByReportIdError.
                if (reportModel.isOpen == 0) return;
                mPresenter.isOrderByReportId(reportModel);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.textMonth: {
                // The popup is built once, at full screen width, and reused on every later tap.
                if (popupTime == null) {
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    requireActivity().getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
                    PopupTimeView popupView = new PopupTimeView(requireActivity());
                    popupView.setOnTimeSelectListener((position, item) -> {
                        if (popupTime != null) {
                            popupTime.dismiss();
                        }

                        // Choosing the option that is already selected only closes the popup and
                        // starts no new request.
                        if (timeIndex != position) {
                            timeIndex = position;
                            textMonth.setText(item.arg1);

                            pageIndex = 1;
                            // A new filter starts again from page 1, so load more is turned back
                            // on after an earlier no-more-data state.
                            refreshLayout.setEnableLoadMore(true);
                            progressView.setVisibility(View.VISIBLE);
                            getTimeAndReport(position);

                        }
                    });

                    popupTime = QMUIPopups.popup(requireActivity(), displayMetrics.widthPixels)
                            .preferredDirection(QMUIPopup.DIRECTION_BOTTOM)
                            .offsetYIfBottom(38)
                            .dimAmount(0.6f)
                            .radius(6)
                            .shadow(true)
                            .arrow(false)
                            .view(popupView);

                }
                popupTime.show(findView(R.id.center));
                break;
            }

            case R.id.textType: {
                if (popupType == null) {
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    requireActivity().getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
                    PopupTypeView popupView = new PopupTypeView(requireActivity());
                    popupView.setOnTimeSelectListener((position, item) -> {
                        if (popupType != null) {
                            popupType.dismiss();
                        }

                        if (typeIndex != position) {
                            typeIndex = position;
                            textType.setText(item.arg1);

                            pageIndex = 1;
                            // The type popup's position maps to the server type by adding one, so
                            // position 0 becomes type 1.
                            reportType = position + 1;
                            refreshLayout.setEnableLoadMore(true);
                            progressView.setVisibility(View.VISIBLE);
                            getReportList();

                        }
                    });

                    popupType = QMUIPopups.popup(requireActivity(), displayMetrics.widthPixels)
                            .preferredDirection(QMUIPopup.DIRECTION_BOTTOM)
                            .offsetYIfBottom(38)
                            .dimAmount(0.6f)
                            .radius(6)
                            .shadow(true)
                            .arrow(false)
                            .view(popupView);

                }
                popupType.show(findView(R.id.center));
                break;
            }
        }
    }

    /**
     * Starts a refresh through the refresh layout, which runs the refresh listener above and so
     * reloads page 1.
     */
    public void refreshPage() {
        refreshLayout.autoRefresh();
    }

    @Override
    public void orderByReportIdError(String errorMessage) {
        new QMUIDialog.MessageDialogBuilder(requireActivity())
                .setMessage(errorMessage)
                .addAction(getString(R.string.sure), (dialog, which) -> {
                    dialog.dismiss();
                })
                .create().show();
    }

    @Override
    public void orderByReportIdSuccess(ReportModel reportModel) {
        // Query parameters for the mall product page. They carry the cached user's phone and id
        // and the report id sent back by the presenter.
        String params = "id=23" +
                "&appKey=YOUR_APP_KEY" +
                "&userPhone=" + userModel.phone +
                "&userId=" + userModel.userId +
                "&reportId=" + reportModel.id +
                "&from=android";
        String targetUrl = "https://mall.shop-service.example/shopDetails?" + params;
        System.out.println("url=" + targetUrl);
        Intent intent = new Intent(requireActivity(), WebViewActivity.class);
        intent.putExtra("url", targetUrl);
        intent.putExtra("showTitle", true);
        intent.putExtra("title", getString(R.string.goods_detail));
        // Request code 11 is matched in onActivityResult to reload the list when the page returns
        // RESULT_OK.
        startActivityForResult(intent, 11);
    }

    @Override
    public void loadReportSuccess(List<ReportModel> reportModels) {
        progressView.setVisibility(View.GONE);
        // On page 1 the old rows are cleared and the refresh animation ends; on later pages only
        // the load-more animation ends.
        if (pageIndex == 1) {
            reportList.clear();
            refreshLayout.finishRefresh();
        } else {
            refreshLayout.finishLoadMore();
        }
        reportList.addAll(reportModels);
        listAdapter.notifyDataSetChanged();
        // A page with fewer than 10 items is treated as the last one. For example, 7 items on page
        // 3 stop further load-more requests, and an empty first page does the same.
        if (reportModels.size() < 10) {
            refreshLayout.finishLoadMoreWithNoMoreData();
        }
    }

    @Override
    public void loadReportError() {
        progressView.setVisibility(View.GONE);
        // A failed load-more moves the page number back. For example, if page 3 fails, pageIndex
        // returns to 2, so the next load more asks for page 3 again.
        if (pageIndex > 1) {
            pageIndex -= 1;
            refreshLayout.finishLoadMore();
        } else {
            refreshLayout.finishRefresh();
        }
    }

    private void showCalendarPopup() {
        // The calendar popup is also created lazily and reused. Its listener reads calendarPopup,
        // which has been assigned by the time either button can be pressed.
        if (calendarPopup == null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            requireActivity().getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
            calendarView = new PopupCalendarView(requireActivity());
            calendarView.setClickListener(new PopupCalendarView.ClickListener() {
                @Override
                public void cancel() {
                    calendarPopup.dismiss();
                }

                @Override
                public void sure(CalendarDay start, CalendarDay end) {
                    calendarPopup.dismiss();
                    pageIndex = 1;
                    // The picked days replace the range directly. timeIndex and the month label
                    // keep their old values.
                    startTime = format.format(start.getCalendar().getTime());
                    endTime = format.format(end.getCalendar().getTime());
                    System.out.println("startTime = " + startTime + ",endTime=" + endTime);
                    progressView.setVisibility(View.VISIBLE);
                    getReportList();
                }
            });

            calendarPopup = QMUIPopups.popup(requireActivity(), displayMetrics.widthPixels)
                    .preferredDirection(QMUIPopup.DIRECTION_BOTTOM)
                    .offsetYIfBottom(78)
                    .dimAmount(0.6f)
                    .radius(6)
                    .shadow(true)
                    .arrow(false)
                    .view(calendarView);
        }
        calendarPopup.show(findView(R.id.topBar));
    }

    /**
     * Turns a month option into a range ending today. Position 0 starts on the first of this
     * month. Positions 1 to 3 start the same day 1 to 3 months back; for example, position 2 goes
     * back two calendar months from today. Position 4 clears both bounds. Any other position
     * changes only endTime.
     */
    private void getTimeAndReport(int position) {
        Calendar calendar = Calendar.getInstance();
        endTime = format.format(calendar.getTime());
        System.out.println("endTime is " + endTime);

        if (position == 0) {
            String[] arr = endTime.split("-");
            startTime = arr[0] + "-" + arr[1] + "-01";
            System.out.println("startTime is " + startTime);
        } else if (position == 1) {
            calendar.add(Calendar.MONTH, -1);
            startTime = format.format(calendar.getTime());
            System.out.println("startTime is " + startTime);
        } else if (position == 2) {
            calendar.add(Calendar.MONTH, -2);
            startTime = format.format(calendar.getTime());
        } else if (position == 3) {
            calendar.add(Calendar.MONTH, -3);
            startTime = format.format(calendar.getTime());
        } else if (position == 4) {
            startTime = "";
            endTime = "";
        }

        progressView.setVisibility(View.VISIBLE);
        getReportList();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK return from the mall page started with request code 11 reloads the
        // first page.
        if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
            progressView.setVisibility(View.VISIBLE);
            pageIndex = 1;
            getReportList();
        }
    }
}
