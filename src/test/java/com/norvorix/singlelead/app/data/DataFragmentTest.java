/*
 * Drives the main screen's data tab against the server and local files. Page 0 shows server
 * recordings ten at a time with refresh and load-more, page 1 lists short recordings from
 * files/ecg_data, and EventBus events make the pages reload. Each test logs in through AppFlow,
 * seeds data, launches MainActivity into main and reaches a page through page(). tearDown closes
 * every screen so the next test starts fresh. Asynchronous results are awaited with waitFor rather
 * than fixed delays.
 */
package com.norvorix.singlelead.app.data;

import static com.norvorix.singlelead.app.AppFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.norvorix.singlelead.R;
import com.norvorix.singlelead.app.AppFlow;
import com.norvorix.singlelead.app.MainActivity;
import com.norvorix.singlelead.app.report.ReportFragment;
import com.norvorix.singlelead.event.EventAction;
import com.norvorix.singlelead.event.MsgEvent;
import com.norvorix.singlelead.oss.Recordings;
import com.norvorix.singlelead.util.FileUtils;
import com.norvorix.singlelead.util.TimeUtils;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;

/** The data tab from the main screen: the server's files 10 a page (refresh, load-more) and the local short recordings. */
@RunWith(RobolectricTestRunner.class)
public class DataFragmentTest {
    private MainActivity main;

    @After
    public void tearDown() {
        AppFlow.closeAll();
    }

    /** A page of the data tab, swiped to (the tab's own tab bar is hidden); the tab is tapped first when asked. */
    private Fragment page(int position, boolean tap) {
        // Tab index 2 holds DataFragment. Without a tap, the fragment already attached to main is
        // used.
        ViewPager pager = (tap ? AppFlow.tab(main, 2, DataFragment.class) : AppFlow.view(main, DataFragment.class))
                .findViewById(R.id.viewPager);
        pager.setCurrentItem(position);
        AppFlow.idle();
        return ((DataPageAdapter) pager.getAdapter()).getItem(position);
    }

    @Test
    public void serverPageListsTenAPageWithRefreshAndLoadMore() throws Exception {
        String uid = AppFlow.login("13800000801", "Li Lei").userId;
        for (int i = 1; i <= 12; i++) {
            Recordings.serverHolds(uid, "rec" + i + ".ecg", Recordings.recording(uid, 1100, 24, 3, i, 10, 0));
        }
        main = (MainActivity) AppFlow.launch();
        RecyclerView list = page(0, false).requireView().findViewById(R.id.recyclerView);
        // the list loads at start; tapping the tab asks for page 1 again
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        // The refresh started by the tap is awaited through the layout's header state, so the row
        // count is read after it has finished.
        SmartRefreshLayout refresh = page(0, true).requireView().findViewById(R.id.refreshLayout);
        waitFor(() -> !refresh.getState().isHeader);
        assertEquals(10, list.getAdapter().getItemCount());
        // Newest first: rec12 heads page 1, and rec1 ends up as row 11 after load-more.
        assertEquals("rec12.ecg", Recordings.rowText(list, 0, R.id.textMeasureTime));

        // Load-more fetches page 2, which holds the remaining 2 of 12, bringing the list to 12.
        assertTrue(refresh.autoLoadMore());
        waitFor(() -> list.getAdapter().getItemCount() == 12);
        assertEquals("rec1.ecg", Recordings.rowText(list, 11, R.id.textMeasureTime));
        waitFor(() -> !refresh.getState().isFooter);
        // Page 2 returned 2 rows, fewer than 10, so the layout no longer allows loading more.
        assertFalse("a short page is the last", refresh.autoLoadMore());

        // the user leaves the tab and taps it again: page 1 replaces the list, and more can be loaded again
        Recordings.serverHolds(uid, "rec13.ecg", Recordings.recording(uid, 1100, 24, 3, 13, 10, 0));
        // Switching to tab 3 counts as leaving the data tab; rec13 was added just before.
        AppFlow.tab(main, 3, ReportFragment.class);
        page(0, true);
        waitFor(() -> list.getAdapter().getItemCount() == 10 && "rec13.ecg".equals(Recordings.rowText(list, 0, R.id.textMeasureTime)));
        waitFor(() -> !refresh.getState().isHeader);
        // After the reload, page 2 holds 3 of 13 rows, so load-more is allowed again and brings
        // the list to 13.
        assertTrue(refresh.autoLoadMore());
        waitFor(() -> list.getAdapter().getItemCount() == 13);
    }

