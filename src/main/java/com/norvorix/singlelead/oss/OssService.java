/*
 * Starts an asynchronous multipart upload of one file and reports its course over EventBus rather
 * than through a caller callback. Any subscriber can follow it by the action codes the caller
 * picks. The start event is posted on the calling thread before the upload is handed to the
 * client. Progress, success and failure events come later from the client's callbacks. The
 * returned task is the client's handle to that running upload.
 */
package com.norvorix.singlelead.oss;

import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.callback.OSSUploadCallback;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.norvorix.singlelead.AppConfig;
import com.norvorix.singlelead.event.MsgEvent;
import com.norvorix.singlelead.model.EcgDataModel;

import org.greenrobot.eventbus.EventBus;

import java.io.File;

/**
 * Uploads ECG files to OSS. Posts one MsgEvent each for start, progress, success and failure, with
 * the actions the caller gives: start/success/failure carry the File, progress an EcgDataModel
 * (file and progress 0-100).
 */
public class OssService {

    public OSSAsyncTask asyncMultipartUpload(String objectKey, File file, int startAct, int progressAct,
                                             int successAct, int failAct) {
        // Posted first, so subscribers see the start before any progress event for the same file.
        EventBus.getDefault().post(new MsgEvent<>(startAct, file));
        // A new client is built for every upload from AppConfig.serverUrl().
        return new OSSClient(AppConfig.serverUrl()).asyncMultipartUpload(objectKey, file, new OSSUploadCallback() {
            @Override
            public void onProgress(long currentSize, long totalSize) {
                // A fresh model is created for each progress report, so subscribers get a new
                // object every time rather than an updated shared one.
                EcgDataModel model = new EcgDataModel();
                model.file = file;
                // Multiplying in long before dividing keeps the integer percent exact. For
                // example, 512 of 2048 bytes gives 51200 / 2048 = 25.
                model.progress = (int) (100 * currentSize / totalSize);
                EventBus.getDefault().post(new MsgEvent<>(progressAct, model));
            }

            @Override
            public void onSuccess() {
                EventBus.getDefault().post(new MsgEvent<>(successAct, file));
            }

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                // The failure event carries only the File; the exception itself is only printed.
                EventBus.getDefault().post(new MsgEvent<>(failAct, file));
            }
        });
    }
}
