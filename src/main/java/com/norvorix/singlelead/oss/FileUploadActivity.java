/*
 * Lists the .ecg and .mss recordings in the app's ecg_external_storage folder, newest first, and
 * lets the user upload one at a time or delete one already uploaded. After listing, a feeder
 * thread hands each row to FileIfUploadThread on a single-thread executor, whose events fill
 * record times and mark rows the server reports as existing. A confirmed tap runs uploadFile,
 * which checks the server and then starts a multipart upload whose start, progress, success and
 * fail events arrive in onMsgEvent. Success marks the row finished and calls notifyServer with
 * metadata read from the file header. onDestroy unregisters, stops the executor and cancels the
 * recorded upload tasks.
 */
package com.norvorix.singlelead.oss;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.norvorix.singlelead.BaseApp;
import com.norvorix.singlelead.R;
import com.norvorix.singlelead.app.adapter.FileListAdapter;
import com.norvorix.singlelead.common.BaseActivity;
import com.norvorix.singlelead.event.EventAction;
import com.norvorix.singlelead.event.MsgEvent;
import com.norvorix.singlelead.http.ApiRequest;
import com.norvorix.singlelead.http.HttpResult;
import com.norvorix.singlelead.http.HttpSubscriber;
import com.norvorix.singlelead.model.EcgDataModel;
import com.norvorix.singlelead.model.UploadState;
import com.norvorix.singlelead.util.ACache;
import com.norvorix.singlelead.util.FileUtils;
import com.norvorix.singlelead.util.StringUtil;
import com.norvorix.singlelead.util.ToastUtil;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FileUploadActivity extends BaseActivity {
    private QMUITopBar topBar;
    private RecyclerView recyclerView;
    private FileListAdapter listAdapter;
    private List<EcgDataModel> fileList;
    private String path;
    private boolean isUploading = false;
    /**
     * Each started upload task is added here and none is removed, so onDestroy can cancel the ones
     * still marked as not cancelled.
     */
    private List<OSSAsyncTask> taskList = new ArrayList<>();
    /**
     * One worker runs the header checks one after another in submission order, and onDestroy shuts
     * it down.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private int position;

    @Override
    protected int getLayoutId() {
        return R.layout.layout_recyclerview_bar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Events from the checks and uploads reach onMsgEvent only between this registration and
        // the unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void initView() {
        // The folder initData scans, so every listed model points at a file inside it.
        path = getFilesDir().getAbsolutePath() + "/ecg_external_storage/";
        topBar = findView(R.id.topBar);
        topBar.setTitle(getString(R.string.local_data));
        recyclerView = findView(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void initData() {
        fileList = new ArrayList<>();
        listAdapter = new FileListAdapter(this, fileList);
        recyclerView.setAdapter(listAdapter);
        listAdapter.setEmptyView(R.layout.layout_empty_view);
        showLoading();
        File file = new File(path);
        if (file.exists()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    String fileName = f.getName();
                    // Hidden and zero-length files are skipped before the extension test. That
                    // test ignores case, so "A.ECG" and "b.mss" both qualify.
                    if (fileName.startsWith(".")) {
                        continue;
                    }
                    if (f.length() == 0) {
                        continue;
                    }
                    if (fileName.toLowerCase().endsWith(".ecg") || fileName.toLowerCase().endsWith(".mss")) {
                        EcgDataModel dataModel = new EcgDataModel();
                        dataModel.file = f;
                        dataModel.state = UploadState.WAITING;
                        fileList.add(dataModel);
                    }
                }
                // Newest lastModified comes first. The long difference is mapped to -1, 0 or 1
                // instead of being cast to int, so large gaps keep their sign. For example, o1
                // newer by 5000 ms gives 5000, which returns -1 and puts o1 first.
                Collections.sort(fileList, (o1, o2) -> {
                    long lastModifiedDiff = o1.file.lastModified() - o2.file.lastModified();
                    if (lastModifiedDiff > 0) {
                        return -1;
                    } else if (lastModifiedDiff == 0) {
                        return 0;
                    } else {
                        return 1;
                    }
                });
                listAdapter.notifyDataSetChanged();
            }
        }
        hideLoading();
        // Submits one check per file, 100 ms apart, going through a copy of the list, as rows may
        // be deleted meanwhile. An interrupt during the wait drops that file's check, and the loop
        // moves on to the next file; once the screen is closed the executor refuses the rest.
        List<EcgDataModel> models = new ArrayList<>(fileList);
        new Thread(() -> {
            for (EcgDataModel dataModel : models) {
                try {
                    Thread.sleep(100);
                    FileIfUploadThread task = new FileIfUploadThread(dataModel);
                    executorService.submit(task);
                } catch (InterruptedException | RejectedExecutionException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    protected void initListener() {
        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back).setOnClickListener(v -> finish());
        listAdapter.setOnItemClickListener((adapter, view, position) -> {
            // Only one upload may run. The flag is set when an upload is confirmed (and again on its
            // start and progress events) and cleared on success or failure, or when no upload starts.
            if (isUploading) {
                ToastUtil.showNormal(this, getString(R.string.please_wait_until_the_file_is_uploaded));
                return;
            }
            this.position = position;
            // Taps on a FINISH row are ignored. EXIST and FAIL rows can be tried again, and
            // uploadFile queries the server again for them.
            EcgDataModel dataModel = listAdapter.getItem(position);
            if (dataModel.state == UploadState.FINISH) {
                return;
            }
            new QMUIDialog.MessageDialogBuilder(this)
                    .setMessage(getResources().getString(R.string.are_you_sure_to_upload_this_file))
                    .addAction(getResources().getString(R.string.cancel), (dialog, index) -> dialog.dismiss())
                    .addAction(getResources().getString(R.string.sure), (dialog, index) -> {
                        dialog.dismiss();
                        // Set before the network query, so a second tap during the query is
                        // refused.
                        isUploading = true;
                        uploadFile(dataModel);
                    }).create().show();

        });
        listAdapter.setOnItemLongClickListener((adapter, view, position) -> {
            EcgDataModel dataModel = listAdapter.getItem(position);
            // Only rows whose upload finished can be deleted, and returning true consumes the long
            // press in both cases.
            if (dataModel.state != UploadState.FINISH) {
                return true;
            }
            new QMUIDialog.MessageDialogBuilder(this)
                    .setMessage(getResources().getString(R.string.are_you_sure_to_delete_this_file))
                    .addAction(getResources().getString(R.string.cancel), (dialog, index) -> dialog.dismiss())
                    .addAction(0, getResources().getString(R.string.sure),
                            QMUIDialogAction.ACTION_PROP_NEGATIVE, (dialog, index) -> {
                                dialog.dismiss();
                                // The row leaves the list only when the file was deleted from
                                // disk; a failed delete changes neither.
                                if (dataModel.file.delete()) {
                                    fileList.remove(dataModel);
                                    listAdapter.notifyDataSetChanged();
                                }
                            }).create().show();
            return true;
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsgEvent(MsgEvent event) {
        if (EventAction.OSS_FILE_UPLOAD_START_ONE_LEAD == event.getAction()) {
            isUploading = true;
            // The event carries a File: its upload has started.
            File file = (File) event.getT();
            // Here and in the other branches, rows are matched by file name and only the first
            // match is updated. An event for a file no longer listed changes no row.
            for (EcgDataModel dataModel : fileList) {
                if (dataModel.file.getName().equals(file.getName())) {
                    dataModel.state = UploadState.UPLOADING;
                    break;
                }
            }
            listAdapter.notifyDataSetChanged();
        }
        if (EventAction.OSS_FILE_UPLOAD_PROGRESS_ONE_LEAD == event.getAction()) {
            isUploading = true;
            // The event carries a model whose progress is copied onto the listed row.
            EcgDataModel dataModel = (EcgDataModel) event.getT();
            for (EcgDataModel model : fileList) {
                if (model.file.getName().equals(dataModel.file.getName())) {
                    model.state = UploadState.UPLOADING;
                    model.progress = dataModel.progress;
                    break;
                }
            }
            // Each progress event schedules its own refresh one second later on the main looper,
            // so the list trails the latest progress by about a second. The isFinishing check
            // stops these refreshes once the screen is closing.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (!isFinishing()) {
                    listAdapter.notifyDataSetChanged();
                }
            }, 1000);
        }
        if (EventAction.OSS_FILE_UPLOAD_SUCCESS_ONE_LEAD == event.getAction()) {
            isUploading = false;
            // The event carries the uploaded File. The row is marked finished before the server is told.
            File file = (File) event.getT();
            for (EcgDataModel dataModel : fileList) {
                if (dataModel.file.getName().equals(file.getName())) {
                    dataModel.state = UploadState.FINISH;
                    break;
                }
            }
            listAdapter.notifyDataSetChanged();
            // Runs on the main thread, as this subscriber uses ThreadMode.MAIN, and it reads the
            // whole file again.
            notifyServer(file);
        }
        if (EventAction.OSS_FILE_UPLOAD_FAIL_ONE_LEAD == event.getAction()) {
            isUploading = false;
            // The event carries the File whose upload failed; clearing the flag allows another tap.
            File file = (File) event.getT();
            for (EcgDataModel dataModel : fileList) {
                if (dataModel.file.getName().equals(file.getName())) {
                    dataModel.state = UploadState.FAIL;
                    break;
                }
            }
            listAdapter.notifyDataSetChanged();
        }
        if (EventAction.ECG_FILE_CREATE_TIME == event.getAction()) {
            // A background check has filled a row's recordTime.
            listAdapter.notifyDataSetChanged();
        }
        if (EventAction.SERVER_FILE_EXISTS == event.getAction()) {
            // The event carries the listed model object itself, so no name lookup is needed.
            EcgDataModel dataModel = (EcgDataModel) event.getT();
            // This also marks a row that is mid-upload, and a later start or progress event sets
            // it back to UPLOADING.
            dataModel.state = UploadState.EXIST;
            listAdapter.notifyDataSetChanged();
        }
    }

    private void uploadFile(EcgDataModel dataModel) {
        String fileName = dataModel.file.getName();
        // Reads the header again only for the user id. The version 1.1 block layout is read as in
        // FileIfUploadThread, while other layouts take the id at offset 16.
        byte[] fileBytes = FileUtils.readFile(dataModel.file);
        byte[] userIdBytes = new byte[16];
        byte[] fileMarkBytes = new byte[8];
        System.arraycopy(fileBytes, 0, fileMarkBytes, 0, fileMarkBytes.length);
        String fileMark = new String(fileMarkBytes).trim();
        if ("MDP-MSS".equals(fileMark)) {
            byte[] versionBytes = new byte[2];
            System.arraycopy(fileBytes, 12, versionBytes, 0, versionBytes.length);
            int v1 = versionBytes[0] & 0xff;
            int v2 = versionBytes[1] & 0xff;
            if (v1 == 1 && v2 == 1) {
                byte[] code5ByteLength = new byte[4];
                System.arraycopy(fileBytes, 20, code5ByteLength, 0, code5ByteLength.length);
                int code5Length = ((code5ByteLength[1] << 8) & 0xff00) | (code5ByteLength[0] & 0xff);
                System.out.println("code5 data len == " + code5Length);
                byte[] code5ByteData = new byte[code5Length];
                System.arraycopy(fileBytes, 24, code5ByteData, 0, code5ByteData.length);
                System.arraycopy(code5ByteData, 7, userIdBytes, 0, userIdBytes.length);
            }
        } else {
            System.arraycopy(fileBytes, 16, userIdBytes, 0, userIdBytes.length);
        }
        // The same lower-case hex id is both the server query key and part of the object path.
        String userId = StringUtil.byte2HexString(userIdBytes).toLowerCase();
        String objectName;
        // The object key is prefix/userId/fileName, with "timer" for the MDP-MSS layout and
        // "holter" otherwise. For example, a.ecg without the mark goes to holter/<id>/a.ecg.
        if ("MDP-MSS".equals(fileMark)) {
            objectName = "timer/" + userId + "/" + fileName;
        } else {
            objectName = "holter/" + userId + "/" + fileName;
        }
        ApiRequest.isServerFileExists(userId, fileName, new HttpSubscriber() {
            @Override
            public void onNext(HttpResult result) {
                // When the server reports the name, no upload starts: the flag is cleared so
                // another row can be tapped, and a toast names the file.
                if ("200".equals(result.resultCode)) {
                    isUploading = false;
                    Toast.makeText(FileUploadActivity.this, String.format(getString(R.string.file_name_exist), fileName), Toast.LENGTH_SHORT).show();
                    listAdapter.notifyDataSetChanged();
                } else {
                    OSSAsyncTask task = BaseApp.getInstance().ossService.asyncMultipartUpload(objectName, dataModel.file,
                            EventAction.OSS_FILE_UPLOAD_START_ONE_LEAD, EventAction.OSS_FILE_UPLOAD_PROGRESS_ONE_LEAD,
                            EventAction.OSS_FILE_UPLOAD_SUCCESS_ONE_LEAD, EventAction.OSS_FILE_UPLOAD_FAIL_ONE_LEAD);
                    // Kept so onDestroy can cancel uploads still running. The four actions passed
                    // above are the actions onMsgEvent handles.
                    taskList.add(task);
                }
            }

            @Override
            public void onError(Throwable e) {
                // A request error also clears the flag so a new tap is accepted, and the row keeps
                // its state.
                super.onError(e);
                isUploading = false;
            }
        });
    }

    private void notifyServer(File file) {
        byte[] startTimeBytes = new byte[6];
        byte[] userIdBytes = new byte[16];
        byte[] macBytes = new byte[6];
        byte[] leadNum = new byte[1];
        byte[] fileBytes = FileUtils.readFile(file);
        byte[] fileMarkBytes = new byte[8];
        System.arraycopy(fileBytes, 0, fileMarkBytes, 0, fileMarkBytes.length);
        String fileMark = new String(fileMarkBytes).trim();
        System.out.println("fileMark == " + fileMark);
        if ("MDP-MSS".equals(fileMark)) {
            byte[] versionBytes = new byte[2];
            System.arraycopy(fileBytes, 12, versionBytes, 0, versionBytes.length);
            int v1 = versionBytes[0] & 0xff;
            int v2 = versionBytes[1] & 0xff;
            System.out.println("version = " + v1 + "-" + v2);
            if (v1 == 1 && v2 == 1) {
                byte[] code5ByteLength = new byte[4];
                System.arraycopy(fileBytes, 20, code5ByteLength, 0, code5ByteLength.length);
                int code5Length = ((code5ByteLength[1] << 8) & 0xff00) | (code5ByteLength[0] & 0xff);
                System.out.println("code5 data len == " + code5Length);
                byte[] code5ByteData = new byte[code5Length];
                System.arraycopy(fileBytes, 24, code5ByteData, 0, code5ByteData.length);
                System.arraycopy(code5ByteData, 7, userIdBytes, 0, userIdBytes.length);
                byte[] code1ByteLength = new byte[4];
                // Blocks follow one another, each a 4-byte length, its data and 2 more bytes. With
                // code5Length 308 and code1Length 20, code1's length is at 334 and its data at
                // 338–357, and code2's length is at 360 and its data at 364. The MAC is code1's
                // first six bytes and the lead count is code2's first byte.
                System.arraycopy(fileBytes, 26 + code5Length, code1ByteLength, 0, code1ByteLength.length);
                int code1Length = ((code1ByteLength[1] << 8) & 0xff00) | (code1ByteLength[0] & 0xff);
                System.out.println("code1 len == " + code1Length);
                byte[] code1ByteData = new byte[code1Length];
                System.arraycopy(fileBytes, 24 + code5Length + 2 + 4, code1ByteData, 0, code1ByteData.length);
                System.arraycopy(code1ByteData, 0, macBytes, 0, macBytes.length);
                System.arraycopy(code1ByteData, 10, startTimeBytes, 0, startTimeBytes.length);
                byte[] code2ByteLength = new byte[4];
                System.arraycopy(fileBytes, 24 + code5Length + 2 + 4 + code1Length + 2, code2ByteLength, 0, code2ByteLength.length);
                int code2Length = ((code2ByteLength[1] << 8) & 0xff00) | (code2ByteLength[0] & 0xff);
                System.out.println("code2 len == " + code2Length);
                byte[] code2ByteData = new byte[code2Length];
                System.arraycopy(fileBytes, 24 + code5Length + 2 + 4 + code1Length + 2 + 4, code2ByteData, 0, code2ByteData.length);
                System.arraycopy(code2ByteData, 0, leadNum, 0, leadNum.length);
            }
        } else {
            // Fixed layout: start time at 8, lead count at 14, user id at 16, and the MAC at bytes
            // 1010 to 1015, that is offset 2 of the 16-byte block that starts at 1008.
            System.arraycopy(fileBytes, 8, startTimeBytes, 0, startTimeBytes.length);
            System.arraycopy(fileBytes, 16, userIdBytes, 0, userIdBytes.length);
            byte[] code4VerifyBytes = new byte[16];
            System.arraycopy(fileBytes, 14 + 994, code4VerifyBytes, 0, code4VerifyBytes.length);
            System.arraycopy(code4VerifyBytes, 2, macBytes, 0, macBytes.length);
            System.arraycopy(fileBytes, 14, leadNum, 0, leadNum.length);
        }
        // Same byte order as the record time in FileIfUploadThread, but with '-' separators and
        // seconds from index 0, giving "20AA-BB-CC DD:EE:FF".
        StringBuffer buffer = new StringBuffer();
        buffer.append("20");
        buffer.append(startTimeBytes[5] < 10 ? "0" + startTimeBytes[5] : String.valueOf(startTimeBytes[5]));
        buffer.append("-");
        buffer.append(startTimeBytes[4] < 10 ? "0" + startTimeBytes[4] : String.valueOf(startTimeBytes[4]));
        buffer.append("-");
        buffer.append(startTimeBytes[3] < 10 ? "0" + startTimeBytes[3] : String.valueOf(startTimeBytes[3]));
        buffer.append(" ");
        buffer.append(startTimeBytes[2] < 10 ? "0" + startTimeBytes[2] : String.valueOf(startTimeBytes[2]));
        buffer.append(":");
        buffer.append(startTimeBytes[1] < 10 ? "0" + startTimeBytes[1] : String.valueOf(startTimeBytes[1]));
        buffer.append(":");
        buffer.append(startTimeBytes[0] < 10 ? "0" + startTimeBytes[0] : String.valueOf(startTimeBytes[0]));
        String startTime = buffer.toString();
        System.out.println("startTime == " + startTime);
        String userId = StringUtil.byte2HexString(userIdBytes).toLowerCase();
        System.out.println("userId == " + userId);
        String device = StringUtil.byteToMac(macBytes);
        System.out.println("mac == " + device);
        int count = leadNum[0] & 0xff;
        System.out.println("leadNum == " + count);
        // The cached "user_id" value is sent as auditId, separate from the userId parsed from the
        // header.
        final String auditId = ACache.get(FileUploadActivity.this).getAsString("user_id");
        HashMap<String, String> params = new HashMap<>();
        params.put("auditId", auditId);
        params.put("userId", userId);
        params.put("fileName", file.getName());
        params.put("device", device);
        params.put("fileLength", String.valueOf(file.length()));
        // Sends the signed byte value, whereas count above prints it as 0 to 255.
        params.put("leadNum", String.valueOf(leadNum[0]));
        params.put("startTime", startTime);
        // The row was already marked FINISH, and this request's outcome does not change it.
        ApiRequest.notifyServer(params, new HttpSubscriber() {
            @Override
            public void onNext(HttpResult result) {
                if (!"200".equals(result.resultCode)) {
                    result.resultMsg.contains("文件已存在");
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // shutdownNow interrupts a running header check and refuses later submissions, which the
        // feeder thread catches as RejectedExecutionException.
        executorService.shutdownNow();
        for (OSSAsyncTask task : taskList) {
            if (!task.isCanceled()) {
                task.cancel();
            }
        }
    }
}