    @Test
    public void localPageListsShortRecordingsNewestFirst() throws Exception {
        AppFlow.login("13800000804", "Li Lei");
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ecg_data");
        dir.mkdirs();
        // as MeasureFragment names them: userId&mac&durationMs&startEpochSeconds&uploaded&.ecg
        long t1 = 1709620200L, t2 = t1 + 3600;
        // Fields for this row: 30000 ms, start t1, not uploaded. It shows as 00: 00: 30 with the
        // not-uploaded status.
        Files.write(new File(dir, "u1&AA:BB:CC:DD:EE:FF&30000&" + t1 + "&0&.ecg").toPath(), new byte[2048]);
        // Started an hour after t1 and lasting 180000 ms, this file comes first and reads 00: 03:
        // 00; its 1 flag shows as uploaded.
        Files.write(new File(dir, "u1&AA:BB:CC:DD:EE:FF&180000&" + t2 + "&1&.ecg").toPath(), new byte[500]);
        main = (MainActivity) AppFlow.launch();
        RecyclerView list = page(1, true).requireView().findViewById(R.id.recyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(TimeUtils.measureTimeFormat.format(new Date(t2 * 1000)), Recordings.rowText(list, 0, R.id.textMeasureTime));
        assertEquals(main.getString(R.string.time) + "00: 03: 00", Recordings.rowText(list, 0, R.id.textTimeLong));
        assertEquals(main.getString(R.string.size) + FileUtils.formatFileSize(500), Recordings.rowText(list, 0, R.id.textSize));
        assertEquals(main.getString(R.string.uploaded), Recordings.rowText(list, 0, R.id.textStatus));
        assertEquals(main.getString(R.string.time) + "00: 00: 30", Recordings.rowText(list, 1, R.id.textTimeLong));
        assertEquals(main.getString(R.string.not_uploaded), Recordings.rowText(list, 1, R.id.textStatus));

        // a new short recording is saved (MeasureFragment posts 24)
        Files.write(new File(dir, "u1&AA:BB:CC:DD:EE:FF&60000&" + (t2 + 60) + "&0&.ecg").toPath(), new byte[100]);
        // Posting ECG_DATA_NEW_FILE makes the page rescan the folder. The count is checked with no
        // wait, so the reload is done by the time post returns.
        EventBus.getDefault().post(new MsgEvent<>(EventAction.ECG_DATA_NEW_FILE));
        assertEquals(3, list.getAdapter().getItemCount());
        // The new file starts at t2 + 60, the newest of three, so its 60000 ms (00: 01: 00) is row
        // 0.
        assertEquals(main.getString(R.string.time) + "00: 01: 00", Recordings.rowText(list, 0, R.id.textTimeLong));
    }

    @Test
    public void aRecreatedMainScreenRefreshesTheServerPageOnATapAndAfterAnUpload() throws Exception {
        String uid = AppFlow.login("13800000805", "Li Lei").userId;
        for (int i = 1; i <= 2; i++) {
            Recordings.serverHolds(uid, "rec" + i + ".ecg", Recordings.recording(uid, 1100, 24, 3, i, 10, 0));
        }
        ActivityController<MainActivity> screen = AppFlow.controller(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // recreate replaces the activity, so main is read from the controller afterwards rather
        // than kept from before.
        screen.recreate();
        main = screen.get();
        RecyclerView list = page(0, false).requireView().findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // Counts requests to /api/file/list, so the test can see that a tap on the recreated
        // screen really asks the server again.
        long before = AppFlow.requests("/api/file/list");
        SmartRefreshLayout refresh = page(0, true).requireView().findViewById(R.id.refreshLayout);
        waitFor(() -> AppFlow.requests("/api/file/list") > before && !refresh.getState().isHeader);
        long tapped = AppFlow.requests("/api/file/list");
        // An upload success event must also trigger a new list request.
        EventBus.getDefault().post(new MsgEvent<>(EventAction.OSS_FILE_UPLOAD_SUCCESS, new File("done.ecg")));
        waitFor(() -> AppFlow.requests("/api/file/list") > tapped);
    }

    @Test
    public void anUploadFinishingAsTheMainScreenClosesIsLeftAlone() throws Exception {
        AppFlow.login("13800000806", "Li Lei");
        main = (MainActivity) AppFlow.launch();
        // The upload event is posted and every screen is closed straight after, before anything
        // queued has run.
        EventBus.getDefault().post(new MsgEvent<>(EventAction.OSS_FILE_UPLOAD_SUCCESS, new File("done.ecg")));
        AppFlow.closeAll();
        // Two seconds of main-looper time run whatever the event scheduled. The test has no
        // assertion and passes if none of it throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
