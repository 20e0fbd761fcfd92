/*
 * Streams one HTTP GET response body into a file on an OkHttp worker thread. It reports start,
 * percent progress, success or failure through one listener. A single shared instance holds one
 * OkHttpClient, so every download reuses its connection pool and dispatcher.
 */
package com.norvorix.singlelead.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 文件下载：后台线程 GET，写入 saveDir/fileName；onDownloadStart 在调用线程，其余回调在下载线程上执行
 */
public class DownloadUtil {

    private static DownloadUtil downloadUtil;

    private final OkHttpClient okHttpClient = new OkHttpClient();

    /**
     * Synchronized lazy creation, so concurrent first calls still produce one instance.
     */
    public static synchronized DownloadUtil get() {
        if (downloadUtil == null) {
            downloadUtil = new DownloadUtil();
        }
        return downloadUtil;
    }

    public void download(String url, String saveDir, String fileName, OnDownloadListener listener) {
        // Runs on the caller's thread before the request is queued.
        listener.onDownloadStart();
        Request request = new Request.Builder().url(url).build();
        // enqueue returns at once. A listener that touches views has to switch to the main thread
        // itself.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failures such as no connection or a timeout arrive here. A reply with an
                // HTTP error status arrives in onResponse instead.
                listener.onDownloadFailed(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                File dir = new File(saveDir);
                // The mkdirs result is not checked. If it fails, opening the file below throws,
                // and that is reported through onDownloadFailed.
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File file = new File(dir, fileName);
                ResponseBody body = response.body();
                // This is -1 when the server sends no length. Progress is then skipped, and only
                // start and the final result are reported.
                long total = body.contentLength();
                long sum = 0;
                try (InputStream in = body.byteStream(); FileOutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                        sum += len;
                        if (total > 0) {
                            // Multiplying in long before dividing: 4096 of 8192 bytes gives 409600
                            // / 8192 = 50. Several reads can report the same percent.
                            listener.onDownloading((int) (sum * 100 / total));
                        }
                    }
                    out.flush();
                    // Success is reported inside the try, before both streams are closed by
                    // try-with-resources.
                    listener.onDownloadSuccess(file);
                } catch (IOException e) {
                    // Read and write errors arrive here; the partly written file is not removed.
                    listener.onDownloadFailed(e);
                }
            }
        });
    }

    public interface OnDownloadListener {

        void onDownloadStart();

        /**
         * @param progress 下载进度 0-100
         */
        void onDownloading(int progress);

        void onDownloadSuccess(File file);

        void onDownloadFailed(Exception e);
    }
}
