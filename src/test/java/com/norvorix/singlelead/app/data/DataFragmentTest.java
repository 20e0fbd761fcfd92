package com.norvorix.singlelead.app.data;

import static com.norvorix.singlelead.oss.Recordings.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.norvorix.singlelead.R;
import com.norvorix.singlelead.event.MsgEvent;
import com.norvorix.singlelead.oss.Recordings;
import com.norvorix.singlelead.util.FileUtils;
import com.norvorix.singlelead.util.TimeUtils;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

/** The data tab: the server's files 10 a page (refresh, load-more) and the local short recordings. */
@RunWith(RobolectricTestRunner.class)
public class DataFragmentTest {
    private ActivityController<AppCompatActivity> screen;
    private AppCompatActivity activity;

    @After
    public void closeScreen() {
        screen.pause().stop().destroy();
    }

    private DataFragment showDataTab() {
        screen = Robolectric.buildActivity(AppCompatActivity.class).setup();
        activity = screen.get();
        DataFragment tab = new DataFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return tab;
    }

    private Fragment page(DataFragment tab, int position) {
        ViewPager pager = tab.requireView().findViewById(R.id.viewPager);
        pager.setCurrentItem(position);
        shadowOf(Looper.getMainLooper()).idle();
        return ((DataPageAdapter) pager.getAdapter()).getItem(position);
    }

    @Test
    public void serverPageListsTenAPageWithRefreshAndLoadMore() throws Exception {
        String uid = Recordings.login(RuntimeEnvironment.getApplication(), "13800000801");
        for (int i = 1; i <= 12; i++) {
            Recordings.serverHolds(uid, "rec" + i + ".ecg", Recordings.recording(uid, 1100, 24, 3, i, 10, 0));
        }
        DataFragment tab = showDataTab();
        Fragment server = page(tab, 0);
        RecyclerView list = server.requireView().findViewById(R.id.recyclerView);
        SmartRefreshLayout refresh = server.requireView().findViewById(R.id.refreshLayout);
        idleUntil(() -> list.getAdapter().getItemCount() == 10);
        assertEquals("rec12.ecg", Recordings.rowText(list, 0, R.id.textMeasureTime));

        assertTrue(refresh.autoLoadMore());
        idleUntil(() -> list.getAdapter().getItemCount() == 12);
        assertEquals("rec1.ecg", Recordings.rowText(list, 11, R.id.textMeasureTime));
        idleUntil(() -> !refresh.getState().isFooter);
        assertFalse("a short page is the last", refresh.autoLoadMore());

        // the tab is selected again: page 1 replaces the list, and more can be loaded again
        Recordings.serverHolds(uid, "rec13.ecg", Recordings.recording(uid, 1100, 24, 3, 13, 10, 0));
        tab.refreshData();
        idleUntil(() -> list.getAdapter().getItemCount() == 10 && "rec13.ecg".equals(Recordings.rowText(list, 0, R.id.textMeasureTime)));
        idleUntil(() -> !refresh.getState().isHeader);
        assertTrue(refresh.autoLoadMore());
        idleUntil(() -> list.getAdapter().getItemCount() == 13);
    }

    @Test
    public void localPageListsShortRecordingsNewestFirst() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ecg_data");
        dir.mkdirs();
        // as MeasureFragment names them: userId&mac&durationMs&startEpochSeconds&uploaded&.ecg
        long t1 = 1709620200L, t2 = t1 + 3600;
        Files.write(new File(dir, "u1&AA:BB:CC:DD:EE:FF&30000&" + t1 + "&0&.ecg").toPath(), new byte[2048]);
        Files.write(new File(dir, "u1&AA:BB:CC:DD:EE:FF&180000&" + t2 + "&1&.ecg").toPath(), new byte[500]);
        DataFragment tab = showDataTab();
        Fragment local = page(tab, 1);
        RecyclerView list = local.requireView().findViewById(R.id.recyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(TimeUtils.format1.format(new Date(t2 * 1000)), Recordings.rowText(list, 0, R.id.textMeasureTime));
        assertEquals(activity.getString(R.string.time) + "00: 03: 00", Recordings.rowText(list, 0, R.id.textTimeLong));
        assertEquals(activity.getString(R.string.size) + FileUtils.formatFileSize(500), Recordings.rowText(list, 0, R.id.textSize));
        assertEquals(activity.getString(R.string.uploaded), Recordings.rowText(list, 0, R.id.textStatus));
        assertEquals(activity.getString(R.string.time) + "00: 00: 30", Recordings.rowText(list, 1, R.id.textTimeLong));
        assertEquals(activity.getString(R.string.not_uploaded), Recordings.rowText(list, 1, R.id.textStatus));

        // a new short recording is saved (MeasureFragment posts 24)
        Files.write(new File(dir, "u1&AA:BB:CC:DD:EE:FF&60000&" + (t2 + 60) + "&0&.ecg").toPath(), new byte[100]);
        EventBus.getDefault().post(new MsgEvent<>(24));
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.time) + "00: 01: 00", Recordings.rowText(list, 0, R.id.textTimeLong));
    }
}
