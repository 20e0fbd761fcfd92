/*
 * Shows one report as a PDF, using a copy saved on the device when it exists and otherwise
 * downloading it from the server first. initData builds a cache file name from the user id and the
 * intent extras, then either renders that file straight away or starts DownloadUtil. The download
 * callbacks do not touch views; they post messages to MessageHandler, which shows progress,
 * renders the finished file or shows the error tips. Message codes are 0 for success with the
 * File, 1 for progress with an Integer and 2 for failure. initData depends on messageHandler
 * having been created in initView; while it is null, every callback drops its message.
 */
package com.norvorix.singlelead.app.report;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.norvorix.singlelead.AppConfig;
import com.norvorix.singlelead.R;
import com.norvorix.singlelead.common.BaseActivity;
import com.norvorix.singlelead.util.ACache;
import com.norvorix.singlelead.util.DownloadUtil;
import com.github.barteksc.pdfviewer.PDFView;
import com.qmuiteam.qmui.widget.QMUIProgressBar;
import com.qmuiteam.qmui.widget.QMUITopBar;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * 报告详情
 */
public class ReportDetailActivity extends BaseActivity {

    private QMUITopBar topBar;
    private PDFView pdfView;
    private QMUIProgressBar progressBar;
    /**
     * fileName, id, ecgType, time and aiStatus come from intent extras, and all of them go into
     * the cache file name, so any change in one of them points to a different file on disk.
     */
    private String fileName;
    private String id;
    private String ecgType;
    private String time;
    private TextView textTips;
    private String aiStatus;
    /**
     * Created in initView on the thread that runs it, so handleMessage runs on that thread's
     * looper and can update views.
     */
    private MessageHandler messageHandler;

    @Override
    protected void initView() {
        topBar = findView(R.id.topBar);
        topBar.setVisibility(View.VISIBLE);
        pdfView = findView(R.id.pdfView);
        progressBar = findView(R.id.progressBar);
        textTips = findView(R.id.textTips);
        topBar.setTitle(getString(R.string.report_detail));
        topBar.setBackgroundColor(getResources().getColor(R.color.pageBackground));
        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.back).setOnClickListener(v -> finish());

        messageHandler = new MessageHandler(this);
    }

    @Override
    protected void initData() {
        // The same cached user id is used in both the download URL and the local file name, so
        // saved reports are kept apart per user.
        String userId = ACache.get(this).getString("user_id");
        fileName = getIntent().getStringExtra("fileName");
        id = getIntent().getStringExtra("id");
        ecgType = getIntent().getStringExtra("ecgType");
        time = getIntent().getStringExtra("time");
        aiStatus = getIntent().getStringExtra("aiStatus");
        // When aiStatus equals "4" the flag is "1"; any other value, including null, gives "0".
        String artificialFlag = "4".equals(aiStatus) ? "1" : "0";
        // The server file is located by userId and fileName only; id, ecgType, time and the flag
        // affect only the local name.
        String url = AppConfig.serverUrl() + "/bmecg/data/reportByFile?userId=" + userId + "&fileId=" + fileName;

        // The flag is joined to ecgType with no separator. For example, userId "u1", id "7",
        // ecgType "2", aiStatus "4", time "t" and fileName "f" give "u1&7&21&t&f&.pdf". A report
        // whose aiStatus changes to or from "4" therefore gets a new name and is downloaded again.
        String localFileName = userId + "&" + id + "&" + ecgType + artificialFlag + "&" + time + "&" + fileName + "&.pdf";
        // Reports are kept under the app's internal files directory, in the report_data folder.
        String savePath = getFilesDir().getAbsolutePath() + "/report_data/";
        File localFile = new File(savePath, localFileName);

        // On a cache hit the progress bar is hidden and no network request is made.
        if (localFile.exists()) {
            progressBar.setVisibility(View.INVISIBLE);
            pdfView.fromFile(localFile)
                    .defaultPage(0)
                    .autoSpacing(true)
                    .onError(t -> {
                        // If the saved file cannot be rendered it is deleted, so the next visit
                        // downloads it again. The delete result is logged together with the error
                        // text.
                        Log.e("ReportDetailActivity", localFile.delete() + t.getMessage());
                        textTips.setVisibility(View.VISIBLE);
                    })
                    .load();
        } else {

            // The download is written to the same directory and name that was checked above, so
            // the next visit finds it as a cache hit.
            DownloadUtil.get().download(url, savePath, localFileName, new DownloadUtil.OnDownloadListener() {
                @Override
                public void onDownloadSuccess(File file) {
                    // Once the activity is destroyed, no message is posted and the finished file
                    // is simply left on disk.
                    if (messageHandler != null && !isDestroyed()) {
                        System.out.println("download success file path is " + file.getAbsolutePath());
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = file;
                        messageHandler.sendMessage(message);
                    }
                }

                @Override
                public void onDownloading(int progress) {
                    if (messageHandler != null && !isDestroyed()) {
                        System.out.println("progress is " + progress);
                        Message message = Message.obtain();
                        message.what = 1;
                        // The int is boxed into an Integer here and unboxed again in case 1 of
                        // handleMessage.
                        message.obj = progress;
                        messageHandler.sendMessage(message);
                    }
                }

                @Override
                public void onDownloadFailed(Exception e) {
                    if (messageHandler != null && !isDestroyed()) {
                        System.out.println("download failed");
                        Message message = Message.obtain();
                        message.what = 2;
                        messageHandler.sendMessage(message);
                    }
                }

                @Override
                public void onDownloadStart() {

                }
            });

        }
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Because the class is static, it holds no hidden reference to the activity; it reaches the
     * activity only through the weak reference below.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<ReportDetailActivity> mActivity;

        public MessageHandler(ReportDetailActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Success: hide the progress bar and render the downloaded file. If rendering
                    // fails, only the tips text is shown.
                    if (mActivity.get().progressBar != null) {
                        mActivity.get().progressBar.setVisibility(View.INVISIBLE);
                        File file = (File) msg.obj;
                        if (mActivity.get().pdfView != null) {
                            mActivity.get().pdfView.fromFile(file).defaultPage(0)
                                    .autoSpacing(true)
                                    .onError(t -> mActivity.get().textTips.setVisibility(View.VISIBLE))
                                    .load();
                        }
                    }
                    break;

                case 1:
                    if (mActivity.get().progressBar != null) {
                        // Casts the boxed Integer posted by onDownloading back to int.
                        int p = (int) msg.obj;
                        mActivity.get().progressBar.setProgress(p);
                    }
                    break;

                case 2:
                    // Failure: hide the progress bar and show the tips text in place of the PDF.
                    if (mActivity.get().progressBar != null) {
                        mActivity.get().progressBar.setVisibility(View.INVISIBLE);
                        mActivity.get().textTips.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pdf_view;
    }

}
