/*
 * Fetches one page of the ECG file list through ApiRequest and turns the response into
 * EcgFileModel objects for the view. A result code of "200" with an object body leads to
 * loadDataSuccess. A network error, any other code, or a body that cannot be read as a JSON object
 * leads to loadDataError. Every callback checks mView for null before calling it.
 */
package com.norvorix.singlelead.app.data;

import android.content.Context;

import com.norvorix.singlelead.http.ApiRequest;
import com.norvorix.singlelead.http.HttpResult;
import com.norvorix.singlelead.http.HttpSubscriber;
import com.norvorix.singlelead.model.EcgFileModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataPresenter extends DataContract.Presenter {

    public DataPresenter(DataContract.View view) {
        super(view);
    }

    @Override
    void getEcgFileList(Context context, int leadNum, int pageIndex) {
        ApiRequest.getEcgFileList(context, leadNum, pageIndex, new HttpSubscriber() {
            @Override
            public void onError(Throwable e) {
                // The base subscriber's handling runs first, and then the view is told the request
                // failed.
                super.onError(e);
                if (mView != null) {
                    mView.loadDataError();
                }
            }

            @Override
            public void onNext(HttpResult httpResult) {
                super.onNext(httpResult);
                // Only resultCode "200" is a success. Other codes call loadDataError.
                if ("200".equals(httpResult.resultCode)) {
                    try {
                        List<EcgFileModel> list = new ArrayList<>();
                        // resultData is serialized back to JSON with Gson so org.json can read it.
                        // If it is not a JSON object, the constructor throws JSONException and the
                        // view gets loadDataError.
                        String json = new Gson().toJson(httpResult.resultData);
                        JSONObject data = new JSONObject(json);

                        // A missing or empty "datas" array gives an empty list, which is still
                        // reported as a success. For example, {"datas":[{...},{...}]} yields two
                        // models.
                        JSONArray datas = data.optJSONArray("datas");
                        if (datas != null && datas.length() > 0) {
                            for (int i = 0; i < datas.length(); i++) {
                                JSONObject jsonObject = datas.optJSONObject(i);
                                String itemJson = String.valueOf(jsonObject);
                                // Each array element is converted to a string and parsed into its
                                // own EcgFileModel.
                                EcgFileModel model = new Gson().fromJson(itemJson, new TypeToken<EcgFileModel>() {
                                }.getType());
                                list.add(model);
                            }
                        }

                        if (mView != null) {
                            mView.loadDataSuccess(list);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (mView != null) {
                            mView.loadDataError();
                        }
                    }
                } else {
                    if (mView != null) {
                        mView.loadDataError();
                    }
                }
            }
        });
    }
}
