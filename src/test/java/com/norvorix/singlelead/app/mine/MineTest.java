/*
 * Exercises the Mine tab and the screens behind it, end to end under Robolectric. setUp grants the
 * Bluetooth and location permissions and logs in a fresh account through AppFlow. Each test
 * launches the app with mine(), taps rows by their visible text, and follows the Intent that row()
 * returns into the next screen. Checks look at views and ACache, and also at what the backend
 * holds or answers afterwards. Sheets and pickers are looked up as the latest dialog shown, so
 * each lookup must come right after the click that opened it.
 */
package com.norvorix.singlelead.app.mine;

import static com.norvorix.singlelead.app.AppFlow.clickText;
import static com.norvorix.singlelead.app.AppFlow.follow;
import static com.norvorix.singlelead.app.AppFlow.next;
import static com.norvorix.singlelead.app.AppFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.gson.Gson;
import com.norvorix.singlelead.R;
import com.norvorix.singlelead.app.AppFlow;
import com.norvorix.singlelead.app.MainActivity;
import com.norvorix.singlelead.app.account.AccountSecurityActivity;
import com.norvorix.singlelead.app.account.LoginActivity;
import com.norvorix.singlelead.app.device.DeviceFragment;
import com.norvorix.singlelead.app.mall.WebViewActivity;
import com.norvorix.singlelead.app.setting.AboutUsActivity;
import com.norvorix.singlelead.app.setting.HrHighRemindActivity;
import com.norvorix.singlelead.app.setting.cache.CacheDataActivity;
import com.norvorix.singlelead.http.ApiRequest;
import com.norvorix.singlelead.model.UserModel;
import com.norvorix.singlelead.oss.FileUploadActivity;
import com.norvorix.singlelead.util.ACache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import cn.udesk.UdeskChatActivity;

