/*
 * Drives the measure tab of MainActivity under Robolectric against the PatchDevice that the tests
 * control. setUp starts the BLE harness and saves that patch's MAC as last_mac. open() launches
 * the main screen and lets 3000 ms run so samples flow. Each test then changes the patch (leads
 * off, out of range, own filter off) or picks a recording length from a time picker, and checks
 * the views, the saved files or what the patch reports. Only the filter test registers this object
 * on the EventBus, and tearDown undoes that before ending the harness.
 */
package com.norvorix.singlelead.app.measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.norvorix.singlelead.BleTests.run;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.github.mikephil.charting.charts.BarChart;
import com.norvorix.singlelead.BaseApp;
import com.norvorix.singlelead.BleTests;
import com.norvorix.singlelead.R;
import com.norvorix.singlelead.app.AppFlow;
import com.norvorix.singlelead.app.MainActivity;
import com.norvorix.singlelead.app.ble.BLEManager;
import com.norvorix.singlelead.app.data.DataLocalFragment;
import com.norvorix.singlelead.event.EventAction;
import com.norvorix.singlelead.event.MsgEvent;
import com.norvorix.singlelead.standin.PatchDevice;
import com.norvorix.singlelead.util.ACache;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The measure tab (main screen, page 0) with the saved patch linked by the BLE service. */
@RunWith(RobolectricTestRunner.class)
public class MeasureFragmentTest {

    private BaseApp app;
    private MainActivity main;
    private MeasureFragment measure;
    /**
     * Every ECG_DATA sample posted on the EventBus while this object is registered, in posting
     * order; only the filter test registers, so the list stays empty in every other test.
     */
    private final List<Short> shown = new ArrayList<>();

    @Subscribe
    public void onMsgEvent(MsgEvent event) {
        if (event.getAction() == EventAction.ECG_DATA) {
            // The payload is cast unchecked to List<Short>, and each event appends its samples, so
            // the end of the list holds the latest samples shown.
            shown.addAll((List<Short>) event.getT());
        }
    }

    @Before
    public void setUp() {
        app = BleTests.start();
        // Saved before any screen opens, so the main screen starts with this patch as the last one
        // used.
        ACache.get(app).put("last_mac", PatchDevice.get().getMac());
    }

    @After
    public void tearDown() {
        // Checked first because only the filter test registers this object.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        BleTests.end();
    }

    private void open() throws Exception {
        main = BleTests.openMain(app);
        measure = BleTests.fragment(main, MeasureFragment.class);
        // Gives the link time to come up and samples time to arrive before a test looks at the
        // views.
        run(3000);
    }

    private View view(int id) {
        return measure.requireView().findViewById(id);
    }

