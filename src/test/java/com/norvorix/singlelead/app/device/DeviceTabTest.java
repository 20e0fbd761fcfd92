/*
 * Exercises the device tab and the screens it opens, with PatchDevice answering Bluetooth through
 * the fastble BleManager and BackendServer answering HTTP. It covers live status with a single
 * low-battery warning, the charging rule before an upload, and the file list: uploaded marks,
 * sorting, interrupted and resumed transfers, and deletion. It also covers firmware updates
 * through DfuActivity and DfuService. setUp enables the shadow Bluetooth adapter, initialises
 * BleManager and resets PatchDevice, so each test begins with a fresh patch; tearDown disconnects,
 * ends BleTests and closes all screens. Helpers connect, record holter files on the patch and idle
 * the main looper, while waitFor polls for results that arrive asynchronously.
 */
package com.norvorix.singlelead.app.device;

import static com.norvorix.singlelead.app.AppFlow.clickInDialog;
import static com.norvorix.singlelead.app.AppFlow.dialogShows;
import static com.norvorix.singlelead.app.AppFlow.next;
import static com.norvorix.singlelead.app.AppFlow.waitFor;
import static com.norvorix.singlelead.oss.Recordings.rowText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.norvorix.singlelead.AppConfig;
import com.norvorix.singlelead.BleTests;
import com.norvorix.singlelead.R;
import com.norvorix.singlelead.app.AppFlow;
import com.norvorix.singlelead.app.MainActivity;
import com.norvorix.singlelead.app.ble.BLEManager;
import com.norvorix.singlelead.app.measure.MeasureFragment;
import com.norvorix.singlelead.dfu.DfuActivity;
import com.norvorix.singlelead.event.FileTransferEvent;
import com.norvorix.singlelead.event.EventAction;
import com.norvorix.singlelead.event.MsgEvent;
import com.norvorix.singlelead.model.UserModel;
import com.norvorix.singlelead.model.VersionInfo;
import com.norvorix.singlelead.oss.FileUploadActivity;
import com.norvorix.singlelead.oss.Recordings;
import com.norvorix.singlelead.serivce.DfuService;
import com.norvorix.singlelead.standin.BackendServer;
import com.norvorix.singlelead.standin.PatchDevice;
import com.norvorix.singlelead.util.ACache;
import com.norvorix.singlelead.util.StringUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.dfu.DfuBaseService;

