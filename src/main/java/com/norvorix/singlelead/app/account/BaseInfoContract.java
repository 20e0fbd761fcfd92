/*
 * Defines the contract between the base-info screen and its presenter. The presenter side fetches
 * the profile, uploads a head picture and updates profile fields. The view side receives the
 * fetched model, the uploaded picture name and, after an update, the same key map that was sent,
 * so it can merge the values locally.
 */
package com.norvorix.singlelead.app.account;

import android.content.Context;

import com.norvorix.singlelead.common.BasePresenter;
import com.norvorix.singlelead.common.BaseView;
import com.norvorix.singlelead.model.UserModel;

import java.io.File;
import java.util.HashMap;

/**
 * @description: 基本信息API接口类
 */
public interface BaseInfoContract {
    abstract class Presenter extends BasePresenter<BaseInfoContract.View>{

        public Presenter(BaseInfoContract.View view) {
            super(view);
        }

        /**
         * 查询基本信息
         */
        abstract void baseInfo(Context context);

        /**
         * 上传头像
         */
        abstract void uploadImage(File file);

        /**
         * 修改基本信息
         */
        abstract void updateInfo(Context context, HashMap<String,String> keyMap);
    }

    interface View extends BaseView<BaseInfoContract.Presenter> {

        /**
         * 基本信息
         * @param data
         */
        void baseInfoSuccess(UserModel data);

        /**
         * 上传头像成功
         * @param content
         */
        void uploadImageSuccess(String content);

        /**
         * 修改信息成功
         */
        void uploadInfoSuccess(HashMap<String,String> keyMap);
    }
}
