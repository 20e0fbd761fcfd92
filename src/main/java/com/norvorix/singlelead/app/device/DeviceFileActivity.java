/*
 * Lists the recording files stored on the connected device and marks which of them are already
 * uploaded. On start it shows a loading dialog and asks whether the storage disk is ready, asking
 * again every 3 seconds until the reply is 1. Then a background thread requests each file name by
 * index, and the replies are added to the list unless their name is already there. When as many
 * replies as the "count" extra have arrived, the sort button appears and the upload checks are
 * queued. Closing the screen stops the checks, sends value 1 for the storage-disk and channel
 * commands, and posts ECG_FILE_UPDATE if a delete succeeded.
 */
package com.norvorix.singlelead.app.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvorix.singlelead.R;
import com.norvorix.singlelead.app.ble.BLEManager;
import com.norvorix.singlelead.common.BaseActivity;
import com.norvorix.singlelead.event.FileNameEvent;
import com.norvorix.singlelead.event.EventAction;
import com.norvorix.singlelead.event.MsgEvent;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lists the recording files stored on the device. The file total comes in as the "count" extra.
 * Names arrive one at a time as ECG_DEVICE_FILE events. The sort button and the upload check start only after
 * count replies.
 */
public class DeviceFileActivity extends BaseActivity {

    private QMUITopBar topBar;
    private RecyclerView recyclerView;
    private List<FileNameEvent> fileList;
    private DeviceFileAdapter listAdapter;
    private QMUITipDialog dialog;
    /**
     * Item last tapped or long-pressed. The ECG_FILE_DELETE handler removes this item, so it must still be the
     * one the delete was sent for.
     */
    private FileNameEvent fileEvent;

