/*
 * Implements the base-info presenter on top of the app's HTTP layer and turns server answers into
 * view callbacks. Profile fetch and update go through ApiRequest with an HttpSubscriber and act
 * only on a result code of "200". The image upload uses a Retrofit callback and reads the picture
 * name from the raw JSON body. Each view call checks mView for null first, so answers that arrive
 * after the view is gone are dropped.
 */
package com.norvorix.singlelead.app.account;

import android.content.Context;

import com.norvorix.singlelead.http.ApiRequest;
import com.norvorix.singlelead.http.HttpResult;
import com.norvorix.singlelead.http.HttpSubscriber;
import com.norvorix.singlelead.model.UserModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * @description: 基本信息API接口实现类
 */
public class BaseInfoPresenter extends BaseInfoContract.Presenter {

    public BaseInfoPresenter(BaseInfoContract.View view) {
        super(view);
    }

    @Override
    void baseInfo(Context context) {
        ApiRequest.baseInfo(context, new HttpSubscriber() {
            @Override
            public void onError(Throwable e) {
                super.onError(e);
            }

            @Override
            public void onNext(HttpResult response) {
                super.onNext(response);
                // Other result codes produce no view call here.
                if ("200".equals(response.resultCode)) {
                    try {
                        Gson gson = new Gson();
                        // resultData is turned into JSON with Gson and parsed again into
                        // UserModel. Wrapping it in JSONObject requires a JSON object; otherwise
                        // the JSONException is logged and the view gets no callback.
                        JSONObject parentObject = new JSONObject(gson.toJson(response.resultData));
                        String jsonString = String.valueOf(parentObject);
                        Type userModelType = new TypeToken<UserModel>() {}.getType();
                        UserModel data = gson.fromJson(jsonString, userModelType);
                        if (mView != null) {
                            mView.baseInfoSuccess(data);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    void uploadImage(File file) {
        ApiRequest.uploadImage(file, new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                ResponseBody responseBody = response.body();
                // Retrofit gives a null body for an error status, and then no view callback is
                // made.
                if (responseBody != null) {
                    try {
                        String responseString = responseBody.string();
                        JSONObject jsonObject = new JSONObject(responseString);

                        JSONObject parentObject = jsonObject.getJSONObject("resultData");

                        // optString yields an empty string when headPic is missing, and checkData
                        // then saves without a picture.
                        String headPic = parentObject.optString("headPic");
                        if (mView != null) {
                            mView.uploadImageSuccess(headPic);
                        }
                    } catch (IOException |JSONException e) {
                        e.printStackTrace();
                        if (mView != null) {
                            mView.showError();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (mView != null) {
                    mView.showError();
                }
            }
        });
    }

    @Override
    void updateInfo(Context context, HashMap<String, String> keyMap) {
        ApiRequest.updateInfo(context, keyMap, new HttpSubscriber() {
            @Override
            public void onStart() {
                // Loading is shown when the request starts and is hidden in both onError and
                // onNext.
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
            public void onNext(HttpResult response) {
                super.onNext(response);
                if (mView != null) {
                    mView.hideLoading();
                }
                if ("200".equals(response.resultCode)) {
                    if (mView != null) {
                        mView.showSuccess();
                        // Passes back the map that was sent, not server data; the view merges
                        // these values into its cache.
                        mView.uploadInfoSuccess(keyMap);
                    }
                }
            }
        });
    }

}
