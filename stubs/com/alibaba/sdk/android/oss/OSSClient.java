/*
 * Stand-in for the Aliyun OSS client: uploads a file to the object store of the server stand-in,
 * PUT {endpoint}/oss/{objectKey} with the file's bytes, sent in parts of PART_SIZE on a worker thread;
 * progress after each part, then success or failure, go to the callback (on that thread). A cancelled
 * upload stops before its next part and reports nothing.
 */
package com.alibaba.sdk.android.oss;

import com.alibaba.sdk.android.oss.callback.OSSUploadCallback;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class OSSClient {

    public static final int PART_SIZE = 64 * 1024;

    private final String endpoint;

    /** endpoint: base URL of the object store's server, e.g. http://127.0.0.1:8080 */
    public OSSClient(String endpoint) {
        this.endpoint = endpoint.endsWith("/") ? endpoint.substring(0, endpoint.length() - 1) : endpoint;
    }

    public OSSAsyncTask asyncMultipartUpload(String objectKey, File file, OSSUploadCallback callback) {
        OSSAsyncTask task = new OSSAsyncTask();
        Thread thread = new Thread(() -> {
            try {
                upload(task, objectKey, file, callback);
                callback.onSuccess();
            } catch (IOException e) {
                if (!task.isCanceled()) {
                    callback.onFailure(e);
                }
            }
        }, "oss-upload");
        thread.start();
        return task;
    }

    private void upload(OSSAsyncTask task, String objectKey, File file, OSSUploadCallback callback) throws IOException {
        StringBuilder path = new StringBuilder();
        for (String segment : objectKey.split("/")) {
            path.append('/').append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(endpoint + "/oss" + path).openConnection();
        try (InputStream in = new FileInputStream(file)) {
            long total = file.length();
            conn.setRequestMethod("PUT");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setFixedLengthStreamingMode(total);
            byte[] part = new byte[PART_SIZE];
            long sent = 0;
            try (OutputStream out = conn.getOutputStream()) {
                int n;
                while (!task.isCanceled() && (n = in.read(part)) > 0) {
                    out.write(part, 0, n);
                    out.flush();
                    sent += n;
                    callback.onProgress(sent, total);
                }
            }
            if (task.isCanceled()) {
                throw new IOException("cancelled");
            }
            int code = conn.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("object store answered HTTP " + code);
            }
        } finally {
            conn.disconnect();
        }
    }
}