    /**
     * Once a delete succeeds this stays true for the rest of the screen's life, and onDestroy
     * reads it.
     */
    private boolean deleteAction = false;
    /**
     * Number of names to request and to wait for. It is set once from the intent, and 0 when the
     * extra is absent.
     */
    private int count = 0;
    /**
     * Counts every ECG_DEVICE_FILE reply, including ones dropped as duplicates. Reaching count is
     * what starts the sort button and the upload check.
     */
    private int index = 0;
    /**
     * Flipped before each sort. True sorts by time from oldest to newest, false from newest to
     * oldest.
     */
    private boolean sort = false;
    /**
     * A single thread, so the existence checks run one at a time in the order they were submitted.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    @Override
    protected int getLayoutId() {
        return R.layout.layout_recyclerview_bar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy. All BLE replies for this screen reach
        // onMsgEvent through this registration.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void initView() {
        topBar = findView(R.id.topBar);
        topBar.setTitle(getString(R.string.file_list));
        recyclerView = findView(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void initData() {
        count = getIntent().getIntExtra("count", 0);
        fileList = new ArrayList<>();
        listAdapter = new DeviceFileAdapter(fileList);
        recyclerView.setAdapter(listAdapter);
        listAdapter.setEmptyView(R.layout.layout_empty_view);
        dialog = new QMUITipDialog.Builder(this).setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING).create(true);
        // The loading dialog stays up until the storage disk reports ready.
        dialog.show();
        // The reply arrives as event ECG_STORAGE_INIT_FINISH; a value of 1 means the storage disk is ready.
        BLEManager.getInstance().queryStorageDisk();
    }

    @Override
    protected void initListener() {
        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.back).setOnClickListener(v-> finish());
        listAdapter.setOnItemClickListener((adapter, view, position)-> {
            // The tapped item is kept in the field, so the confirm action sends whichever item was
            // tapped last as the "file" extra.
            fileEvent = (FileNameEvent) adapter.getItem(position);
            new QMUIDialog.MessageDialogBuilder(this)
                    .setMessage(String.format(getString(R.string.file_transfer_tips), fileEvent.name))
                    .addAction(getString(R.string.cancel),
                            (dialog, index) -> dialog.dismiss())
                    .addAction(getResources().getString(R.string.sure),
                            (dialog, index) -> {
                                dialog.dismiss();
                                Intent intent = new Intent(this, FileTransferActivity.class);
                                intent.putExtra("file", fileEvent);
                                startActivity(intent);
                            }).create().show();
        });
        listAdapter.setOnItemLongClickListener((adapter, view, position)-> {
            fileEvent = (FileNameEvent) adapter.getItem(position);
            new QMUIDialog.MessageDialogBuilder(this)
                    .setMessage(String.format(getString(R.string.delete_file_from_device),fileEvent.name))
                    .addAction(getString(R.string.cancel), (dialog, index) -> dialog.dismiss())
                    .addAction(getResources().getString(R.string.sure),
                            (dialog, index) -> {
                                dialog.dismiss();
                                // The outcome comes back as event ECG_FILE_DELETE, where 0 means
                                // success.
                                BLEManager.getInstance().deleteFile(fileEvent.fileName);
                            }).create().show();
            // Returning true marks the long press as handled.
            return true;
        });
    }

    private void getFileList() {
        // Runs off the main thread so the sleeps do not block the UI. Indexes are requested from
        // high to low: with count 3 it asks for 2, 1 and 0, each after a 200 ms wait. If count is
        // 0 nothing is requested, so the sort button and the upload check never start.
        new Thread(()-> {
            for (int i = count - 1; i >= 0; i--) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // An interrupted sleep is only logged, and the request for that index is still
                    // sent.
                    e.printStackTrace();
                }
                BLEManager.getInstance().getFileNameSize(i);
            }
        }).start();
    }

    private void addRightMenu() {
        // Added only once all expected names have arrived, so a sort never races with later
        // additions.
        topBar.addRightImageButton(R.drawable.ic_baseline_sort, R.id.sort).setOnClickListener(view-> {
            sort = !sort;
            Collections.sort(fileList, (o1, o2)-> {
                // With sort true, an item with a larger time than another returns 1 and goes after
                // it. Times 50, 10 and 30 become 10, 30, 50, and the next tap gives 50, 30, 10.
                if(o1.time - o2.time > 0) {
                    return sort ? 1 : -1;
                }
                else if(o1.time - o2.time == 0) {
                    return 0;
                }
                else {
                    return sort ? -1 : 1;
                }
            });
            listAdapter.notifyDataSetChanged();
        });
    }

    /**
     * Queues one existence check per listed file, 100 ms apart; results come back as event SERVER_DEVICE_FILE_EXISTS.
     * Once the screen is closed the executor refuses the rest.
     */
    private void queryFileExist() {
        // A copy, since a delete (ECG_FILE_DELETE) or a sort changes fileList on the main thread meanwhile.
        List<FileNameEvent> files = new ArrayList<>(fileList);
        new Thread(()-> {
            for (FileNameEvent event : files) {
                try {
                    Thread.sleep(100);
                    // The sleep spaces the submissions 100 ms apart, but the executor still runs
                    // each check one after another.
                    executorService.submit(new FileExistThread(event));
                } catch (InterruptedException | RejectedExecutionException e) {
                    // A rejection after onDestroy is logged and the loop goes on, so every
                    // remaining file is also rejected and skipped.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Runs on the main thread, so changes to fileList and the adapter need no locking. The actions
     * are distinct values, so each event takes at most one branch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsgEvent(MsgEvent event) {
        if(EventAction.ECG_STORAGE_INIT_FINISH == event.getAction()) {
            if(1 == (int)event.getT()) {
                dialog.dismiss();
                getFileList();
            }
            else {
                // Any value other than 1 schedules another query 3 seconds later. Its reply comes
                // back into this same branch, so it retries until the disk is ready.
                new Handler().postDelayed(() -> {
                    BLEManager.getInstance().queryStorageDisk();
                }, 3000);
            }
        }
        if(EventAction.ECG_DEVICE_FILE == event.getAction()) {
            // Counted before filtering. Duplicate names therefore still move index toward count,
            // and the last expected reply always triggers the next step.
            ++index;
            FileNameEvent fileEvent = (FileNameEvent) event.getT();
            if(filterFile(fileEvent)) {
                fileList.add(fileEvent);
                listAdapter.notifyDataSetChanged();
            }
            // With count 3, the third reply makes index 3. This happens exactly once, since index
            // only grows.
            if(index == count) {
                addRightMenu();
                queryFileExist();
            }
        }
        if(EventAction.ECG_FILE_DELETE == event.getAction()) {
            if((int) event.getT() == 0) {
                Toast.makeText(this, getString(R.string.operation_succeeded), Toast.LENGTH_SHORT).show();
                // Makes onDestroy post ECG_FILE_UPDATE so DeviceFragment reloads its file count.
                deleteAction = true;
                // Removes the item that fileEvent refers to, so a tap on another item before the
                // reply arrives would change which item is removed.
                fileList.remove(fileEvent);
                listAdapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, getString(R.string.operation_failed), Toast.LENGTH_SHORT).show();
            }
        }
        if(EventAction.SERVER_DEVICE_FILE_EXISTS == event.getAction()) {
            FileNameEvent model = (FileNameEvent) event.getT();
            // Sets the flag on the object carried by the event, then redraws so the adapter shows
            // the uploaded state.
            model.exist = true;
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Checks only the name, with a linear scan over the current list. It returns false when the
     * name is already listed and true otherwise, including when the list is empty.
     */
    private boolean filterFile(FileNameEvent event) {
        for (FileNameEvent fileEvent : fileList) {
            if(fileEvent.name.equals(event.name)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Checks already running may still finish, but queued and new submissions are refused,
        // which queryFileExist catches.
        executorService.shutdown();
        // These value-1 commands are the counterparts of the value-0 channel and storage-disk
        // commands that DeviceFragment sends before opening this screen.
        BLEManager.getInstance().operateStorageDisk((byte) 1);
        BLEManager.getInstance().setChannelCommand((byte)1);
        EventBus.getDefault().unregister(this);
        if(deleteAction) {
            // Posted after unregistering, so only other subscribers such as DeviceFragment receive
            // it.
            EventBus.getDefault().post(new MsgEvent<>(EventAction.ECG_FILE_UPDATE));
        }
    }
}
