/*
 * Lists the ECG and MSS files found in the root folder of a USB drive's first partition, newest
 * first, and copies one file or all of them into the app's private storage. Listing runs on a
 * plain background thread, and results are handed to the adapter's list on the main thread. Copies
 * run one at a time as OtgFileCopyThread tasks on a single-thread executor; after listing, one
 * OtgFileCheckThread task per file is queued on a second executor. Those tasks report back only
 * through EventBus, and onMsgEvent handles the events on the main thread: progress, finished
 * copies, errors and drive removal. The isAuto flag, set by whichever copy button was used last,
 * decides how a finished copy is reported. onDestroy stops both executors, clears the app-wide
 * device reference and unregisters from EventBus.
 */
package com.norvorix.singlelead.oss;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvorix.singlelead.BaseApp;
import com.norvorix.singlelead.R;
import com.norvorix.singlelead.common.BaseActivity;
import com.norvorix.singlelead.event.EventAction;
import com.norvorix.singlelead.event.MsgEvent;
import com.norvorix.singlelead.model.MyUsbFile;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.jahnen.libaums.core.UsbMassStorageDevice;
import me.jahnen.libaums.core.fs.FileSystem;
import me.jahnen.libaums.core.fs.UsbFile;
import me.jahnen.libaums.core.partition.Partition;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OtgFileCopyActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private OtgFileListAdapter fileListAdapter;
    private QMUITopBar topBar;
    /**
     * Destination folder, set in initData.
     */
    private String path;
    /**
     * Taken from BaseApp in initData; when it is null, getUsbFile does nothing and the list stays
     * empty.
     */
    private UsbMassStorageDevice device;
    private QMUITipDialog initLoading;
    private UsbFile rootFolder,usbFile;
    private ProgressDialog progressDialog;
    private boolean isAuto = true;//是否是自动拷贝
    /**
     * The adapter's own backing list; it is only changed on the main thread.
     */
    private List<MyUsbFile> usbFileList = new ArrayList<>();
    private QMUIRoundButton btnCopy, btnUpload;
    /**
     * Runs copies one at a time in the order they were queued, so the shared progress dialog only
     * follows one file at a time.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Check tasks have their own executor, so they don't wait behind queued copies.
     */
    private final ExecutorService checkExecutorService = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on during long copies; onDestroy clears this flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Needed for onMsgEvent to receive events; onDestroy unregisters.
        EventBus.getDefault().register(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_recyclerview_bar;
    }

    @Override
    protected void initView() {
        topBar = findView(R.id.topBar);
        findView(R.id.layoutBottom).setVisibility(View.VISIBLE);
        btnCopy = findView(R.id.btnCopy);
        btnUpload = findView(R.id.btnUpload);
        topBar.setTitle(getString(R.string.file_copy));
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        initLoading = new QMUITipDialog.Builder(this).setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord(getString(R.string.file_reading)).create();
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(getString(R.string.file_copying));
        // Matches the 0–100 percent that OtgFileCopyThread reports.
        progressDialog.setMax(100);
        // The user can't dismiss the dialog while a copy is running; it closes on progress 100 or
        // on an error or detach event.
        progressDialog.setCancelable(false);
    }

    @Override
    protected void initData() {
        // Private app storage; OtgFileCopyThread creates the folder if it doesn't exist.
        path = getFilesDir().getAbsolutePath() + "/ecg_external_storage/";
        device = BaseApp.getInstance().storageDevice;
        fileListAdapter = new OtgFileListAdapter(this, usbFileList);
        recyclerView.setAdapter(fileListAdapter);
        View viewEmpty = LayoutInflater.from(this).inflate(R.layout.layout_empty_view, null);
        TextView textTips = viewEmpty.findViewById(R.id.textTips);
        textTips.setText(getString(R.string.no_ecg_file));
        // Shown while the list is empty, which includes the time before the background read
        // finishes.
        fileListAdapter.setEmptyView(viewEmpty);
        // Must run after the adapter is set, because the read ends by notifying the adapter.
        getUsbFile();
    }

    /**
     * Reads the drive on a new thread because device.init and listFiles do USB I/O; every dialog,
     * toast and list change is posted back with runOnUiThread.
     */
    private void getUsbFile(){
        if(device == null){
            return;
        }
        new Thread(() -> {
            try {
                runOnUiThread(() -> initLoading.show());
                device.init();
                List<Partition> partitions = device.getPartitions();
                runOnUiThread(() -> initLoading.dismiss());
                // If the drive has no partitions, the user is told to format it, and the page
                // closes after they confirm.
                if(partitions.size() == 0){
                    runOnUiThread(() -> {
                        QMUIDialog dialog = new QMUIDialog.MessageDialogBuilder(OtgFileCopyActivity.this)
                                .setMessage(getString(R.string.back_up_files_format_disk))
                                .setCancelable(false)
                                .addAction(getResources().getString(R.string.sure), (dialog1, index) -> {
                                    dialog1.dismiss();
                                    finish();
                                }).create();
                        dialog.show();
                    });
                    return;
                }
                // Only the first partition is read.
                FileSystem fileSystem = partitions.get(0).getFileSystem();
                fileSystem.getVolumeLabel();
                rootFolder = fileSystem.getRootDirectory();
                UsbFile[] files = rootFolder.listFiles();
                // Built on this thread and handed to the adapter's list on the main thread.
                List<MyUsbFile> list = new ArrayList<>();
                for(UsbFile file : files){
                    String fileName = file.getName();
                    // Skips directories, names starting with a dot, and names ending in "-1.ecg"
                    // or "_1.ecg" in all-lowercase or all-uppercase form.
                    if(!file.isDirectory() && !fileName.startsWith(".") && !fileName.endsWith("-1.ecg")
                     && !fileName.endsWith("_1.ecg") && !fileName.endsWith("_1.ECG") && !fileName.endsWith("-1.ECG")) {
                        // Keeps only .ecg or .mss files, in any case; for example, "REC.Mss" is
                        // kept.
                        if(fileName.toLowerCase().endsWith(".ecg") || fileName.toLowerCase().endsWith(".mss")){
                            MyUsbFile usbFile = new MyUsbFile(file);
                            list.add(usbFile);
                        }
                    }
                }
                // Sorts newest first by comparing the sign of the long difference, not by casting
                // it to int, which could overflow. For example, times 2000 and 1000 give a diff of
                // 1000, so the result is -1 and the 2000 file comes first.
                Collections.sort(list, (myUsbFile, myUsbFile2) -> {
                    long diff = myUsbFile.usbFile.lastModified() - myUsbFile2.usbFile.lastModified();
                    if (diff > 0) {
                        return -1;
                    } else if (diff == 0) {
                        return 0;
                    } else {
                        return 1;
                    }
                });
                // The adapter reads usbFileList, so the list is only extended on the main thread.
                runOnUiThread(() -> {
                    usbFileList.addAll(list);
                    fileListAdapter.notifyDataSetChanged();
                });
                // Queues one check task per file, 200 ms apart; the sleep runs on this background
                // thread, not on the UI thread.
                for(MyUsbFile usbFile : list){
                    Thread.sleep(200);
                    checkExecutorService.submit(new OtgFileCheckThread(usbFile));
                }
            }catch (Exception e){
                e.printStackTrace();
                runOnUiThread(() -> {
                    initLoading.dismiss();
                    Toast.makeText(this, getString(R.string.file_read_failed), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    @Override
    protected void initListener() {
        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back).setOnClickListener(v -> {
            onBackPressed();
        });

        // Copy all: every file is queued and every finished copy counts toward copyCount. No
        // progress dialog is shown in this mode.
        btnCopy.setOnClickListener(v -> {
            // With an empty list, nothing happens.
            if(usbFileList.size() > 0) {
                isAuto = true;
                for (MyUsbFile file : usbFileList) {
                    executorService.submit(new OtgFileCopyThread(file.usbFile, path));
                }
            }
        });

        btnUpload.setOnClickListener(v -> startActivity(new Intent(this, FileUploadActivity.class)));

        // Single copy: after the user confirms, shows the progress dialog and queues the chosen
        // file.
        fileListAdapter.setOnItemClickListener((adapter, view, position) -> {
            MyUsbFile usbFile = ((OtgFileListAdapter)adapter).getItem(position);
            AlertDialog dialog = new AlertDialog.Builder(this).setMessage(getString(R.string.copy_file_to_mobile_phone_storage))
                    .setNegativeButton(getString(R.string.cancel), (dialog1, which) -> dialog1.dismiss())
                    .setPositiveButton(getString(R.string.copy), (dialog1, which) -> {
                        dialog1.dismiss();
                        // A finished copy then shows a per-file message instead of being counted.
                        isAuto = false;
                        progressDialog.show();
                        this.usbFile = usbFile.usbFile;
                        // Uses the same executor as copy all, so this copy waits behind any copies
                        // already queued.
                        executorService.execute(new OtgFileCopyThread(usbFile.usbFile, path));
                    }).create();
            dialog.show();
        });
    }

    /**
     * Counts finished copies in copy-all mode and resets once it reaches the list size. For
     * example, with 3 files the message appears after the third EVENT_ACTION_COPY_COUNT event.
     */
    private int copyCount = 0;

    //显示消息
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsgEvent(MsgEvent event) {
        // A copy finished; the payload is the length of the copied file.
        if(EventAction.EVENT_ACTION_COPY_COUNT == event.getAction()){
            if (isAuto) {
                copyCount++;
                if (copyCount == usbFileList.size()) {
                    showTips(getString(R.string.all_files_copied), QMUITipDialog.Builder.ICON_TYPE_INFO, 500);
                    copyCount = 0;
                }
            } else {
                showTips(getString(R.string.file_copied_successfully), QMUITipDialog.Builder.ICON_TYPE_INFO, 500);
            }
        }
        // A copy failed; the payload is the destination file, which is deleted so no partial
        // copy stays behind. The page closes after the user confirms.
        if(EventAction.EVENT_ACTION_COPY_ERROR == event.getAction()){
            progressDialog.dismiss();
            // The payload is the destination File set by OtgFileCopyThread.
            File file = (File) event.getT();
            if(file.exists()) {
                file.delete();
            }
            new QMUIDialog.MessageDialogBuilder(this)
                    .setTitle(getString(R.string.connect_error))
                    .setMessage(getString(R.string.file_copy_error))
                    .addAction(0, getResources().getString(R.string.sure), QMUIDialogAction.ACTION_PROP_NEGATIVE, (dialog, index) -> {
                        dialog.dismiss();
                        finish();
                    }).create().show();
        }
        // The drive is gone: dismisses any progress dialog and closes the page after the notice.
        if(EventAction.EVENT_ACTION_DETACHED == event.getAction()){
            progressDialog.dismiss();
            new QMUIDialog.MessageDialogBuilder(this)
                    .setMessage(getString(R.string.detected_external_storage_page_close))
                    .addAction(getResources().getString(R.string.sure), (dialog, index) -> {
                        dialog.dismiss();
                        finish();
                    }).create().show();
        }
        // Redraws the whole list; the payload is not read.
        if(EventAction.ECG_FILE_CREATE_TIME == event.getAction()){
            fileListAdapter.notifyDataSetChanged();
        }
        // Marks the payload item as uploaded and redraws the list.
        if(EventAction.SERVER_FILE_EXISTS == event.getAction()){
            ((MyUsbFile) event.getT()).isUpload = true;
            fileListAdapter.notifyDataSetChanged();
        }
        // Copy progress from 0 to 100 as a Long; the dialog closes when it reaches 100.
        if(EventAction.EVENT_ACTION_COPY_PROGRESS == event.getAction()){
            // The payload is a boxed Long because the percentage is computed in long arithmetic.
            long progress = (long) event.getT();
            progressDialog.setProgress((int) progress);
            // Integer division reaches exactly 100 only when the whole file has been read.
            if(progress == 100){
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Both the top-bar back arrow and the system back button ask for confirmation before the page
     * closes.
     */
    @Override
    public void onBackPressed() {
        new QMUIDialog.MessageDialogBuilder(this)
                .setMessage(getString(R.string.sure_to_exit_the_current_page))
                .addAction(getString(R.string.cancel), (dialog, index) -> dialog.dismiss())
                .addAction(0, getResources().getString(R.string.sure), QMUIDialogAction.ACTION_PROP_NEGATIVE, (dialog, index) -> {
                    dialog.dismiss();
                    finish();
                }).create().show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts running copy and check tasks and drops the ones still queued.
        executorService.shutdownNow();
        checkExecutorService.shutdownNow();
        // The next visit's initData finds null here unless the device is set again elsewhere.
        BaseApp.getInstance().storageDevice = null;
        EventBus.getDefault().unregister(this);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