/** The device tab's jobs against the patch and server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTabTest {
    private Application app;
    private PatchDevice patch;
    /**
     * The device tab's root view, set by mainOnDeviceTab; tab(int) reads its TextViews.
     */
    private View tab;

    @Before
    public void setUp() {
        BackendServer.ensureStarted();
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BleManager.getInstance().init(app);
        // Reset before get, so changes a previous test made to the patch do not carry over.
        PatchDevice.reset();
        patch = PatchDevice.get();
    }

    @After
    public void tearDown() {
        BleManager.getInstance().disconnectAllDevice();
        BleTests.end();
        AppFlow.closeAll();
    }

    /** The main screen on its device tab, for a logged-in user. */
    private MainActivity mainOnDeviceTab(String phone) throws Exception {
        AppFlow.login(phone, "Dev");
        MainActivity main = AppFlow.start(new Intent(app, MainActivity.class));
        // Tab index 1 is the device tab; the returned view is kept in tab for the assertions.
        tab = AppFlow.tab(main, 1, DeviceFragment.class);
        return main;
    }

    private String tab(int id) {
        return ((TextView) tab.findViewById(id)).getText().toString();
    }

    private static int dialogsShowing(String text) {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // ShadowDialog keeps every dialog shown in the test, dismissed ones included. This
            // counts warnings ever shown with the text, not just the open ones.
            n += AppFlow.find(d.getWindow().getDecorView(), text) != null ? 1 : 0;
        }
        return n;
    }

    private void connect() {
        // Connects by MAC under the name "ai patch", which the tab then shows. waitFor returns
        // once the manager reports its setup after connecting as finished.
        BLEManager.getInstance().connectDevice(new BleDevice("ai patch", patch.getMac()));
        waitFor(() -> BLEManager.getInstance().isInitFinish());
    }

    /** A holter recording of this length made on the patch with the commands the measure tab sends. */
    private static void holter(int seconds) throws InterruptedException {
        // This makes two recordings made back to back get different start seconds.
        Thread.sleep(1000); // its start time is the phone's clock (real time here) in whole seconds
        BLEManager.getInstance().setUserIdCommand();
        BLEManager.getInstance().setHolterModeInitTime();
        BLEManager.getInstance().setHolterTimeCommand((byte) 1, (byte) 1, MeasureFragment.dataHolter[0]);
        // idle(0) runs the queued commands before the recording time is advanced; the main looper
        // then runs for the full length.
        idle(0);
        idle(seconds * 1000L);
        // The same command with (1, 2, 0) goes out after the wait, and idle(100) lets it be
        // handled before the caller continues.
        BLEManager.getInstance().setHolterTimeCommand((byte) 1, (byte) 2, (byte) 0);
        idle(100);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void settle() {
        // Three rounds of a real 150 ms sleep, each followed by a main-looper idle, let work on
        // other threads post its results and then run them. An interruption becomes a test
        // failure.
        for (int i = 0; i < 3; i++) {
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle(0);
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String names(RecyclerView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Joins the row file names with spaces, e.g. "00000002.ECG 00000001.ECG", so the order
            // can be compared in one assertion.
            s.append(rowText(list, i, R.id.fileName)).append(' ');
        }
        return s.toString().trim();
    }

    /** Sees each transferred block; the first one it sees may set off a step (the patch going away). */
    public static class Progress {
        /**
         * Progress value of every ECG_FILE_TRANSFER event, in arrival order.
         */
        final List<Long> progress = new ArrayList<>();
        Runnable atFirst;

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onMsgEvent(MsgEvent<?> event) {
            if (event.getAction() == EventAction.ECG_FILE_TRANSFER) {
                progress.add(((FileTransferEvent) event.getT()).progress);
                if (atFirst != null) {
                    atFirst.run();
                    // Cleared after one run, so the step happens only on the first block.
                    atFirst = null;
                }
            }
        }
    }

    /** Opens a file of the list and confirms, as a user does; returns the transfer screen. */
    private ActivityController<FileTransferActivity> transfer(Activity files, RecyclerView list, int row) {
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        // Lets the confirmation dialog appear before it is clicked. Confirming starts
        // FileTransferActivity, which is built here from that intent.
        idle(0);
        clickInDialog(app.getString(R.string.sure));
        return AppFlow.controller(next(FileTransferActivity.class));
    }

    @Test
    public void tabShowsThePatchAndWarnsOnceOfLowBattery() throws Exception {
        // Turns on the voltage row, which is asserted visible below.
        ACache.get(app).put("voltage_switch", "1");
        mainOnDeviceTab("13900000071");
        connect();
        // Waits until all five reported values have reached the tab before any of them is read.
        waitFor(() -> tab(R.id.textVersion).length() > 0 && tab(R.id.textNeedUpload).contains("0")
                && tab(R.id.textStorageLeft).contains("72") && tab(R.id.textBattery).equals("90%")
                && tab(R.id.textAbnormal).equals(app.getString(R.string.normal_connection)));
        assertEquals("ai patch", tab(R.id.textName));
        assertEquals(patch.getMac(), tab(R.id.textMac));
        assertEquals(app.getString(R.string.connected), tab(R.id.textConnect));
        assertEquals(app.getString(R.string.uncharged), tab(R.id.textLeftDay));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.textVoltage).getVisibility());
        assertEquals("4130mV", tab(R.id.textVoltage));
        assertEquals(app.getString(R.string.can_record_value_hours, 72), tab(R.id.textStorageLeft));
        assertEquals(app.getString(R.string.file_count, 0), tab(R.id.textNeedUpload));
        assertEquals("AIP-230101", tab(R.id.textVersion));

        // below 10 % one warning, however many reports follow
        patch.setBattery(5);
        waitFor(() -> dialogsShowing(app.getString(R.string.battery_low_tip_content)) == 1);
        clickInDialog(app.getString(R.string.sure));
        // Three more seconds leave room for further battery reports; the count staying at 1 shows
        // no second warning appeared.
        idle(3000);
        assertEquals("5%", tab(R.id.textBattery));
        assertEquals(1, dialogsShowing(app.getString(R.string.battery_low_tip_content)));

    }

    @Test
    public void uploadNeedsChargingThenTheFileListMarksUploadedSortsTransfersResumesAndDeletes() throws Exception {
        MainActivity main = mainOnDeviceTab("13900000077");
        String userId = ((UserModel) ACache.get(app).getAsObject("user_model")).userId;
        Recordings.serverHolds(userId, "00000001.ecg", Recordings.recording(userId, 2048, 24, 3, 5, 14, 30));
        connect();
        holter(20);
        holter(40);
        waitFor(() -> tab(R.id.textNeedUpload).equals(app.getString(R.string.file_count, 2)));
        waitFor(() -> tab(R.id.textLeftDay).equals(app.getString(R.string.uncharged)));
        tab.findViewById(R.id.layoutUpload).performClick();
        // While not charging, the upload row only shows this toast.
        assertEquals(app.getString(R.string.upload_data_while_device_charging), ShadowToast.getTextOfLatestToast());
        idle(1000);
        // Drains every activity started so far and checks that none is the file list.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertFalse(i.getComponent().getClassName().equals(DeviceFileActivity.class.getName()));
        }

        // put on the charger while away: after the reconnect the tab asks again
        patch.setInRange(false);
        // The tab must see the disconnect before charging and range are changed back.
        waitFor(() -> tab(R.id.textConnect).equals(app.getString(R.string.disconnected)));
        patch.setCharging(true);
        patch.setInRange(true);
        connect();
        waitFor(() -> tab(R.id.textLeftDay).equals(app.getString(R.string.charging)));
        tab.findViewById(R.id.layoutUpload).performClick();
        Intent list0 = next(DeviceFileActivity.class);
        // The tab passes its file count, 2, to the list screen.
        assertEquals(2, list0.getIntExtra("count", 0));
        ActivityController<DeviceFileActivity> filesScreen = AppFlow.controller(list0);
        Activity files = filesScreen.get();
        RecyclerView list = files.findViewById(R.id.recyclerView);

        // newest first as asked; the file the server holds is marked uploaded
        waitFor(() -> list.getAdapter().getItemCount() == 2 && files.findViewById(R.id.sort) != null);
        assertEquals("00000002.ECG 00000001.ECG", names(list));
        // The older file, row 1, matches the name the server holds, 00000001.ecg, so it turns
        // uploaded once the check answers.
        waitFor(() -> app.getString(R.string.uploaded).equals(rowText(list, 1, R.id.textStatus)));
        assertEquals(app.getString(R.string.not_uploaded), rowText(list, 0, R.id.textStatus));
        // Each sort tap reverses the order; two taps restore newest first.
        files.findViewById(R.id.sort).performClick();
        assertEquals("00000001.ECG 00000002.ECG", names(list));
        files.findViewById(R.id.sort).performClick();
        assertEquals("00000002.ECG 00000001.ECG", names(list));

        // a transfer broken off part way: the patch goes out of range
        Progress seen = new Progress();
        // The first transferred block takes the patch out of range, breaking the transfer part
        // way.
        seen.atFirst = () -> patch.setInRange(false);
        EventBus.getDefault().register(seen);
        ActivityController<FileTransferActivity> first = transfer(files, list, 0);
        waitFor(() -> first.get().isFinishing());
        assertEquals(app.getString(R.string.device_transfer_interrupted_tips), ShadowToast.getTextOfLatestToast());
        // settle lets the screen's background work finish writing before the files are read.
        settle();
        first.pause().stop().destroy();
        File dir = new File(app.getFilesDir(), "ecg_external_storage");
        // The .terminate file holds, read as an unsigned 32-bit value, the byte count of the
        // partial .ecg.norvorix file. The full size awaited below is 1536 + 2 * 250 * 40 = 21536,
        // so a value under it means the transfer stopped part way.
        long stopped = StringUtil.getUInt32(Files.readAllBytes(new File(dir, "00000002.ECG.terminate").toPath()));
        assertTrue(stopped > 0 && stopped < 21536);
        assertEquals(stopped, new File(dir, "00000002.ecg.norvorix").length());

        // back in range and opened again it goes on from there; the whole file opens the upload screen
        patch.setInRange(true);
        connect();
        // Cleared so that progress.get(0) is the first block of the resumed transfer. That value
        // being above stopped shows the transfer continued rather than restarting.
        seen.progress.clear();
        ActivityController<FileTransferActivity> again = transfer(files, list, 0);
        waitFor(() -> again.get().isFinishing());
        EventBus.getDefault().unregister(seen);
        assertTrue(seen.progress.get(0) > stopped);
        // Expects the finished transfer to have started FileUploadActivity.
        next(FileUploadActivity.class);
        // the screen's writer thread may still be appending the last blocks
        waitFor(() -> new File(dir, "00000002.ecg").length() == 1536 + 2 * 250 * 40);
        byte[] got = Files.readAllBytes(new File(dir, "00000002.ecg").toPath());
        assertEquals("EM-98X", new String(got, 0, 6));
        // A complete transfer leaves no .terminate file behind.
        assertFalse(new File(dir, "00000002.ECG.terminate").exists());

        // a long press deletes the file from the patch
        list.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        idle(0);
        clickInDialog(app.getString(R.string.sure));
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(app.getString(R.string.operation_succeeded), ShadowToast.getTextOfLatestToast());
        assertEquals("00000002.ECG", names(list));
        assertEquals(1, patch.fileCount());
        filesScreen.pause().stop().destroy();
        // Once the list screen is closed, the tab's count drops to 1.
        waitFor(() -> tab(R.id.textNeedUpload).equals(app.getString(R.string.file_count, 1)));
    }

    @Test
    public void aDeleteWhileTheListIsCheckedLeavesTheOtherChecksRunning() throws Exception {
        mainOnDeviceTab("13900000079");
        String userId = ((UserModel) ACache.get(app).getAsObject("user_model")).userId;
        Recordings.serverHolds(userId, "00000001.ecg", Recordings.recording(userId, 2048, 24, 3, 5, 14, 30));
        connect();
        for (int i = 0; i < 5; i++) {
            holter(1);
        }
        BLEManager.getInstance().operateStorageDisk((byte) 0);
        // Opened directly with a count of 5 rather than through the tab.
        Activity files = AppFlow.start(new Intent(app, DeviceFileActivity.class).putExtra("count", 5));
        RecyclerView list = files.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // The long press lands on row 0 while the list holds only its first two rows.
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        // the last name starts the checks, newest first, 100 ms apart; the delete lands among them
        waitFor(() -> files.findViewById(R.id.sort) != null);
        clickInDialog(app.getString(R.string.sure));
        // Row 3 turning uploaded shows that the check for the server-held 00000001.ECG still ran
        // after the delete.
        waitFor(() -> app.getString(R.string.uploaded).equals(rowText(list, 3, R.id.textStatus)));
        // Four names remain, newest first.
        assertEquals("00000004.ECG 00000003.ECG 00000002.ECG 00000001.ECG", names(list));
    }

    @Test
    public void firmwareRowDownloadsNewerVersionSwitchesToBootloaderAndStartsDfu() throws Exception {
        MainActivity main = mainOnDeviceTab("13900000078");
        connect();
        waitFor(() -> tab(R.id.textVersion).length() > 0);
        tab.findViewById(R.id.layoutFirmware).performClick();
        Intent row = next(DfuActivity.class);
        // The firmware row passes the patch's current version to DfuActivity.
        assertEquals("AIP-230101", row.getStringExtra("versionInfo"));
        DfuActivity dfu = AppFlow.start(row);
        // The server offers AIP-240601, newer than AIP-230101, so the screen asks before updating.
        waitFor(() -> dialogShows(app.getString(R.string.new_firmware_version_tips, "AIP-240601")));
        clickInDialog(app.getString(R.string.sure));

        // download, bootloader switch, scan for "DfuTarg", then the DFU service with the zip
        Intent service = next(DfuService.class);
        assertEquals(patch.getMac(), service.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals("DfuTarg", service.getStringExtra(DfuBaseService.EXTRA_DEVICE_NAME));
        // The zip was downloaded to files/download under its version name and handed to the
        // service as a file URI.
        File zip = new File(((Uri) service.getParcelableExtra(DfuBaseService.EXTRA_FILE_URI)).getPath());
        assertEquals(new File(app.getFilesDir(), "download/AIP-240601.zip"), zip);
        assertTrue(zip.length() > 0);
        assertEquals(app.getString(R.string.scan_and_connect_device), text(dfu, R.id.textTips));

        // the service's completion broadcast ends the upgrade and drops the zip
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, patch.getMac())
                .putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.PROGRESS_COMPLETED));
        // Delivers the local broadcast to the screen's receiver.
        idle(0);
        assertEquals(app.getString(R.string.upgrade_completed_wait_restart), text(dfu, R.id.textTips));
        assertFalse(zip.exists());
    }

    @Test
    public void firmwareDownloadThatFailsSaysSoAndTheClosedScreenNoLongerHearsTheDfu() throws Exception {
        // As in the firmware-row test, the screen opens with an offer of AIP-240601, which is
        // confirmed below.
        ActivityController<DfuActivity> screen = AppFlow.controller(new Intent(app, DfuActivity.class)
                .putExtra("versionInfo", "AIP-230101"));
        DfuActivity dfu = screen.get();
        String failed = app.getString(R.string.firmware_download_error);
        // the zip can't be written: a folder has its name
        assertTrue(new File(app.getFilesDir(), "download/AIP-240601.zip").mkdirs());
        clickInDialog(app.getString(R.string.sure));
        waitFor(() -> text(dfu, R.id.textTips).equals(failed));

        // the server answers 404 for a firmware file it doesn't hold
        VersionInfo gone = new VersionInfo();
        gone.version = gone.fileName = "AIP-240602";
        gone.url = AppConfig.serverUrl() + "/files/AIP-240602.zip";
        // Calls the screen's version callback directly to offer a file the server does not hold.
        dfu.versionSuccess(gone);
        clickInDialog(app.getString(R.string.sure));
        waitFor(() -> text(dfu, R.id.textTips).equals(failed));
        // File.length gives 0 for both a missing and an empty file, so either case passes.
        assertEquals(0, new File(app.getFilesDir(), "download/AIP-240602.zip").length());

        // back closes the screen; the DFU service's news then no longer reaches it
        dfu.onBackPressed();
        assertTrue(dfu.isFinishing());
        // Once the screen is destroyed, the completion broadcast below must leave the failed text
        // in place.
        screen.pause().stop().destroy();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, patch.getMac())
                .putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.PROGRESS_COMPLETED));
        idle(0);
        assertEquals(failed, text(dfu, R.id.textTips));
    }
}
