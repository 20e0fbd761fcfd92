/*
 * Exercises the USB copy screen against a drive backed by a temporary folder. attach() points
 * UsbMassStorageDevice at the folder through a system property, registers a Robolectric USB device
 * with permission, and stores the first mass-storage device on BaseApp before the screen starts.
 * The tests cover listing, marking files the server holds, copying one file and all files into the
 * app's recording folder, opening the upload screen, and closing when the drive is detached. They
 * also cover the format prompt for a folder that was never created, and check that the screen's
 * file list is changed only on the test's main thread. close() clears the property so the next
 * test starts without a drive.
 */
package com.norvorix.singlelead.oss;

import static com.norvorix.singlelead.app.AppFlow.clickInDialog;
import static com.norvorix.singlelead.app.AppFlow.dialogShows;
import static com.norvorix.singlelead.app.AppFlow.waitFor;
import static com.norvorix.singlelead.oss.Recordings.rowText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.norvorix.singlelead.BaseApp;
import com.norvorix.singlelead.R;
import com.norvorix.singlelead.app.AppFlow;
import com.norvorix.singlelead.app.adapter.FileListAdapter;
import com.norvorix.singlelead.model.MyUsbFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.jahnen.libaums.core.UsbMassStorageDevice;

/** The USB copy screen: lists the drive's recordings, marks uploaded ones, copies to the phone, closes when pulled out. */
@RunWith(RobolectricTestRunner.class)
public class OtgFileCopyActivityTest {
    /**
     * Shared by the helpers and tests for the USB service, the broadcasts and the folder paths.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so the detach step can remove this same device and name it in the broadcast.
     */
    private UsbDevice usb;

    @After
    public void close() {
        AppFlow.closeAll();
        // Clears the folder property that attach() set.
        System.clearProperty(UsbMassStorageDevice.DIR_PROPERTY);
    }

    /** Attaches a drive serving this folder and opens the copy screen, as MainActivity does on 856 with permission. */
    private OtgFileCopyActivity openCopyScreen(File drive) {
        // The intent from attach() is started only after the device and BaseApp.storageDevice are
        // in place.
        return AppFlow.start(attach(drive));
    }

    private Intent attach(File drive) {
        // Tells UsbMassStorageDevice which folder to serve as the drive's contents.
        System.setProperty(UsbMassStorageDevice.DIR_PROPERTY, drive.getAbsolutePath());
        // Shadow.newInstanceOf builds a UsbDevice without calling its constructor, so it is given
        // a device name by hand.
        usb = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(usb, "mName", "/dev/bus/usb/001/002");
        // The true argument grants permission for the device, as the screen expects.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usb, true);
        // Takes the first mass-storage device found for the registered device; the screen reads it
        // from BaseApp.
        BaseApp.getInstance().storageDevice = UsbMassStorageDevice.getMassStorageDevices(app)[0];
        return new Intent(app, OtgFileCopyActivity.class);
    }

    @Test
    public void listsMarksCopiesOpensUploadAndClosesWhenPulledOut() throws Exception {
        String uid = AppFlow.login("13800000803", "Li Lei").userId;
        // r1 starts 2024/03/05 14:30 and r2 starts 2024/03/06 08:00, and only r1 is put on the
        // server, as r1.ecg.
        byte[] r1 = Recordings.recording(uid, 1100, 24, 3, 5, 14, 30), r2 = Recordings.recording(uid, 3000, 24, 3, 6, 8, 0);
        Recordings.serverHolds(uid, "r1.ecg", r1);
        File drive = Files.createTempDirectory("drive").toFile();
        Files.write(new File(drive, "R1.ECG").toPath(), r1);
        Files.write(new File(drive, "r2.ecg").toPath(), r2);
        // R1.ECG gets a fixed time far earlier than r2's just-written time, so r2.ecg is expected
        // in row 0.
        new File(drive, "R1.ECG").setLastModified(1_700_000_000_000L);
        // Each of these files holds a valid recording, and together with the sub.ecg folder they
        // must all be left out; the count of 2 below checks that.
        for (String skipped : new String[]{"r2_1.ecg", "notes.txt", ".hidden.ecg"}) Files.write(new File(drive, skipped).toPath(), r2);
        new File(drive, "sub.ecg").mkdir();

        OtgFileCopyActivity activity = openCopyScreen(drive);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The drive is read after the screen starts, so the test waits for both the count and the
        // order.
        waitFor(() -> list.getAdapter().getItemCount() == 2 && "r2.ecg".equals(rowText(list, 0, R.id.fileName)));
        // The drive's R1.ECG is expected to match the server's r1.ecg and show as uploaded.
        waitFor(() -> activity.getString(R.string.uploaded).equals(rowText(list, 1, R.id.textStatus)));
        // The time comes from r1's header: 24/3/5 14:30 reads as 2024/03/05 14:30.
        assertEquals("2024/03/05 14:30", rowText(list, 1, R.id.recordTime));
        assertEquals(activity.getString(R.string.not_uploaded), rowText(list, 0, R.id.textStatus));

        // copy one, with progress
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Tapping the row asks before copying, and the dialog's copy button starts it.
        clickInDialog(activity.getString(R.string.copy));
        File phone = new File(app.getFilesDir(), "ecg_external_storage");
        waitFor(() -> dialogShows(activity.getString(R.string.file_copied_successfully)));
        // The copy must match r2 byte for byte.
        assertArrayEquals(r2, Files.readAllBytes(new File(phone, "r2.ecg").toPath()));
        // Each progress dialog shown during the copy must have reached 100 and been dismissed.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog) assertTrue(((ProgressDialog) d).getProgress() == 100 && !d.isShowing());
        }
        // copy all
        activity.findViewById(R.id.btnCopy).performClick();
        waitFor(() -> dialogShows(activity.getString(R.string.all_files_copied)));
        assertArrayEquals(r1, Files.readAllBytes(new File(phone, "r1.ecg").toPath()));

