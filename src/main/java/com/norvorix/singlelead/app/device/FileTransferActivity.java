/*
 * Receives a file from the connected device over BLE, stores it in the app's files directory, and
 * can resume an interrupted transfer. initData opens or creates a partial file plus an offset
 * file, then asks BLEManager to start from the saved offset. Each ECG_FILE_TRANSFER event updates
 * the progress views and queues the block and its offset on one single-thread executor, so disk
 * work happens off the main thread in arrival order. At 100% the offset file is deleted, the
 * partial file is renamed and the upload screen opens. A disconnect event only closes the screen,
 * leaving both files in place for a later resume.
 */
package com.norvorix.singlelead.app.device;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.norvorix.singlelead.R;
import com.norvorix.singlelead.app.ble.BLEManager;
import com.norvorix.singlelead.common.BaseActivity;
import com.norvorix.singlelead.event.FileNameEvent;
import com.norvorix.singlelead.event.FileTransferEvent;
import com.norvorix.singlelead.event.EventAction;
import com.norvorix.singlelead.event.MsgEvent;
import com.norvorix.singlelead.oss.FileUploadActivity;
import com.norvorix.singlelead.util.StringUtil;
import com.qmuiteam.qmui.widget.QMUIProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FileTransferActivity extends BaseActivity {

    private QMUIProgressBar progressBar;
    private TextView textProgress;
    private TextView textDesc;
    /**
     * Opened in initData and used by the executor tasks; onDestroy closes it on that same
     * executor.
     */
    private FileOutputStream outputStream;
    private String path;
    /**
     * mFile is the partial download; fTerminate holds the offset from which a later transfer
     * resumes.
     */
    private File mFile, fTerminate;
    private FileNameEvent fileEvent;
    /**
     * A single worker thread, so queued tasks run one at a time in the order they were submitted.
     */
    private ScheduledExecutorService executorService = null;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_file_transfer;
    }

    @Override
    protected void initView() {
        progressBar = findViewById(R.id.progressBar);
        textProgress = findViewById(R.id.textProgress);
        textProgress.getPaint().setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
        textDesc = findViewById(R.id.textDesc);
        findViewById(R.id.textCancel).setOnClickListener(v -> {
            // cancelTransfer runs on a new thread so the BLE call does not block the click
            // handler; the screen closes at once.
            new Thread(() -> BLEManager.getInstance().cancelTransfer()).start();
            finish();
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touches outside are ignored and onBackPressed does nothing, so only the cancel button or
        // a transfer event closes this screen.
        setFinishOnTouchOutside(false);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    protected void initData() {
        path = getFilesDir().getAbsolutePath() + "/ecg_external_storage/";
        executorService = Executors.newScheduledThreadPool(1);
        fileEvent = (FileNameEvent)getIntent().getSerializableExtra("file");

        // The data file uses the lower-cased name, while the offset file uses the name as given.
        mFile = new File(path,  fileEvent.name.toLowerCase() + ".norvorix");
        try {
            if (mFile.exists()){
                fTerminate = new File(path, fileEvent.name + ".terminate");
                // The first 4 bytes of the offset file are passed unchanged to the device as the
                // start position; bytes not read stay zero.
                byte[] start = new byte[4];
                try (FileInputStream fileInputStream = new FileInputStream(fTerminate)) {
                    fileInputStream.read(start);
                }
                System.out.println("上次已经传输了"+ StringUtil.getUInt32(start) + "===" + Arrays.toString(start));
                // Append mode keeps the bytes already received.
                outputStream = new FileOutputStream(mFile, true);
                BLEManager.getInstance().fileTransfer(fileEvent.fileName, start, fileEvent.fileSize);
            } else {
                // createFile removes any stale partial file, so a fresh transfer starts from an
                // empty file.
                mFile = createFile(fileEvent);
                outputStream = new FileOutputStream(mFile);
                fTerminate = new File(path, fileEvent.name + ".terminate");
                if (!fTerminate.exists()){
                    fTerminate.createNewFile();
                }
                // Offset zero requests the whole file.
                byte[] start = new byte[]{0x00, 0x00, 0x00, 0x00};
                BLEManager.getInstance().fileTransfer(fileEvent.fileName, start, fileEvent.fileSize);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initListener() {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsgEvent(MsgEvent event) {
        if (EventAction.ECG_FILE_TRANSFER == event.getAction()){
            FileTransferEvent fileTransferEvent = (FileTransferEvent)event.getT();
            // The 100L makes the product a long, so large progress values do not overflow before
            // the division. For example, progress 524288 of size 1048576 gives 50.
            int percent = (int)(fileTransferEvent.progress * 100L / fileEvent.size);
            progressBar.setProgress(percent);
            textProgress.setText(percent + "%");
            // Converts bytes to megabytes, so a size of 2097152 shows as 2.00M.
            float size = fileEvent.size * 1F / 1024 / 1024;
            float progress = fileTransferEvent.progress * 1F / 1024 / 1024;
            textDesc.setText(String.format("%.2fM/%.2fM", progress, size));
            // The block is queued before its offset, and the single worker runs the two tasks in
            // that order.
            executorService.execute(new FileWriteThread(outputStream, fileTransferEvent.data));
            executorService.execute(new FileTerminateThread(fTerminate, fileTransferEvent.progress));
            // Integer division means this branch is taken only once progress has reached the full
            // size.
            if (100 == percent) {
                try {
                    Thread.sleep(500);
                    Toast.makeText(this, getString(R.string.file_transfer_succeeded), Toast.LENGTH_LONG).show();
                    //删除断点文件
                    fTerminate.delete();
                    // The finished file takes the lower-cased name with no extension.
                    File realFile = new File(path, fileEvent.name.toLowerCase());
                    mFile.renameTo(realFile);
                    startActivity(new Intent(this, FileUploadActivity.class));
                    finish();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // The partial file and offset file are kept, so reopening for the same file resumes from
        // the saved offset.
        if(EventAction.DEVICE_DISCONNECTED == event.getAction()){
            Toast.makeText(this, getString(R.string.device_transfer_interrupted_tips), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Creates the directory if needed and replaces any existing file with an empty one. A failed
     * createNewFile is only printed, and the File is still returned.
     */
    private File createFile(FileNameEvent fileNameEvent){
        File dir = new File(path);
        if (!dir.exists()){
            dir.mkdirs();
        }
        File file = new File(dir.getAbsolutePath(), fileNameEvent.name.toLowerCase() + ".norvorix");
        if (file.exists()){
            file.delete();
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed on the executor, after the blocks still queued there are written.
        executorService.execute(() -> {
            if (outputStream != null){
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        // shutdown lets the queued tasks, the close included, finish, but it rejects new ones.
        executorService.shutdown();
        EventBus.getDefault().unregister(this);
    }
}
