/*
 * Drives the ECG-files screen end to end: it fills the app's recording folder with three
 * recordings and two files that must be skipped, registers one recording on the server, and opens
 * the screen from the Mine tab. It expects the rows ordered newest-modified first and the server's
 * file marked as uploaded. It then checks that a single upload runs while a second tap is refused,
 * and that a long press deletes the uploaded file. The SecondTap subscriber is registered only
 * around the first upload, so it acts on that upload's start event alone.
 */
package com.norvorix.singlelead.oss;

import static com.norvorix.singlelead.app.AppFlow.clickInDialog;
import static com.norvorix.singlelead.app.AppFlow.waitFor;
import static com.norvorix.singlelead.oss.Recordings.rowText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import androidx.recyclerview.widget.RecyclerView;

import com.norvorix.singlelead.R;
import com.norvorix.singlelead.app.AppFlow;
import com.norvorix.singlelead.app.MainActivity;
import com.norvorix.singlelead.app.mine.MineFragment;
import com.norvorix.singlelead.event.EventAction;
import com.norvorix.singlelead.event.MsgEvent;
import com.norvorix.singlelead.app.adapter.FileListAdapter;
import com.norvorix.singlelead.http.ApiRequest;
import com.norvorix.singlelead.model.EcgDataModel;
import com.norvorix.singlelead.model.UploadState;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The ECG-files screen (Mine tab's row): lists the phone's recordings, marks the server's, uploads one at a time, deletes uploaded ones. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class FileUploadActivityTest {
    @After
    public void tearDown() {
        // Runs after each test, also when an assertion fails, so that whatever AppFlow opened is
        // closed before the next test.
        AppFlow.closeAll();
    }

    @Test
    public void listsMarksUploadsOneAtATimeAndDeletesUploaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The user id goes into each recording's header and into the server path, and
        // Recordings.recording reads it as 32 hex characters.
        String uid = AppFlow.login("13800000802", "Li Lei").userId;
        // This is the folder the screen lists, and the OTG copy test writes its copies into the
        // same folder.
        File dir = new File(app.getFilesDir(), "ecg_external_storage");
        dir.mkdirs();
        // The header date comes out as 2024/03/05 14:30, which is the recordTime expected for this
        // row below. The size must exceed 1016 because the header writes a MAC at bytes 1010 to
        // 1015.
        byte[] held = Recordings.recording(uid, 1100, 24, 3, 5, 14, 30);
        // Only held.ecg is stored and registered under holter/, so only its row should turn to
        // uploaded.
        Recordings.serverHolds(uid, "held.ecg", held);
        // The upper-case .ECG and the .mss extension are both expected in the list.
        String[] names = {"held.ecg", "old.ECG", "new.mss"};
        for (int i = 0; i < names.length; i++) {
            File f = new File(dir, names[i]);
            // Index 0 reuses the server's exact bytes; the others get 150,000-byte recordings
            // dated days 7 and 8 at 09:05.
            Files.write(f.toPath(), i == 0 ? held : Recordings.recording(uid, 150_000, 24, 3, 6 + i, 9, 5));
            // Modification times step by 60 s (held +0, old +60,000 ms, new +120,000 ms), so
            // new.mss is newest and is expected in row 0, with held.ecg in row 2.
            f.setLastModified(1_700_000_000_000L + i * 60_000L);
        }
        // Wrong extension with valid content, and below an .ecg of zero bytes; the count of 3
        // shows both are left out.
        Files.write(new File(dir, "notes.txt").toPath(), held);
        Files.write(new File(dir, "empty.ecg").toPath(), new byte[0]);

        MainActivity main = (MainActivity) AppFlow.launch();
        // Tab index 4 is the Mine tab, and tapping the row labelled with the ecg_file string opens
        // the upload screen.
        AppFlow.clickText(AppFlow.tab(main, 4, MineFragment.class), main.getString(R.string.ecg_file));
        FileUploadActivity activity = AppFlow.follow(FileUploadActivity.class);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        FileListAdapter adapter = (FileListAdapter) list.getAdapter();
        assertEquals(3, adapter.getData().size());
        assertEquals("new.mss", rowText(list, 0, R.id.fileName));
        assertEquals("held.ecg", rowText(list, 2, R.id.fileName));
        // The server lookup finishes later, so the test waits for the row state before it reads
        // the status text.
        waitFor(() -> adapter.getItem(2).state == UploadState.EXIST);
        assertEquals(activity.getString(R.string.uploaded), rowText(list, 2, R.id.textStatus));
        assertEquals("2024/03/05 14:30", rowText(list, 2, R.id.recordTime));
        // old.ECG is not on the server, so it still offers to upload.
        assertEquals(activity.getString(R.string.click_to_upload), rowText(list, 1, R.id.textStatus));

        // tap the newest, confirm: it uploads; another tap as it starts is refused
        EcgDataModel first = adapter.getItem(0);
        // It is registered before the tap so it sees the start event. At priority -1, EventBus
        // calls it after subscribers of default priority, so the screen's own handler has already
        // begun the upload.
        SecondTap user = new SecondTap(list);
        EventBus.getDefault().register(user);
        // A tap followed by confirming the dialog starts the upload of row 0.
        rowView(list, 0).performClick();
        clickInDialog(activity.getString(R.string.sure));
        // The toast comes from SecondTap's tap on row 1, which arrives while row 0 is uploading.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // It is unregistered at once so that no later start event taps again.
        EventBus.getDefault().unregister(user);
        assertEquals(activity.getString(R.string.please_wait_until_the_file_is_uploaded), ShadowToast.getTextOfLatestToast());
        waitFor(() -> first.state == UploadState.FINISH);
        // Row 1 stays WAITING, which shows the refused tap did not queue it.
        assertEquals(UploadState.WAITING, adapter.getItem(1).state);
        assertEquals(100, first.progress);
        assertEquals(activity.getString(R.string.upload_done), rowText(list, 0, R.id.textStatus));
        // the server was told: it now holds the file
        waitFor(() -> "200".equals(AppFlow.call(s -> ApiRequest.isServerFileExists(uid, "new.mss", s)).resultCode));

        // a long press on the uploaded one deletes it
        rowView(list, 0).performLongClick();
        clickInDialog(activity.getString(R.string.sure));
        // The long press and its confirmation remove the file from disk and its row from the list,
        // so old.ECG moves up to row 0.
        assertFalse(first.file.exists());
        assertEquals(2, adapter.getData().size());
        assertEquals("old.ECG", rowText(list, 0, R.id.fileName));
    }

    /**
     * rowText is called first to lay the list out; without a layout,
     * findViewHolderForAdapterPosition returns null for an unbound row.
     */
    private static android.view.View rowView(RecyclerView list, int row) {
        rowText(list, row, R.id.fileName);
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    /** A user tapping the second row just as the first one's upload starts (904). */
    public static class SecondTap {
        /**
         * This is the list whose second row gets tapped when the event arrives.
         */
        private final RecyclerView list;

        SecondTap(RecyclerView list) {
            this.list = list;
        }

        /**
         * Every MsgEvent reaches this subscriber, but only the one-lead upload-start action
         * triggers the tap.
         */
        @Subscribe(priority = -1)
        public void onMsgEvent(MsgEvent<?> event) {
            if (event.getAction() == EventAction.OSS_FILE_UPLOAD_START_ONE_LEAD) rowView(list, 1).performClick();
        }
    }
}
