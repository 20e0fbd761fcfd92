/*
 * Runs the Bluetooth scan screen under Robolectric against PatchDevice, moving time forward with
 * BleTests.run. In one test a scan lists the single patch in range and a tap on it connects; in
 * another a debug MAC filter narrows two patches to one; in the last a patch out of range leaves
 * the empty view. Every test starts BleTests and assigns screen. tearDown destroys the screen,
 * ends BleTests and clears the JVM-wide "patch.mac" property so it cannot reach a later test.
 */
package com.norvorix.singlelead.app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.norvorix.singlelead.BleTests.run;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.norvorix.singlelead.BaseApp;
import com.norvorix.singlelead.BleTests;
import com.norvorix.singlelead.R;
import com.norvorix.singlelead.app.AppFlow;
import com.norvorix.singlelead.app.MainActivity;
import com.norvorix.singlelead.app.adapter.BleListAdapter;
import com.norvorix.singlelead.standin.PatchDevice;
import com.norvorix.singlelead.util.ACache;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BleScanActivityTest {

    /**
     * Every test assigns this, and tearDown calls destroy on it, so a new test has to set it too.
     */
    private ActivityController<BleScanActivity> screen;

    @After
    public void tearDown() {
        screen.destroy();
        BleTests.end();
        System.clearProperty("patch.mac");
    }

    /**
     * Looked up on each call, so the assertions read the list of the current screen.
     */
    private RecyclerView list() {
        return screen.get().findViewById(R.id.recyclerView);
    }

    @Test
    public void searchListsThePatchAndATapConnects() throws Exception {
        BaseApp app = BleTests.start();
        String mac = PatchDevice.get().getMac();
        // main screen: "+" in the top bar, then "Bluetooth search" in its menu
        MainActivity main = BleTests.openMain(app);
        AppFlow.addDeviceMenu(main).performItemClick(null, 0, 0);
        // Built from the intent that the menu click started, so the screen gets whatever extras
        // the main screen put on it.
        screen = Robolectric.buildActivity(BleScanActivity.class, AppFlow.next(BleScanActivity.class)).setup();
        run(1000);
        BleListAdapter adapter = (BleListAdapter) list().getAdapter();
        assertEquals(1, adapter.getData().size());
        assertEquals(mac, adapter.getData().get(0).getMac());

        // A tap on row 0 connects. After 3000 more, the manager reports both connected and
        // initialised, the MAC is kept in ACache under "last_mac", and the scan screen has
        // finished.
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        run(3000);
        assertTrue(BLEManager.getInstance().isConnected());
        assertTrue(BLEManager.getInstance().isInitFinish());
        assertEquals(mac, ACache.get(app).getAsString("last_mac"));
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void macFilterInDebugModeNarrowsTheList() throws Exception {
        // Set before BleTests.start: two MACs separated by a comma, so the scan finds two rows.
        System.setProperty("patch.mac", "C8:47:8C:00:12:34,C8:47:8C:00:56:78");
        BaseApp app = BleTests.start();
        ACache.get(app).put("mac_filter", "1");
        screen = Robolectric.buildActivity(BleScanActivity.class).setup();
        run(1000);
        BleListAdapter adapter = (BleListAdapter) list().getAdapter();
        assertEquals(2, adapter.getData().size());

        View fab = screen.get().findViewById(R.id.fab);
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        EditText input = AppFlow.find(dialog, EditText.class);
        // Only C8:47:8C:00:56:78 contains "00:56:78". The other MAC ends in 00:12:34, so
        // confirming leaves one row.
        input.setText("00:56:78");
        AppFlow.find(dialog, app.getString(R.string.sure)).performClick();
        assertEquals(1, adapter.getData().size());
        assertEquals("C8:47:8C:00:56:78", adapter.getData().get(0).getMac());
    }

    @Test
    public void anEmptySearchShowsTheEmptyView() throws Exception {
        BaseApp app = BleTests.start();
        PatchDevice.get().setInRange(false);
        screen = Robolectric.buildActivity(BleScanActivity.class).setup();
        // Runs far longer than the 1000 the other tests use, so the scan can finish with nothing
        // found.
        run(11000);
        assertEquals(0, ((BleListAdapter) list().getAdapter()).getData().size());
        assertNotNull(AppFlow.find(list(), app.getString(R.string.not_found_ecg_device)));
    }
}
