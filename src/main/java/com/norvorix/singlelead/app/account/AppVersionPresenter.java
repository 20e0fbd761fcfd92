/*
 * Downloads a file from a URL into a given local file on an OkHttp background thread, and reports
 * progress, failure and completion to the view on the main thread. downloadApk enqueues one
 * request. onResponse streams the body to disk in 1 KB chunks and posts a percentage after each
 * chunk. A non-success HTTP status or an I/O error while copying goes through onFailure, so the
 * view has one error path. Each view call is posted to the main looper and is skipped if mView is
 * null by then.
 */
package com.norvorix.singlelead.app.account;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * @description: 软件的版本管理
 */
public class AppVersionPresenter extends AppVersionContract.Presenter {

    public AppVersionPresenter(AppVersionContract.View view) {
        super(view);
    }

    @Override
    void downloadApk(String url, File apkFile) {
        OkHttpClient client = new OkHttpClient();
        // Callbacks arrive on OkHttp's worker thread, so this handler carries every view update
        // back to the UI thread.
        Handler main = new Handler(Looper.getMainLooper());
        Request request = new Request.Builder().url(url).build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> {
                    if (null != mView) {
                        mView.downloadError();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    // Reuses onFailure so that an error status gives the same downloadError as a
                    // network failure.
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                long totalSize = response.body().contentLength();
                try (InputStream inputStream = response.body().byteStream();
                     FileOutputStream fileOutputStream = new FileOutputStream(apkFile)) {
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    long totalRead = 0;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, bytesRead);
                        // Percentage example: for a 2,000,000-byte body, after 500,000 bytes
                        // 100*500000/2000000 gives 25. The multiply is done in long before the
                        // cast.
                        totalRead += bytesRead;
                        // An unknown length (-1) shows no progress.
                        int progress = totalSize > 0 ? (int) (100 * totalRead / totalSize) : 0;
                        main.post(() -> {
                            // 更新进度条的UI
                            if (null != mView) {
                                mView.downloadProgress(progress);
                            }
                        });
                    }
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                // Posted only after the try block has closed both streams, so the path handed to
                // the view names a file that is fully written.
                main.post(() -> {
                    if (null != mView) {
                        mView.downloadFinish(apkFile.getAbsolutePath());
                    }
                });
            }
        });
    }
}
