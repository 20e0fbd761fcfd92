/*
 * Presenter for the report screen: it runs two ApiRequest calls and passes their results to the
 * view. A result counts as a success only when resultCode equals "200"; any other code, and any
 * transport error, goes to the view's error method. getReportList turns resultData into a list of
 * ReportModel objects, and isOrderByReportId shows a loading state while the order check is in
 * flight. Every view call first checks that mView is not null.
 */
package com.norvorix.singlelead.app.report;

import com.norvorix.singlelead.http.ApiRequest;
import com.norvorix.singlelead.http.HttpResult;
import com.norvorix.singlelead.http.HttpSubscriber;
import com.norvorix.singlelead.model.ReportModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportPresenter extends ReportContract.Presenter {

    public ReportPresenter(ReportContract.View mView) {
        super(mView);
    }

    @Override
    void getReportList(int reportType, String startTime, String endTime, int pageIndex) {
        ApiRequest.reportList(reportType, startTime, endTime, pageIndex, new HttpSubscriber() {
            @Override
            public void onError(Throwable e) {
                // Network failures go to loadReportError, which lets the fragment end its
                // animations and move pageIndex back.
                super.onError(e);
                if (mView != null) {
                    mView.loadReportError();
                }
            }

            @Override
            public void onNext(HttpResult httpResult) {
                super.onNext(httpResult);
                if ("200".equals(httpResult.resultCode)) {
                    try {
                        List<ReportModel> list = new ArrayList<>();
                        // resultData is serialized with Gson whatever its type, so that org.json
                        // can read the "datas" array from the resulting text.
                        String json = new Gson().toJson(httpResult.resultData);
                        JSONObject jsonObject = new JSONObject(json);
                        JSONArray reportList = jsonObject.optJSONArray("datas");
                        // A missing or empty "datas" array gives an empty list, which is still
                        // reported as a success. The fragment then shows its empty view and stops
                        // load more.
                        if (reportList != null && reportList.length() > 0) {
                            for (int i = 0; i < reportList.length(); i++) {
                                JSONObject item = reportList.optJSONObject(i);
                                // Each array element is turned back into text and mapped to a
                                // ReportModel with Gson.
                                ReportModel model = new Gson().fromJson(String.valueOf(item), new TypeToken<ReportModel>() {
                                }.getType());
                                list.add(model);
                            }
                        }
                        if (mView != null) {
                            mView.loadReportSuccess(list);
                        }
                    } catch (JSONException e) {
                        // Unreadable JSON is handled the same way as a network error.
                        e.printStackTrace();
                        if (mView != null) {
                            mView.loadReportError();
                        }
                    }
                } else {
                    if (mView != null) {
                        mView.loadReportError();
                    }
                }
            }
        });
    }

    @Override
    void isOrderByReportId(ReportModel reportModel) {
        ApiRequest.isOrderByReportId(reportModel.id, new HttpSubscriber() {
            @Override
            public void onStart() {
                super.onStart();
                if (mView != null) {
                    mView.showLoading();
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if (mView != null) {
                    mView.hideLoading();
                }
            }

            @Override
            public void onNext(HttpResult httpResult) {
                if (mView != null) {
                    mView.hideLoading();
                }

                if ("200".equals(httpResult.resultCode)) {
                    if (mView != null) {
                        // The report passed in is handed back, so the view can use its id to build
                        // the product page URL.
                        mView.orderByReportIdSuccess(reportModel);
                    }
                } else {
                    if (mView != null) {
                        mView.orderByReportIdError(httpResult.resultMsg);
                    }
                }
            }
        });
    }
}
