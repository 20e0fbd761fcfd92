/* Stand-in for the Aliyun OSS upload callbacks: what the OSSClient stand-in reports of one upload. */
package com.alibaba.sdk.android.oss.callback;

public interface OSSUploadCallback {

    /** Bytes sent so far of the file's total, after each part. */
    void onProgress(long currentSize, long totalSize);

    void onSuccess();

    void onFailure(Exception e);
}