        // the upload screen opens over it with both copies
        activity.findViewById(R.id.btnUpload).performClick();
        // The upload screen is driven through its own controller, and it must list the two copies
        // now in the phone folder.
        ActivityController<FileUploadActivity> upload = AppFlow.controller(AppFlow.next(FileUploadActivity.class));
        RecyclerView uploadList = upload.get().findViewById(R.id.recyclerView);
        assertEquals(2, ((FileListAdapter) uploadList.getAdapter()).getData().size());
        // It is torn down so that it does not stay open during the detach step.
        upload.pause().stop().destroy();

        // the drive is pulled out
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).removeUsbDevice(usb);
        // The shadow device is removed first, then the detach broadcast names the same device.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usb));
        // Idling the main looper delivers the broadcast before the dialog is looked for.
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the pulled-out dialog finishes the screen.
        clickInDialog(activity.getString(R.string.sure));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void driveWithoutPartitionAsksToFormat() {
        // The no-partition folder is never created, and the screen is expected to offer formatting
        // and then close once that is confirmed.
        OtgFileCopyActivity activity = openCopyScreen(new File(app.getFilesDir(), "no-partition"));
        waitFor(() -> dialogShows(activity.getString(R.string.back_up_files_format_disk)));
        clickInDialog(activity.getString(R.string.sure));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void listIsFilledOnTheMainThread() throws Exception {
        File drive = Files.createTempDirectory("drive").toFile();
        // The user id must be 32 hex characters because Recordings.recording parses it two
        // characters at a time.
        for (String name : new String[]{"a.ecg", "b.mss"}) Files.write(new File(drive, name).toPath(), Recordings.recording("00112233445566778899aabbccddeeff", 1100, 24, 3, 5, 14, 30));
        // the screen's list, noting each thread that changes it
        List<Thread> writers = new CopyOnWriteArrayList<>();
        // add, addAll and sort each record the calling thread before changing the list.
        List<MyUsbFile> files = new ArrayList<MyUsbFile>() {
            public boolean add(MyUsbFile f) { writers.add(Thread.currentThread()); return super.add(f); }
            public boolean addAll(Collection<? extends MyUsbFile> c) { writers.add(Thread.currentThread()); return super.addAll(c); }
            public void sort(Comparator<? super MyUsbFile> c) { writers.add(Thread.currentThread()); super.sort(c); }
        };
        ActivityController<OtgFileCopyActivity> screen = Robolectric.buildActivity(OtgFileCopyActivity.class, attach(drive));
        // The field is replaced before setup() runs the screen's lifecycle, so that every change
        // is made to this list.
        ReflectionHelpers.setField(screen.get(), "usbFileList", files);
        screen.setup();
        // The test waits until both files are listed and both have a recordTime, which covers the
        // listing and the header read.
        waitFor(() -> files.size() == 2 && files.get(0).recordTime != null && files.get(1).recordTime != null);
        // The screen is stopped before the check so that the list of writers no longer grows.
        screen.pause().stop().destroy();
        // Every recorded writer must be the test thread, which Robolectric uses as the main
        // thread.
        assertEquals(Collections.nCopies(writers.size(), Thread.currentThread()), writers);
    }
}
