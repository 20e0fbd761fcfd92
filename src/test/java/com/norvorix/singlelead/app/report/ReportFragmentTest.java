/*
 * Tests the report tab from launch, against the backend that AppFlow talks to. Each test logs in a
 * fresh account and has Recordings place ECG recordings on the server. It then opens the tab with
 * open(), reads the list straight from the adapter, and uses reloaded() to wait until the expected
 * newest file heads the list. Rows and pop-ups are reached by laying the views out and then asking
 * the RecyclerView for a holder. serverGone points the app at a port where nothing listens for the
 * offline cases, and tapDay finds calendar cells by reflection.
 */
package com.norvorix.singlelead.app.report;

import static com.norvorix.singlelead.app.AppFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.norvorix.singlelead.R;
import com.norvorix.singlelead.app.AppFlow;
import com.norvorix.singlelead.app.MainActivity;
import com.norvorix.singlelead.app.data.DataFragment;
import com.norvorix.singlelead.app.mall.WebViewActivity;
import com.norvorix.singlelead.app.mine.MineFragment;
import com.norvorix.singlelead.app.setting.cache.CacheDataActivity;
import com.norvorix.singlelead.model.ReportModel;
import com.norvorix.singlelead.model.UserModel;
import com.norvorix.singlelead.oss.Recordings;
import com.norvorix.singlelead.util.ACache;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.qmuiteam.qmui.widget.QMUIProgressBar;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The report tab reached from the main screen as a user does, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ReportFragmentTest {
    /**
     * Joined to 13800000 for each login and advanced each time; for example, 901 gives
     * 13800000901, so every setUp uses a new number.
     */
    private static int phone = 901;
    private Context app;
    private String uid;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Only the user id is kept; the uploads and the report file names rely on it.
        uid = AppFlow.login("13800000" + phone++, "Li Lei").userId;
    }

    @After
    public void tearDown() {
        AppFlow.closeAll();
    }

    /** Uploads a recording (holter or timer) and tells the server, which makes its report. */
    private void upload(String kind, String name) throws Exception {
        // The numbers after the size are passed to Recordings as they stand, and every upload here
        // uses the same arguments.
        Recordings.serverHolds(kind, uid, name, Recordings.recording(uid, 2048, 25, 5, 4, 3, 2));
    }

    /** Starts the app from its launcher and, once the report tab's first load is shown, taps the tab (page 1 again). */
    private View open() {
        main = (MainActivity) AppFlow.launch();
        // Waits for the launch spinner to go away and for token_time to be set, so the tab is
        // opened only once the session is in place.
        waitFor(() -> main.findViewById(R.id.progressView).getVisibility() == View.GONE
                && ACache.get(app).getString("token_time") != null);
        View tab = AppFlow.tab(main, 3, ReportFragment.class);
        SmartRefreshLayout refresh = tab.findViewById(R.id.refreshLayout);
        // None means neither a refresh nor a load-more is running, so the first load is over.
        waitFor(() -> refresh.getState() == RefreshState.None);
        return tab;
    }

    @SuppressWarnings("unchecked")
    private static List<ReportModel> rows(View tab) {
        RecyclerView list = tab.findViewById(R.id.recyclerView);
        // The adapter's data is the list the tab holds, read without touching any views.
        return ((BaseQuickAdapter<ReportModel, ?>) list.getAdapter()).getData();
    }

    private static View row(View tab, int position) {
        RecyclerView list = tab.findViewById(R.id.recyclerView);
        // Measures and lays out the whole window first; until that happens the RecyclerView has
        // created no holders, and the lookup would return null.
        layout(list.getRootView());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void layout(View v) {
        // Exactly 1080 px wide and at most 1920 px tall, which is enough room for the first rows.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
    }

    /** Taps a choice in the filter pop-up the last click opened. */
    private static void choose(int position) {
        RecyclerView grid = popup().findViewById(R.id.recyclerView);
        // The grid must be laid out for the holder to exist, and popup() makes sure of that by
        // idling.
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** The pop-up the last click opened, once its window has laid it out. */
    private static View popup() {
        // 100 ms of looper time lets the pop-up window show and lay out its content.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static void reloaded(View tab, String first) {
        // Newer reports come first, so the list counts as reloaded once its first row is the most
        // recent upload.
        waitFor(() -> !rows(tab).isEmpty() && first.equals(rows(tab).get(0).fileName));
    }

    @Test
    public void listsThisMonthsReportsTenAPageWithRefreshAndLoadMore() throws Exception {
        // Eleven reports, one more than a page of ten.
        for (int i = 1; i <= 11; i++) upload("holter", "h" + i + ".ecg");
        View tab = open();
        View progress = tab.findViewById(R.id.progressView);
        waitFor(() -> progress.getVisibility() == View.GONE);
        assertEquals(10, rows(tab).size());
        // Newest first: h11, the last one uploaded, heads page one.
        assertEquals("h11.ecg", rows(tab).get(0).fileName);

        SmartRefreshLayout refresh = tab.findViewById(R.id.refreshLayout);
        // Load-more fetches page two, which holds the one remaining report, making 11 in all.
        refresh.autoLoadMore();
        waitFor(() -> rows(tab).size() == 11);

        // the user leaves the tab and taps it again: page 1 is asked for again
        upload("timer", "t1.ecg");
        AppFlow.tab(main, 2, DataFragment.class);
        AppFlow.tab(main, 3, ReportFragment.class);
        reloaded(tab, "t1.ecg");
        // Back to a single page of 10, although the server now holds 12 reports.
        assertEquals(10, rows(tab).size());
    }

    @Test
    public void typeTimeAndCalendarFiltersReloadTheList() throws Exception {
        upload("timer", "t1.ecg");
        upload("holter", "h1.ecg");
        View tab = open();
        reloaded(tab, "h1.ecg");
        // The labels the two pickers show, in order of position.
        String[] types = app.getResources().getStringArray(R.array.array_report_type);
        String[] times = app.getResources().getStringArray(R.array.array_report_time);

        // type: the first entry (ECG reports) differs from the default (all)
        tab.findViewById(R.id.textType).performClick();
        // Only the timer upload counts as an ECG report here, so one row remains.
        choose(0);
        reloaded(tab, "t1.ecg");
        assertEquals(1, rows(tab).size());
        assertEquals(types[0], ((TextView) tab.findViewById(R.id.textType)).getText().toString());

        // time: all, then the last month, each asks the server again
        upload("timer", "t2.ecg");
        tab.findViewById(R.id.textMonth).performClick();
        choose(4);
        // Each time choice sends a new request; the upload made just before it heading the list
        // shows that the request went out.
        reloaded(tab, "t2.ecg");
        assertEquals(times[4], ((TextView) tab.findViewById(R.id.textMonth)).getText().toString());
        upload("timer", "t3.ecg");
        tab.findViewById(R.id.textMonth).performClick();
        choose(1);
        reloaded(tab, "t3.ecg");
        // Still filtered to ECG reports: t1, t2 and t3 appear, and h1 does not.
        assertEquals(3, rows(tab).size());

        // calendar: a start after the end is refused; a range in the last month holds none of today's reports
        tab.findViewById(R.id.right).performClick();
        View calendar = popup();
        // Moves the calendar back one month; the 500 ms idle lets the page change settle before
        // any cells are looked up.
        calendar.findViewById(R.id.previous).performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, -1);
        // Tapping day 2 and then day 1 makes the start later than the end.
        tapDay(calendar, month, 2);
        tapDay(calendar, month, 1);
        calendar.findViewById(R.id.btnSure).performClick();
        assertEquals("开始时间不能大于结束时间", ShadowToast.getTextOfLatestToast());
        // The spinner stays hidden, which shows that no load was started.
        assertEquals(View.GONE, tab.findViewById(R.id.progressView).getVisibility());
        tapDay(calendar, month, 1);
        tapDay(calendar, month, 2);
        calendar.findViewById(R.id.btnSure).performClick();
        // Days 1 to 2 of last month hold none of the reports uploaded today.
        waitFor(() -> rows(tab).isEmpty());
    }

    @Test
    public void analysisChecksTheOrderThenOpensTheShopOrShowsTheServersMessage() throws Exception {
        upload("holter", "h1.ecg");
        View tab = open();
        reloaded(tab, "h1.ecg");
        // row() lays the list out so the first row's analysis button exists and can be clicked.
        row(tab, 0).findViewById(R.id.reportAnalysis).performClick();
        Intent shop = AppFlow.next(WebViewActivity.class);
        UserModel user = (UserModel) ACache.get(app).getAsObject("user_model");
        // The URL itself is the assert message, so a failure shows what was built; the phone, the
        // user id and the report's id must appear in that order, joined by &.
        assertTrue(shop.getStringExtra("url"), shop.getStringExtra("url").contains("&userPhone=" + user.phone
                + "&userId=" + user.userId + "&reportId=" + rows(tab).get(0).id + "&"));

        // back from the shop page: the list is asked for again
        upload("holter", "h2.ecg");
        // Hands the shop's result back to MainActivity, since Robolectric does not do this; the
        // reload then shows h2 first.
        shadowOf(main).receiveResult(shop, Activity.RESULT_OK, null);
        reloaded(tab, "h2.ecg");

        // the server refuses (the login has expired): its message is shown
        ACache.get(app).put("access_token", "expired");
        row(tab, 0).findViewById(R.id.reportAnalysis).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof QMUIDialog);
        // The dialog shows the server's own message text.
        assertNotNull(AppFlow.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Please log in again"));
    }

    @Test
    public void aReportDownloadsWithProgressThenOpensFromTheCacheAndFromDownloadedReports() throws Exception {
        upload("holter", "h1.ecg");
        View tab = open();
        reloaded(tab, "h1.ecg");
        row(tab, 0).performClick();
        Activity shown = AppFlow.follow(ReportDetailActivity.class);
        QMUIProgressBar bar = shown.findViewById(R.id.progressBar);
        // The bar goes INVISIBLE once loading has ended.
        waitFor(() -> bar.getVisibility() == View.INVISIBLE);
        // the bar animates towards the value it was given last
        Field target = QMUIProgressBar.class.getDeclaredField("mPendingValue");
        target.setAccessible(true);
        // A negative pending value means no animation is pending, so the bar's own progress is
        // read instead; either way, the last value it was given must be 100.
        assertEquals(100, target.getInt(bar) < 0 ? bar.getProgress() : target.getInt(bar));
        assertEquals(View.GONE, shown.findViewById(R.id.textTips).getVisibility());
        File[] cached = new File(app.getFilesDir(), "report_data").listFiles();
        assertEquals(1, cached.length);
        // ISO-8859-1 maps each byte to one char, so the first five bytes compare as %PDF-, the
        // signature at the start of a PDF file.
        assertTrue(new String(Files.readAllBytes(cached[0].toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF-"));

        // with the server gone, the report still opens: from the cache, from the tab and from downloaded reports (Mine tab)
        serverGone(() -> {
            // Nothing answers at the server address, so each open below must come from the cached
            // file.
            row(tab, 0).performClick();
            opened(AppFlow.next(ReportDetailActivity.class));
            // Downloaded reports are reached through the Mine tab's clear-cache row.
            AppFlow.clickText(AppFlow.tab(main, 4, MineFragment.class), main.getString(R.string.clear_cache));
            Activity downloads = AppFlow.follow(CacheDataActivity.class);
            RecyclerView list = downloads.findViewById(R.id.recyclerView);
            // Laid out so that the first holder exists.
            layout(list.getRootView());
            View item = list.findViewHolderForAdapterPosition(0).itemView;
            // The cached holter report is listed under the holter_report title.
            assertEquals(app.getString(R.string.holter_report), ((TextView) item.findViewById(R.id.reportName)).getText().toString());
            item.performClick();
            opened(AppFlow.next(ReportDetailActivity.class));
        });
    }

    @Test
    public void aFailedDownloadOrAnUnreadableReportShowsTheTip() throws Exception {
        upload("holter", "h1.ecg");
        View tab = open();
        reloaded(tab, "h1.ecg");
        row(tab, 0).performClick();
        Intent detail = AppFlow.next(ReportDetailActivity.class);
        serverGone(() -> {
            // A fresh detail screen while the server is gone, so the download fails.
            Activity failed = AppFlow.start(detail);
            waitFor(() -> failed.findViewById(R.id.textTips).getVisibility() == View.VISIBLE);
            File[] none = new File(app.getFilesDir(), "report_data").listFiles();
            // listFiles returns null when the directory does not exist, so both null and empty
            // mean that nothing was cached.
            assertTrue(none == null || none.length == 0);
        });

        // a cached copy that is no PDF: the tip, and the copy is dropped
        Activity shown = AppFlow.start(detail);
        waitFor(() -> shown.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
        assertEquals(View.GONE, shown.findViewById(R.id.textTips).getVisibility());
        File[] cached = new File(app.getFilesDir(), "report_data").listFiles();
        // Three bytes replace the PDF, so the cached copy can no longer be read as one.
        Files.write(cached[0].toPath(), new byte[]{1, 2, 3});
        Activity broken = AppFlow.start(detail);
        // Checked right after start with no wait: the tip is already showing.
        assertEquals(View.VISIBLE, broken.findViewById(R.id.textTips).getVisibility());
        // The unreadable copy has been deleted.
        assertFalse(cached[0].exists());
    }

    /** Opens the report the intent names while nothing is served; it must show at once, from the cache, with no tip. */
    private void opened(Intent detail) {
        Activity a = AppFlow.start(detail);
        // These asserts come with no wait, so the report must already be shown from the cache by
        // the time start returns.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.textTips).getVisibility());
        // There is still exactly one cached file, so opening the report added no second copy.
        assertEquals(1, new File(app.getFilesDir(), "report_data").listFiles().length);
    }

    /**
     * Works like Runnable, except that run may throw checked exceptions, so a step can call
     * helpers that declare Exception.
     */
    interface Step {
        void run() throws Exception;
    }

    /** Runs the step with the app's server address pointing at a closed port. */
    private static void serverGone(Step step) throws Exception {
        int port;
        // Port 0 lets the system choose a free port; closing the socket straight away leaves
        // nothing listening on it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty("server.url", "http://127.0.0.1:" + port);
        try {
            step.run();
        } finally {
            // Cleared in finally so that a failing step doesn't leave later tests pointed at the
            // closed port.
            System.clearProperty("server.url");
        }
    }

    /** Taps the shown cell of that day of the month, as a user does. */
    private static void tapDay(View root, Calendar month, int day) throws Exception {
        // The month is passed as the Calendar field reads it, which counts from 0.
        CalendarDay date = CalendarDay.from(month.get(Calendar.YEAR), month.get(Calendar.MONTH), day);
        List<View> cells = new ArrayList<>();
        collect(root, cells);
        for (View cell : cells) {
            // getMethod finds only public methods; the cell's type is not named in this code, so
            // the date is read by reflection.
            Method getDate = cell.getClass().getMethod("getDate");
            getDate.setAccessible(true);
            // Only visible, enabled cells count, so a hidden or disabled cell with the same date
            // is skipped.
            if (cell.getVisibility() == View.VISIBLE && cell.isEnabled() && date.equals(getDate.invoke(cell))) {
                cell.performClick();
                return;
            }
        }
        // If no cell matches, the test fails and reports the date it looked for.
        throw new AssertionError("no cell for " + date);
    }

    private static void collect(View v, List<View> cells) {
        // Cells are matched by simple class name, and the search goes depth first through every
        // child.
        if (v.getClass().getSimpleName().equals("DayView")) cells.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), cells);
    }
}
