/*
 * Loads the user's profile through ApiRequest.baseInfo and reports back to the view. A result code
 * of "200" whose data parses into a UserModel goes to baseInfoSuccess. A transport error, any
 * other code, or a JSONException goes to baseInfoError. Each callback checks mView first, so
 * nothing is delivered when it is null.
 */
package com.norvorix.singlelead.app.mine;

import android.content.Context;

import com.norvorix.singlelead.http.ApiRequest;
import com.norvorix.singlelead.http.HttpResult;
import com.norvorix.singlelead.http.HttpSubscriber;
import com.norvorix.singlelead.model.UserModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

public class MinePresenter extends MineContract.Presenter {

  public MinePresenter(MineContract.View rootView) {
    super(rootView);
  }

  @Override
  void baseInfo(Context context) {

    ApiRequest.baseInfo(
        context,
        new HttpSubscriber() {
          @Override
          public void onError(Throwable t) {
            super.onError(t);
            if (mView != null) {
              mView.baseInfoError();
            }
          }

          @Override
          public void onNext(HttpResult result) {
            super.onNext(result);
            // resultCode is compared as a string, so it must be exactly "200"; a null code falls
            // to the error branch.
            if ("200".equals(result.resultCode)) {
              try {
                // resultData is serialised back to JSON and parsed into a typed UserModel. A
                // JSONException counts as an error.
                JSONObject jsonData = new JSONObject(new Gson().toJson(result.resultData));
                Gson gson = new Gson();
                // String.valueOf on the JSONObject yields its JSON text, which Gson maps to
                // UserModel by field names.
                UserModel model =
                    gson.fromJson(String.valueOf(jsonData), new TypeToken<UserModel>() {}.getType());

                if (mView != null) {
                  mView.baseInfoSuccess(model);
                }
              } catch (JSONException e) {
                e.printStackTrace();
                if (mView != null) {
                  mView.baseInfoError();
                }
              }
            } else {
              if (mView != null) {
                mView.baseInfoError();
              }
            }
          }
        });
  }
}