/** The Mine tab, its rows and the screens behind them (Chinese phone: the real-name row shows). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-w411dp-h891dp")
public class MineTest {
    /**
     * Appended to the login number and advanced on each setUp, so every test signs in with a
     * different number; for example, 10 gives 13855500010 and 11 gives 13855500011.
     */
    private static int phone = 10;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Granted up front so that the app's permission checks pass without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        AppFlow.login("138555000" + phone++, "李雷");
    }

    private View mine() {
        // Starts from the launcher, as a user would; tab index 4 is the Mine page.
        main = (MainActivity) AppFlow.launch();
        return AppFlow.tab(main, 4, MineFragment.class);
    }

    private Intent row(int name, Class<?> opens) {
        // Looks the tab up again on each call, so it still works after another screen was started;
        // the row is matched by its text in the current locale.
        clickText(AppFlow.tab(main, 4, MineFragment.class), main.getString(name));
        // Returns the Intent that the tap started, checked against the expected class; callers
        // that need the screen itself pass it to AppFlow.start.
        return next(opens);
    }

    private static View sheet() {
        // Idles first so that the sheet opened by the click is showing before it is looked up.
        AppFlow.idle();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @After
    public void tearDown() {
        AppFlow.closeAll();
    }

    @Test
    public void showsTheProfileFromTheServerAndOpensEachRow() {
        // Changes the name on the server before the app loads the profile, so seeing the new name
        // proves the tab shows server data and not the name used at login.
        AppFlow.rename("韩梅梅");
        TextView name = mine().findViewById(R.id.textName);
        // The profile arrives asynchronously, so the test waits for it instead of asserting at
        // once.
        waitFor(() -> "韩梅梅".contentEquals(name.getText()));

        row(R.string.account_security, AccountSecurityActivity.class);
        row(R.string.realname_auth, RealNameAuthActivity.class);
        row(R.string.ecg_file, FileUploadActivity.class);
        row(R.string.clear_cache, CacheDataActivity.class);
        row(R.string.more, MoreActivity.class);
        // The chat screen shows the app name followed by the name the account logged in with.
        Activity chat = AppFlow.start(row(R.string.customer_service, UdeskChatActivity.class));
        assertNotNull(AppFlow.find(chat.getWindow().getDecorView(), main.getString(R.string.app_name) + "李雷"));
    }

    @Test
    public void logOutFromAccountSecurityEndsTheSessionOnTheServer() {
        mine();
        ACache cache = ACache.get(main);
        // Kept so it can be put back after logout, to test that token against the server.
        String token = cache.getString("access_token");
        // The number of logout calls the server has seen so far, so that a new call can be told
        // apart.
        long before = AppFlow.requests("/api/logout");
        Activity security = AppFlow.start(row(R.string.account_security, AccountSecurityActivity.class));
        security.findViewById(R.id.layoutLogout).performClick();
        clickText(sheet(), main.getString(R.string.sure));
        next(LoginActivity.class);
        // Logging out clears both the token and the saved user from the cache.
        assertNull(cache.getString("access_token"));
        assertNull(cache.getAsObject("user_model"));
        // The server call can arrive after the login screen opens, so the test waits for it.
        waitFor(() -> AppFlow.requests("/api/logout") > before);
        cache.put("access_token", token);
        // Put back, the old token now gets 401 from the profile call, which shows that the server
        // ended the session and not just the app.
        assertEquals("401", AppFlow.call(s -> ApiRequest.baseInfo(main, s)).resultCode);
    }

    @Test
    public void webViewLoadsTheOrdersAndItsBridgeClosesItOrOpensCustomerService() {
        mine();
        Intent orders = row(R.string.my_order, WebViewActivity.class);
        UserModel user = (UserModel) ACache.get(main).getAsObject("user_model");
        // The order page URL carries the logged-in user's id.
        assertTrue(orders.getStringExtra("url").contains("userId=" + user.userId));
        WebViewActivity web = (WebViewActivity) AppFlow.start(orders);
        WebView view = web.findViewById(R.id.webView);
        assertEquals(orders.getStringExtra("url"), shadowOf(view).getLastLoadedUrl());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no payment app installed
        // Even with no handler for that payment scheme, the client reports the URL as handled, so
        // the WebView does not try to load it.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "alipays://platformapi/startapp"));

        // The object bound to JavaScript as jsObj is the activity itself, so its bridge methods
        // can be called directly.
        WebViewActivity jsObj = (WebViewActivity) shadowOf(view).getJavascriptInterface("jsObj");
        // The bridge's kefu call starts the chat screen.
        jsObj.kefu();
        next(UdeskChatActivity.class);
        jsObj.back();
        // back finishes the page and sets RESULT_OK for the screen that opened it.
        assertTrue(web.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
    }

    @Test
    public void realNameCheckIsSentToTheServerAndShownAsDone() {
        mine();
        RealNameAuthActivity auth = (RealNameAuthActivity) AppFlow.start(row(R.string.realname_auth, RealNameAuthActivity.class));
        ((TextView) auth.findViewById(R.id.edName)).setText("李雷");
        auth.findViewById(R.id.layoutIdType).performClick();
        // The ID type is chosen from a sheet by its label.
        clickText(sheet(), "港澳通行证");
        ((TextView) auth.findViewById(R.id.edIdNumber)).setText("H12345678");
        auth.findViewById(R.id.btnAuth).performClick();
        // Waiting for the screen to finish covers the round trip to the server before the server
        // is queried.
        waitFor(auth::isFinishing);

        // resultData is sent to JSON and back through Gson so that it can be read as a UserModel.
        UserModel server = new Gson().fromJson(new Gson().toJson(
                AppFlow.call(s -> ApiRequest.baseInfo(main, s)).resultData), UserModel.class);
        // The chosen label is stored on the server as the code h/m.
        assertEquals("h/m", server.idType);
        assertEquals("H12345678", server.idNumber);
        auth = (RealNameAuthActivity) AppFlow.start(row(R.string.realname_auth, RealNameAuthActivity.class));
        // When reopened, the screen shows the done mark, hides the submit button and shows the
        // stored type by its label again.
        assertEquals(View.VISIBLE, auth.findViewById(R.id.textRealDone).getVisibility());
        assertEquals(View.GONE, auth.findViewById(R.id.btnAuth).getVisibility());
        assertEquals("港澳通行证", ((TextView) auth.findViewById(R.id.textIdType)).getText().toString());
    }

    @Test
    public void moreSwitchesFileReadAndLanguageAndOpensAgreementPrivacyAbout() {
        mine();
        Intent moreIntent = row(R.string.more, MoreActivity.class);
        Activity more = AppFlow.start(moreIntent);
        more.findViewById(R.id.layoutFile).performClick();
        clickText(sheet(), "USB 管理");
        // The sheet's choice is saved under read_type as usb_manager.
        assertEquals("usb_manager", ACache.get(more).getString("read_type"));
        // Starting the same Intent again shows the saved choice as the row's value.
        TextView readWay = AppFlow.start(moreIntent).findViewById(R.id.textValue);
        assertEquals("USB 管理", readWay.getText().toString());

        more.findViewById(R.id.layoutAgreement).performClick();
        // Agreement and privacy both open WebViewActivity and differ only in the title extra.
        assertEquals(more.getString(R.string.user_agreement), next(WebViewActivity.class).getStringExtra("title"));
        more.findViewById(R.id.layoutPrivacy).performClick();
        assertEquals(more.getString(R.string.privacy_policy), next(WebViewActivity.class).getStringExtra("title"));
        more.findViewById(R.id.layoutAbout).performClick();
        next(AboutUsActivity.class);

        more.findViewById(R.id.layoutLanguage).performClick();
        // Switching language restarts MainActivity, so main is replaced by the new instance before
        // the tabs are read.
        clickText(sheet(), "English");
        main = follow(MainActivity.class);
        // In English, the first tab's title is Measure.
        assertEquals("Measure", AppFlow.tabs(main).getTabAt(0).getText().toString());
        more = AppFlow.start(row(R.string.more, MoreActivity.class));
        more.findViewById(R.id.layoutLanguage).performClick();
        clickText(sheet(), "中文");
        main = follow(MainActivity.class);
        assertEquals("测量", AppFlow.tabs(main).getTabAt(0).getText().toString());
    }

    @Test
    public void elevenTapsOnTheAboutLogoOpenDebugOptionsWhichAreSavedAndRead() {
        mine();
        Activity more = AppFlow.start(row(R.string.more, MoreActivity.class));
        more.findViewById(R.id.layoutAbout).performClick();
        Activity about = follow(AboutUsActivity.class);
        View logo = about.findViewById(R.id.imageLogo);
        AppFlow.drain();
        // a phone has been up longer than the 2.5 s tap window (Robolectric's clock starts near 0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Ten taps inside the window start nothing; the eleventh tap starts DebugModeActivity.
        for (int i = 0; i < 10; i++) logo.performClick();
        assertNull(shadowOf(about).peekNextStartedActivity());
        logo.performClick();

        // Kept as a controller so the screen can be paused, and the cache is checked only after
        // that pause.
        ActivityController<Activity> debug = AppFlow.controller(next(DebugModeActivity.class));
        for (int id : new int[]{R.id.rbOpen, R.id.rbHttp, R.id.rbVoltageShow, R.id.rbUpdateOpen}) {
            // Each id is a radio button for one debug option, and a click selects it.
            debug.get().findViewById(id).performClick();
        }
        debug.pause();
        ACache cache = ACache.get(more);
        // One key for each radio button clicked above, in the same order, each expected to hold 1.
        for (String key : new String[]{"mac_filter", "mode_request", "voltage_switch", "local_upgrade"}) {
            assertEquals(key, "1", cache.getString(key));
        }
        Activity again = AppFlow.start(new Intent(more, DebugModeActivity.class));
        // A freshly started screen reads the saved options back: rbHttp is checked and rbClose is
        // not.
        assertTrue(((RadioButton) again.findViewById(R.id.rbHttp)).isChecked());
        assertFalse(((RadioButton) again.findViewById(R.id.rbClose)).isChecked());
    }

    @Test
    public void highHeartRateRemindSavesTwoThresholdsTheFirstBelowTheSecond() {
        mine();
        // The remind row is on the device tab, page 1, not on the Mine tab.
        View device = AppFlow.tab(main, 1, DeviceFragment.class);
        device.findViewById(R.id.layoutHrTip).performClick();
        Intent intent = next(HrHighRemindActivity.class);
        Activity remind = AppFlow.start(intent);
        ((SwitchCompat) remind.findViewById(R.id.switchHigh)).setChecked(true);
        pick(remind, R.id.layoutHigh1, 10); // 150
        pick(remind, R.id.layoutHigh2, 4); // 120
        // Back with 150 above 120 is refused: a toast states the rule, and the screen stays open.
        remind.onBackPressed();
        assertEquals(remind.getString(R.string.threshold_1_must_be_smaller_than_threshold_2), ShadowToast.getTextOfLatestToast());
        assertFalse(remind.isFinishing());

        // 110 is now below 120, so back is accepted and both values are saved as text.
        pick(remind, R.id.layoutHigh1, 2); // 110
        remind.onBackPressed();
        assertTrue(remind.isFinishing());
        ACache cache = ACache.get(remind);
        assertEquals("110", cache.getString("hr_remind_value1"));
        assertEquals("120", cache.getString("hr_remind_value2"));
        // Robolectric does not deliver the result to MainActivity by itself, so it is handed over
        // here with the code the remind screen set.
        shadowOf(main).receiveResult(intent, shadowOf(remind).getResultCode(), null);
        // The device tab's remind row then reads on.
        assertEquals(main.getString(R.string.on), ((TextView) device.findViewById(R.id.textRemind)).getText().toString());
    }

    @Test
    public void downloadedReportsCanBeSelectedAndDeleted() throws Exception {
        UserModel user = (UserModel) ACache.get(RuntimeEnvironment.getApplication()).getAsObject("user_model");
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "report_data");
        // The holter file is the one listed under the holter_report title, which the select and
        // delete steps below rely on.
        File holter = new File(dir, user.userId + "&1&holter0&2024-06-01 10:00:00&a.ecg&.pdf");
        File normal = new File(dir, user.userId + "&2&timer0&2024-06-02 10:00:00&b.ecg&.pdf");
        // Created before mine() so that the downloads screen lists both files when it opens.
        dir.mkdirs();
        Files.write(holter.toPath(), new byte[]{1});
        Files.write(normal.toPath(), new byte[]{2});
        mine();
        Activity downloads = AppFlow.start(row(R.string.clear_cache, CacheDataActivity.class));
        // The title bar's right button is pressed before delete; with nothing selected yet, delete
        // only shows a toast.
        downloads.findViewById(R.id.right).performClick();
        downloads.findViewById(R.id.textDelete).performClick();
        assertEquals(downloads.getString(R.string.no_files_selected), ShadowToast.getTextOfLatestToast());

        // Selects the holter row by its title.
        clickText(downloads.findViewById(R.id.recyclerView), downloads.getString(R.string.holter_report));
        downloads.findViewById(R.id.textDelete).performClick();
        clickText(sheet(), downloads.getString(R.string.sure));
        // Only the selected file is deleted, and its row then leaves the list.
        assertFalse(holter.exists());
        assertTrue(normal.exists());
        assertNull(AppFlow.find(downloads.findViewById(R.id.recyclerView), downloads.getString(R.string.holter_report)));
    }

    /**
     * Clicks the row to open its picker, selects the entry at index by an item click, confirms,
     * then idles so the choice reaches the screen; the calls above give 150, 120 and 110 for
     * indexes 10, 4 and 2.
     */
    private static void pick(Activity screen, int row, int index) {
        screen.findViewById(row).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        picker.getListView().performItemClick(null, index, index);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.idle();
    }
}