    /** Picks the entry at index in the time picker that a click opened. */
    private void pick(int id, int index) {
        view(id).performClick();
        // The picker is looked up as the most recent AlertDialog, so this lookup must come right
        // after the click that opened it.
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Checking the row by index and then confirming with the positive button is what selects
        // the length; index 0 is the picker's first entry.
        picker.getListView().setItemChecked(index, true);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void showsTheTraceTheHeartRateInTheRemindColoursAndTheBars() throws Exception {
        // Turns the heart-rate remind on with 60 and 100 as its two thresholds; the patch's rate
        // of 72 lies between them, and the colour the test expects for that rate is colorYellow.
        ACache.get(app).put("hr_open", "1");
        ACache.get(app).put("hr_remind_value1", "60");
        ACache.get(app).put("hr_remind_value2", "100");
        open();
        run(3000);
        TextView hr = (TextView) view(R.id.textHr);
        assertEquals("72", hr.getText().toString());
        assertEquals(app.getColor(R.color.colorYellow), hr.getCurrentTextColor());
        BarChart bars = (BarChart) view(R.id.barChart);
        // At least two entries shows the bar chart has received more than one value.
        assertTrue(bars.getData().getDataSetByIndex(0).getEntryCount() >= 2);
        // Robolectric's shadow canvas records draw calls, so drawing the ECG view into an
        // off-screen 400 x 300 bitmap and then asking hasDrawnPath shows that a trace was drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        view(R.id.ecg_view).draw(canvas);
        assertTrue(shadowOf(canvas).hasDrawnPath());

        PatchDevice.get().setLeadsOff(true);
        run(2000);
        // With the leads off, the rate text changes to NA within 2000 ms.
        assertEquals("NA", hr.getText().toString());
    }

    @Test
    public void aShortRecordingOfThePickedLengthSavesAFile() throws Exception {
        open();
        pick(R.id.layoutShort, 0);
        // 31000 ms is just past the 30000 ms length that the file name carries, so the recording
        // has ended by now.
        run(31000);
        RecyclerView local = BleTests.fragment(main, DataLocalFragment.class).requireView().findViewById(R.id.recyclerView);
        // the file is written on a worker thread, which then tells the data tab (24)
        for (int i = 0; i < 250 && ((BaseQuickAdapter<?, ?>) local.getAdapter()).getData().isEmpty(); i++) {
            // Up to 250 rounds of 20 ms, about 5 s in all; each round idles the main looper so the
            // worker's message can reach the adapter.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        File[] saved = new File(app.getFilesDir(), "ecg_data").listFiles();
        // A single short recording is expected to leave exactly one file.
        assertEquals(1, saved.length);
        // The name starts with the user id, the MAC and the length in milliseconds, joined by &.
        assertTrue(saved[0].getName().startsWith(BleTests.USER_ID + "&" + PatchDevice.get().getMac() + "&30000&"));
        // 1536-byte header, then 30 s of 250 Hz int16 samples (give or take a frame)
        assertEquals(1536 + 2 * 250 * 30, saved[0].length(), 100);
        assertEquals(1, ((BaseQuickAdapter<?, ?>) local.getAdapter()).getData().size());
    }

    @Test
    public void aDisconnectDuringAShortRecordingEndsIt() throws Exception {
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on any thread that has no handler of its own land in crash[0] instead
        // of ending the run, so a thread that fails after the disconnect shows up in the assert
        // below.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        try {
            open();
            pick(R.id.layoutShort, 0);
            run(2000);
            PatchDevice.get().setInRange(false);
            // Runs past the recording's end while the patch cannot be reached.
            run(31000);
            // A real 200 ms pause so that background threads can finish before crash[0] is read.
            Thread.sleep(200);
            assertNull(crash[0]);
            assertFalse(measure.isShortMode());
        } finally {
            // Restored in finally so that a failed assert doesn't leave this handler in place for
            // later tests.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void aHolterRecordingStartsStopsAndShowsAgainAfterReconnecting() throws Exception {
        open();
        // Counted before the start so that the stop can be checked as exactly one new file on the
        // patch.
        int files = PatchDevice.get().fileCount();
        pick(R.id.layoutHolter, 0);
        run(2000);
        assertEquals(View.VISIBLE, view(R.id.measureHolter).getVisibility());

        PatchDevice.get().setInRange(false);
        run(1000);
        // Out of range, the holter banner hides within 1000 ms.
        assertEquals(View.GONE, view(R.id.measureHolter).getVisibility());
        PatchDevice.get().setInRange(true);
        // 20000 ms gives the reconnect time to happen; the banner coming back shows that the
        // running holter is found again on the patch.
        run(20000);
        assertEquals(View.VISIBLE, view(R.id.measureHolter).getVisibility());
        assertTrue(((TextView) view(R.id.textHolterTime)).getText().toString().startsWith("11: "));

        view(R.id.measureHolter).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The stop button is found by its text inside the dialog that the banner click opened.
        AppFlow.find(dialog, app.getString(R.string.stop_holter)).performClick();
        run(1000);
        assertEquals(View.GONE, view(R.id.measureHolter).getVisibility());
        // Stopping leaves exactly one more file on the patch than the count taken before the
        // start.
        assertEquals(files + 1, PatchDevice.get().fileCount());
    }

    @Test
    public void withThePatchFilterOffTheSoftwareFilterRunsOnTheTrace() throws Exception {
        PatchDevice.get().setOwnFilter(false);
        open();
        // After open() the manager reports the patch's own filter as off; this is the case in
        // which the trace is filtered in software.
        assertFalse(BLEManager.getInstance().isEcgFilter());
        // a short recording keeps the samples as received, beside those shown
        pick(R.id.layoutShort, 1);
        EventBus.getDefault().register(this);
        run(2000);
        // Copied at once so that samples arriving later don't change the snapshot being compared.
        List<byte[]> raw = new ArrayList<>(BLEManager.getInstance().ecgData);
        List<Short> received = new ArrayList<>();
        for (byte[] b : raw) {
            // Each raw entry is a little-endian int16: the low byte is masked to 0..255 and the
            // high byte keeps its sign. For example, {0x34, 0x12} gives 0x1234 = 4660, and {0x00,
            // 0xFF} gives -256.
            received.add((short) ((b[0] & 0xff) | (b[1] << 8)));
        }
        // Compares only the newest n samples of each list, because the two lists may hold
        // different counts.
        int n = Math.min(received.size(), shown.size());
        // At least 250 samples, one second at 250 Hz, so the comparison rests on enough data.
        assertTrue(n >= 250);
        // Unequal tails show that the samples shown differ from those received, that is, the
        // filter changed them.
        assertNotEquals(received.subList(received.size() - n, received.size()), shown.subList(shown.size() - n, shown.size()));
    }
}
