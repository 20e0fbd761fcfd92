/*
 * Drives the app's launch and main screen under Robolectric on a fixed 411x891 dp screen. Each
 * test logs a user in through AppFlow, launches, and then acts on the activity it gets: its tab
 * bar, its fragments, its dialogs or its permission requests. All tests share the application and
 * its ACache. The permissions granted in setUp hold until a test denies one, and tearDown calls
 * AppFlow.closeAll after every test. Results are read from what the app leaves behind: cached
 * values, started intents, a pending broadcast, dialog text and the resource ids behind the tab
 * icons.
 */
package com.norvorix.singlelead.app;

import static com.norvorix.singlelead.app.AppFlow.follow;
import static com.norvorix.singlelead.app.AppFlow.next;
import static com.norvorix.singlelead.app.AppFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.norvorix.singlelead.BaseApp;
import com.norvorix.singlelead.R;
import com.norvorix.singlelead.app.account.AppVersionActivity;
import com.norvorix.singlelead.app.account.LoginActivity;
import com.norvorix.singlelead.app.ble.QRCodeActivity;
import com.norvorix.singlelead.app.mine.MineFragment;
import com.norvorix.singlelead.oss.OtgFileCopyActivity;
import com.norvorix.singlelead.util.ACache;
import com.norvorix.singlelead.view.MyTabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The start, the main screen's tabs, and the USB drive's permission. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MainActivityTest {
    /**
     * The Robolectric application, used here to grant and deny permissions, to reach the USB
     * system service, to send the permission broadcast and to read started activities.
     */
    private Application app;
    private ACache cache;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        cache = ACache.get(app);
        // These are granted before any screen opens, so the screens that ask for them find them
        // already granted; the camera test later takes CAMERA back with denyPermissions.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        AppFlow.closeAll();
    }

    @Test
    public void startOpensLoginWithoutSavedLoginElseMainWhichRefreshesTheTokenAndOffersTheNewVersion() throws Exception {
        // Nothing has been saved yet, so the first launch must land on the login screen.
        assertTrue(AppFlow.launch() instanceof LoginActivity);

        AppFlow.login("13855500001", "Li Lei");
        // The token that login stored is kept, so that a refresh by the main screen shows as a
        // change of value.
        String token = cache.getString("access_token");
        assertTrue(AppFlow.launch() instanceof MainActivity);
        // A non-null wxApi is taken as the sign that BaseApp's init ran on the way into the main
        // screen.
        assertNotNull("init ran", BaseApp.getInstance().wxApi);
        // waitFor polls until the cached access_token differs from the saved one, and token_time
        // has to exist once it does.
        waitFor(() -> !token.equals(cache.getString("access_token")));
        assertNotNull(cache.getString("token_time"));
        // the server holds 1.1.0, this app is 1.0.0
        Activity update = follow(AppVersionActivity.class);
        assertEquals("Version 1.1.0", ((TextView) update.findViewById(R.id.remark)).getText().toString());
    }

    @Test
    public void tabsFollowTapsAndSwipesAndSwapIcons() throws Exception {
        AppFlow.login("13855500002", "Li Lei");
        MainActivity main = (MainActivity) AppFlow.launch();
        MyTabLayout tabs = AppFlow.tabs(main);
        // The pager is taken as the first child of the tab layout's parent, so the cast depends on
        // that layout order.
        ViewPager pager = (ViewPager) ((ViewGroup) tabs.getParent()).getChildAt(0);

        // A tap on tab 2 must move the pager to page 2, and only that tab's icon may turn blue.
        tabs.getTabAt(2).view.performClick();
        assertEquals(2, pager.getCurrentItem());
        assertIcons(tabs, R.drawable.ic_ecg_heart_gray, R.drawable.ic_device_gray, R.drawable.ic_data_blue,
                R.drawable.ic_report_gray, R.drawable.ic_baseline_mine_gray);

        // Here the pager moves first, as a swipe would, and the tab bar must follow with its
        // selection and its icons.
        pager.setCurrentItem(3);
        assertTrue(tabs.getTabAt(3).isSelected());
        assertIcons(tabs, R.drawable.ic_ecg_heart_gray, R.drawable.ic_device_gray, R.drawable.ic_data_gray,
                R.drawable.ic_report_blue, R.drawable.ic_baseline_mine_gray);

        pager.setCurrentItem(4);
        assertTrue(tabs.getTabAt(4).isSelected());
        // Going back from the last tab to the first by a tap checks that the blue icon moves to
        // tab 0 and that every other tab is gray again.
        tabs.getTabAt(0).view.performClick();
        assertEquals(0, pager.getCurrentItem());
        assertIcons(tabs, R.drawable.ic_ecg_heart_blue, R.drawable.ic_device_gray, R.drawable.ic_data_gray,
                R.drawable.ic_report_gray, R.drawable.ic_baseline_mine_gray);
    }

    @Test
    public void mineTabLoadsTheProfileAgainWhenItsViewIsRebuilt() throws Exception {
        AppFlow.login("13855500006", "Li Lei");
        FragmentManager fm = ((MainActivity) AppFlow.launch()).getSupportFragmentManager();
        // findFirst().get() throws when no MineFragment is attached, so the test fails here rather
        // than later.
        Fragment mine = fm.getFragments().stream().filter(f -> f instanceof MineFragment).findFirst().get();
        // Detaching and then attaching destroys and rebuilds the fragment's view while keeping the
        // fragment itself.
        fm.beginTransaction().detach(mine).commitNow();
        // The name changes while the view is gone, so the new text can only appear if rebuilding
        // the view loads the profile again.
        AppFlow.rename("Han Meimei");
        fm.beginTransaction().attach(mine).commitNow();
        waitFor(() -> "Han Meimei".contentEquals(((TextView) mine.requireView().findViewById(R.id.textName)).getText()));
    }

    /**
     * Compares, for each index i, the resource id the tab's icon drawable was created from with
     * icons[i]; only as many tabs as ids given are checked, and the message names the failing tab.
     */
    private static void assertIcons(MyTabLayout tabs, int... icons) {
        for (int i = 0; i < icons.length; i++) {
            assertEquals("tab " + i, icons[i], shadowOf(tabs.getTabAt(i).getIcon()).getCreatedFromResId());
        }
    }

    @Test
    public void usbRowAsksForTheDrivesPermissionAndAGrantOpensIt() throws Exception {
        AppFlow.login("13855500004", "Li Lei");
        MainActivity main = (MainActivity) AppFlow.launch();
        // Opens tab 4, the MineFragment, and returns its view so rows can be found by their text.
        View rows = AppFlow.tab(main, 4, MineFragment.class);
        String usb = main.getString(R.string.usb_device);

        // No USB device is attached yet, so a click must show a dialog with the open-failed text.
        AppFlow.clickText(rows, usb);
        assertNotNull(AppFlow.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                main.getString(R.string.usb_open_fail_try_again)));

        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // The device is made without a constructor through Shadow, and its name is set by
        // reflection.
        UsbDevice drive = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(drive, "mName", "/dev/bus/usb/001/002");
        // as a real device has (the app prints the device, and toString reads them)
        ReflectionHelpers.setField(drive, "mConfigurations", new UsbConfiguration[0]);
        // The false flag adds the device without permission, so the next click has to ask for it
        // rather than open the drive.
        shadowOf(usbManager).addOrUpdateUsbDevice(drive, false);
        AppFlow.clickText(rows, usb);
        // With FLAG_NO_CREATE the lookup returns a pending intent only if the app already made one
        // with request code 0 and this action and package, so a non-null result proves the request
        // was sent with an explicit package.
        assertNotNull("asked with an explicit intent", PendingIntent.getBroadcast(app, 0, new Intent("com.norvorix.singlelead.USB_PERMISSION")
                .setPackage(app.getPackageName()), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE));
        // the system's answer to the request: granted
        usbManager.grantPermission(drive);
        // The broadcast carries the device and granted=true as the system's reply would, and the
        // app must then open OtgFileCopyActivity and keep this device in BaseApp.storageDevice.
        app.sendBroadcast(new Intent("com.norvorix.singlelead.USB_PERMISSION").setPackage(app.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, drive).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        next(OtgFileCopyActivity.class);
        assertEquals(drive, BaseApp.getInstance().storageDevice.getUsbDevice());
    }

    @Test
    public void scanToConnectOpensNoScannerWhenTheCameraIsDenied() throws Exception {
        AppFlow.login("13855500005", "Li Lei");
        MainActivity main = (MainActivity) AppFlow.launch();
        // CAMERA is denied after launch, so the menu item must ask for it at the moment it is
        // tapped.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        // Position 1 of the add-device menu is the item that asks for the camera.
        AppFlow.addDeviceMenu(main).performItemClick(null, 1, 0);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // The denial is fed back with the request code and permissions the app itself asked with.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // Drains every activity started so far; none may be QRCodeActivity, and an empty queue
        // passes.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertNotEquals(new ComponentName(app, QRCodeActivity.class), i.getComponent());
        }
    }
}
