package com.norvorix.singlelead.app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.barteksc.pdfviewer.PDFView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.Gson;
import com.norvorix.singlelead.AppConfig;
import com.norvorix.singlelead.R;
import com.norvorix.singlelead.app.mall.WebViewActivity;
import com.norvorix.singlelead.app.setting.cache.CacheDataActivity;
import com.norvorix.singlelead.common.BaseActivity;
import com.norvorix.singlelead.model.ReportModel;
import com.norvorix.singlelead.model.UserModel;
import com.norvorix.singlelead.standin.BackendServer;
import com.norvorix.singlelead.util.ACache;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.qmuiteam.qmui.widget.QMUIProgressBar;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** The report tab as a user reaches it, hosted in a plain activity, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReportFragmentTest {
    private static final OkHttpClient HTTP = new OkHttpClient();
    private static final Random RANDOM = new Random();
    private Context app;
    private String token;
    private Host host;

    public static class Host extends BaseActivity {
        @Override
        protected int getLayoutId() {
            return 0;
        }

        @Override
        protected void initView() {
        }

        @Override
        protected void initData() {
        }

        @Override
        protected void initListener() {
        }
    }

    @Before
    public void setUp() throws Exception {
        BackendServer.ensureStarted();
        app = RuntimeEnvironment.getApplication();
        String phone = "139" + (10_000_000 + RANDOM.nextInt(89_999_999));
        call(null, "/api/sms/send", "phone", phone, "randomStr", "n" + RANDOM.nextLong());
        JSONObject login = call(null, "/api/login/sms", "phone", phone, "code", BackendServer.lastSmsCode(phone));
        token = login.getString("access_token");
        UserModel user = new Gson().fromJson(login.getJSONObject("info").toString(), UserModel.class);
        ACache.get(app).put("access_token", token);
        ACache.get(app).put("user_id", user.userId);
        ACache.get(app).put("user_model", user);
    }

    /** Uploads a recording to the object store and sends the upload notice, which makes its report. */
    private static void upload(String token, String kind, String name) throws Exception {
        byte[] f = new byte[2048];
        System.arraycopy("EM-98X  ".getBytes(), 0, f, 0, 8);
        byte[] time = {1, 2, 3, 4, 5, 25};
        System.arraycopy(time, 0, f, 8, 6);
        f[14] = 1;
        byte[] id = new byte[16];
        RANDOM.nextBytes(id);
        System.arraycopy(id, 0, f, 16, 16);
        StringBuilder uid = new StringBuilder();
        for (byte b : id) uid.append(String.format("%02x", b));
        HTTP.newCall(new Request.Builder().url(AppConfig.serverUrl() + "/oss/" + kind + "/" + uid + "/" + name)
                .put(RequestBody.create(null, f)).build()).execute().close();
        JSONObject r = call(token, "/api/file/notify", "userId", uid.toString(), "fileName", name, "device", "AA:BB:CC:DD:EE:FF",
                "fileLength", "2048", "leadNum", "1", "startTime", "2025-05-04 03:02:01");
        assertNotNull(r.optString("reportId", null));
    }

    private static JSONObject call(String token, String path, String... kv) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < kv.length; i += 2) form.add(kv[i], kv[i + 1]);
        Request.Builder request = new Request.Builder().url(AppConfig.serverUrl() + path).post(form.build());
        if (token != null) request.header("Authorization", "Bearer " + token);
        try (okhttp3.Response response = HTTP.newCall(request.build()).execute()) {
            JSONObject json = new JSONObject(response.body().string());
            assertEquals(json.toString(), "200", json.getString("resultCode"));
            return json.optJSONObject("resultData");
        }
    }

    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out: " + what);
    }

    private ReportFragment open() {
        host = Robolectric.buildActivity(Host.class).setup().get();
        ReportFragment fragment = new ReportFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    @SuppressWarnings("unchecked")
    private static List<ReportModel> rows(ReportFragment f) {
        RecyclerView list = f.getView().findViewById(R.id.recyclerView);
        return ((BaseQuickAdapter<ReportModel, ?>) list.getAdapter()).getData();
    }

    private static View row(ReportFragment f, int position) {
        RecyclerView list = f.getView().findViewById(R.id.recyclerView);
        layout(list.getRootView());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
    }

    /** Taps a choice in the filter pop-up the last click opened. */
    private static void choose(int position) {
        RecyclerView grid = popup().findViewById(R.id.recyclerView);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** The pop-up the last click opened, once its window has laid it out. */
    private static View popup() {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static void reloaded(ReportFragment f, String first) throws InterruptedException {
        waitFor("reload", () -> !rows(f).isEmpty() && first.equals(rows(f).get(0).fileName));
    }

    @Test
    public void listsThisMonthsReportsTenAPageWithRefreshAndLoadMore() throws Exception {
        for (int i = 1; i <= 11; i++) upload(token, "holter", "h" + i + ".ecg");
        ReportFragment f = open();
        View progress = f.getView().findViewById(R.id.progressView);
        waitFor("first page", () -> progress.getVisibility() == View.GONE);
        assertEquals(10, rows(f).size());
        assertEquals("h11.ecg", rows(f).get(0).fileName);

        SmartRefreshLayout refresh = f.getView().findViewById(R.id.refreshLayout);
        refresh.autoLoadMore();
        waitFor("second page", () -> rows(f).size() == 11);

        upload(token, "timer", "t1.ecg");
        f.refreshPage();
        reloaded(f, "t1.ecg");
        assertEquals(10, rows(f).size());
    }

    @Test
    public void typeTimeAndCalendarFiltersReloadTheList() throws Exception {
        upload(token, "timer", "t1.ecg");
        upload(token, "holter", "h1.ecg");
        ReportFragment f = open();
        reloaded(f, "h1.ecg");
        String[] types = app.getResources().getStringArray(R.array.array_report_type);
        String[] times = app.getResources().getStringArray(R.array.array_report_time);

        // type: the first entry (ECG reports) differs from the default (all)
        f.getView().findViewById(R.id.textType).performClick();
        choose(0);
        reloaded(f, "t1.ecg");
        assertEquals(1, rows(f).size());
        assertEquals(types[0], ((TextView) f.getView().findViewById(R.id.textType)).getText().toString());

        // time: all, then the last month, each asks the server again
        upload(token, "timer", "t2.ecg");
        f.getView().findViewById(R.id.textMonth).performClick();
        choose(4);
        reloaded(f, "t2.ecg");
        assertEquals(times[4], ((TextView) f.getView().findViewById(R.id.textMonth)).getText().toString());
        upload(token, "timer", "t3.ecg");
        f.getView().findViewById(R.id.textMonth).performClick();
        choose(1);
        reloaded(f, "t3.ecg");
        assertEquals(3, rows(f).size());

        // calendar: a start after the end is refused; a range in the last month holds none of today's reports
        f.getView().findViewById(R.id.right).performClick();
        View calendar = popup();
        calendar.findViewById(R.id.previous).performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, -1);
        tapDay(calendar, month, 2);
        tapDay(calendar, month, 1);
        calendar.findViewById(R.id.btnSure).performClick();
        assertEquals("开始时间不能大于结束时间", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, f.getView().findViewById(R.id.progressView).getVisibility());
        tapDay(calendar, month, 1);
        tapDay(calendar, month, 2);
        calendar.findViewById(R.id.btnSure).performClick();
        waitFor("empty range", () -> rows(f).isEmpty());
    }

    @Test
    public void analysisChecksTheOrderThenOpensTheShopOrShowsTheServersMessage() throws Exception {
        upload(token, "holter", "h1.ecg");
        ReportFragment f = open();
        reloaded(f, "h1.ecg");
        row(f, 0).findViewById(R.id.reportAnalysis).performClick();
        waitFor("shop page", () -> shadowOf(host).peekNextStartedActivityForResult() != null);
        Intent shop = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(WebViewActivity.class.getName(), shop.getComponent().getClassName());
        UserModel user = (UserModel) ACache.get(app).getAsObject("user_model");
        assertTrue(shop.getStringExtra("url"), shop.getStringExtra("url").contains("&userPhone=" + user.phone
                + "&userId=" + user.userId + "&reportId=" + rows(f).get(0).id + "&"));

        // back from the shop page: the list is asked for again
        upload(token, "holter", "h2.ecg");
        shadowOf(host).receiveResult(shop, Activity.RESULT_OK, null);
        reloaded(f, "h2.ecg");

        // the server refuses (the login has expired): its message is shown
        ACache.get(app).put("access_token", "expired");
        row(f, 0).findViewById(R.id.reportAnalysis).performClick();
        waitFor("message", () -> ShadowDialog.getLatestDialog() instanceof QMUIDialog);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Please log in again"));
    }

    @Test
    public void aReportDownloadsWithProgressThenOpensFromTheCacheAndFromDownloadedReports() throws Exception {
        upload(token, "holter", "h1.ecg");
        ReportFragment f = open();
        reloaded(f, "h1.ecg");
        row(f, 0).performClick();
        Intent detail = shadowOf(host).getNextStartedActivity();
        ReportDetailActivity shown = Robolectric.buildActivity(ReportDetailActivity.class, detail).setup().get();
        PDFView pdf = shown.findViewById(R.id.pdfView);
        QMUIProgressBar bar = shown.findViewById(R.id.progressBar);
        waitFor("PDF", () -> pdf.getPageCount() == 1);
        // the bar animates towards the value it was given last
        Field target = QMUIProgressBar.class.getDeclaredField("mPendingValue");
        target.setAccessible(true);
        assertEquals(100, target.getInt(bar) < 0 ? bar.getProgress() : target.getInt(bar));
        assertEquals(View.INVISIBLE, bar.getVisibility());
        assertEquals(View.GONE, shown.findViewById(R.id.textTips).getVisibility());

        // with the server gone, the report still opens: from the cache, from the tab and from downloaded reports
        serverGone(() -> {
            assertEquals(1, opened(detail).getPageCount());
            CacheDataActivity downloads = Robolectric.buildActivity(CacheDataActivity.class).setup().get();
            RecyclerView list = downloads.findViewById(R.id.recyclerView);
            layout(list.getRootView());
            View item = list.findViewHolderForAdapterPosition(0).itemView;
            assertEquals(app.getString(R.string.holter_report), ((TextView) item.findViewById(R.id.reportName)).getText().toString());
            item.performClick();
            assertEquals(1, opened(shadowOf(downloads).getNextStartedActivity()).getPageCount());
        });
    }

    @Test
    public void aFailedDownloadOrAnUnreadableReportShowsTheTip() throws Exception {
        upload(token, "holter", "h1.ecg");
        ReportFragment f = open();
        reloaded(f, "h1.ecg");
        row(f, 0).performClick();
        Intent detail = shadowOf(host).getNextStartedActivity();
        serverGone(() -> {
            ReportDetailActivity failed = Robolectric.buildActivity(ReportDetailActivity.class, detail).setup().get();
            waitFor("tip", () -> failed.findViewById(R.id.textTips).getVisibility() == View.VISIBLE);
            assertEquals(0, ((PDFView) failed.findViewById(R.id.pdfView)).getPageCount());
        });

        // a cached copy that is no PDF: the tip, and the copy is dropped
        ReportDetailActivity shown = Robolectric.buildActivity(ReportDetailActivity.class, detail).setup().get();
        waitFor("PDF", () -> ((PDFView) shown.findViewById(R.id.pdfView)).getPageCount() == 1);
        File[] cached = new File(app.getFilesDir(), "report_data").listFiles();
        Files.write(cached[0].toPath(), new byte[]{1, 2, 3});
        ReportDetailActivity broken = Robolectric.buildActivity(ReportDetailActivity.class, detail).setup().get();
        assertEquals(View.VISIBLE, broken.findViewById(R.id.textTips).getVisibility());
        assertFalse(cached[0].exists());
    }

    /** Opens the report the intent names while nothing is served; it must show at once, from the cache. */
    private static PDFView opened(Intent detail) {
        ReportDetailActivity a = Robolectric.buildActivity(ReportDetailActivity.class, detail).setup().get();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.progressBar).getVisibility());
        return a.findViewById(R.id.pdfView);
    }

    interface Step {
        void run() throws Exception;
    }

    /** Runs the step with the app's server address pointing at a closed port. */
    private static void serverGone(Step step) throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty("server.url", "http://127.0.0.1:" + port);
        try {
            step.run();
        } finally {
            System.clearProperty("server.url");
        }
    }

    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    /** Taps the shown cell of that day of the month, as a user does. */
    private static void tapDay(View root, Calendar month, int day) throws Exception {
        CalendarDay date = CalendarDay.from(month.get(Calendar.YEAR), month.get(Calendar.MONTH), day);
        List<View> cells = new ArrayList<>();
        collect(root, cells);
        for (View cell : cells) {
            Method getDate = cell.getClass().getMethod("getDate");
            getDate.setAccessible(true);
            if (cell.getVisibility() == View.VISIBLE && cell.isEnabled() && date.equals(getDate.invoke(cell))) {
                cell.performClick();
                return;
            }
        }
        throw new AssertionError("no cell for " + date);
    }

    private static void collect(View v, List<View> cells) {
        if (v.getClass().getSimpleName().equals("DayView")) cells.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), cells);
    }
}
