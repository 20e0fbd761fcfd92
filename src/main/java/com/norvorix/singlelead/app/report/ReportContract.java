/*
 * Pairs the report screen with its presenter. getReportList asks for the reports of one type
 * between a start and end time at a given page index, answered by loadReportSuccess or
 * loadReportError. isOrderByReportId acts on a single ReportModel, answered by
 * orderByReportIdSuccess with a model or by orderByReportIdError with a message.
 */
package com.norvorix.singlelead.app.report;

import com.norvorix.singlelead.common.BasePresenter;
import com.norvorix.singlelead.common.BaseView;
import com.norvorix.singlelead.model.ReportModel;

import java.util.List;

public interface ReportContract {

    interface View extends BaseView<Presenter> {

        //获取某个时间阶段的所有报告成功
        void loadReportSuccess(List<ReportModel> modelList);

        //获取某个时间阶段的所有报告失败
        void loadReportError();

        //生成某个报告成功
        void orderByReportIdSuccess(ReportModel model);

        //生成某个报告失败
        void orderByReportIdError(String message);
    }

    abstract class Presenter extends BasePresenter<View> {
        public Presenter(View view) {
            super(view);
        }

        //获取某个时间阶段的所有报告
        abstract void getReportList(int reportType, String startTime, String endTime, int pageIndex);

        //生成某个报告
        abstract void isOrderByReportId(ReportModel model);
    }
}
