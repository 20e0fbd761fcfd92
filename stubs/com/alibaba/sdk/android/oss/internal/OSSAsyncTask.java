/*
 * Stand-in for the Aliyun OSS OSSAsyncTask: a running upload of the OSSClient stand-in; cancel() stops it
 * before its next part.
 */
package com.alibaba.sdk.android.oss.internal;

public class OSSAsyncTask {

    private volatile boolean canceled;

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }
}
