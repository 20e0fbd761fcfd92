/*
 * Exercises the account screens of a logged-in user: the profile form with its pickers and avatar
 * crop, binding and unbinding the two social logins, cancelling an account by phone or by email,
 * and downloading a new version. Each test starts BackendServer, sets up a user through AppFlow
 * (phoneUser, or register plus saveLogin), starts one screen and drives it with the Screens and
 * AppFlow helpers. Screens that a screen starts are found with next or follow, and their results
 * are handed back with returnResult. Outcomes are checked on screen, in the app's ACache, and on
 * the server by calling ApiRequest directly through AppFlow.call. Dialog choices take effect only
 * once the main looper is idled after a button click.
 */
package com.norvorix.singlelead.app.account;

import static com.norvorix.singlelead.app.AppFlow.call;
import static com.norvorix.singlelead.app.AppFlow.clickInDialog;
import static com.norvorix.singlelead.app.AppFlow.clickText;
import static com.norvorix.singlelead.app.AppFlow.follow;
import static com.norvorix.singlelead.app.AppFlow.next;
import static com.norvorix.singlelead.app.AppFlow.phoneUser;
import static com.norvorix.singlelead.app.AppFlow.saveLogin;
import static com.norvorix.singlelead.app.AppFlow.start;
import static com.norvorix.singlelead.app.AppFlow.waitFor;
import static com.norvorix.singlelead.app.account.Screens.click;
import static com.norvorix.singlelead.app.account.Screens.returnResult;
import static com.norvorix.singlelead.app.account.Screens.type;
import static com.norvorix.singlelead.app.account.Screens.weChatAuthorizes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.gson.Gson;
import com.norvorix.singlelead.AppConfig;
import com.norvorix.singlelead.BaseApp;
import com.norvorix.singlelead.R;
import com.norvorix.singlelead.app.AppFlow;
import com.norvorix.singlelead.app.MainActivity;
import com.norvorix.singlelead.http.ApiRequest;
import com.norvorix.singlelead.model.UpdateInfo;
import com.norvorix.singlelead.model.UserModel;
import com.norvorix.singlelead.standin.BackendServer;
import com.norvorix.singlelead.util.ACache;
import com.norvorix.singlelead.util.AESUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/** The account screens after login: the profile, account security, cancelling the account, the new-version dialog. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The app's ACache, read to see what a screen saved: login state, the user model, the token
     * and the email.
     */
    private ACache cache;

    @After
    public void tearDown() {
        AppFlow.closeAll();
    }

    @Before
    public void setUp() {
        // Started before each test so that both the screens and the direct ApiRequest calls have a
        // server to reach.
        BackendServer.ensureStarted();
        cache = ACache.get(BaseApp.getInstance());
    }

    /** Opens a picker row, picks the item at index (null: the one offered) and confirms. */
    private static void pick(Activity screen, int row, Integer index) {
        // Taps the row, and the dialog it opens decides the path: a date picker or a list dialog.
        click(screen, row);
        if (ShadowDialog.getLatestDialog() instanceof DatePickerDialog) {
            DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // Any birthday pick ignores index and sets 1990-01-15, since month 0 is January.
            dialog.updateDate(1990, 0, 15);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs the dialog's listener, so the row text is updated before
            // the caller reads it.
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A null index leaves the item the dialog checked itself, and the test reads that offered
        // value back.
        if (index != null) dialog.getListView().setItemChecked(index, true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newProfileIsFilledInWithACroppedAvatarBeforeTheMainScreen() throws Exception {
        phoneUser("13900000021");
        // The home extra makes saving go on to the main screen, as the test's end checks.
        BaseInfoActivity screen = start(new Intent(BaseApp.getInstance(), BaseInfoActivity.class).putExtra("home", "home"));
        type(screen, R.id.edName, "Bob");
        pick(screen, R.id.layoutSex, 0);
        pick(screen, R.id.layoutBirthday, null);
        pick(screen, R.id.layoutHeight, null);
        // Index 50 in the weight list must show as 55, as the assertion further down says.
        pick(screen, R.id.layoutWeight, 50);
        pick(screen, R.id.layoutPacemaker, 0);
        assertEquals("1990-01-15", ((TextView) screen.findViewById(R.id.textBirthday)).getText().toString());
        assertEquals("160", ((TextView) screen.findViewById(R.id.textHeight)).getText().toString());
        assertEquals("55", ((TextView) screen.findViewById(R.id.textWeight)).getText().toString());

        // Storage read is granted so that choosing the album goes straight to the picker rather
        // than to a permission request.
        shadowOf(BaseApp.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(screen, R.id.layoutHeadImage);
        clickInDialog(screen.getString(R.string.select_from_album));
        Intent album = next();
        assertEquals(Intent.ACTION_PICK, album.getAction());
        File photo = new File(screen.getCacheDir(), "photo.jpg");
        // An 800x600 black JPEG in the cache dir serves as the photo chosen from the album.
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // The file URI is delivered as the album's OK result, and the screen then starts a crop
        // screen.
        shadowOf(screen).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The crop screen is started from the intent the profile screen sent; its OK button
        // confirms and returnResult hands the crop back.
        Activity crop = start(next());
        clickText(crop.getWindow().getDecorView(), crop.getString(android.R.string.ok));
        returnResult(screen, crop);

        click(screen, R.id.save);
        next(MainActivity.class);
        // Saving must mark the user as logged in and cache the model with the typed name and
        // isCreate set to 1.
        assertEquals("1", cache.getAsString("user_login"));
        UserModel cached = (UserModel) cache.getAsObject("user_model");
        assertEquals("Bob", cached.name);
        assertEquals(1, cached.isCreate);
        // The server's copy is read back: sex index 0 must be stored as Male, and headPic must
        // equal the cached one, which shows the cropped avatar was uploaded.
        JSONObject info = new JSONObject(new Gson().toJson(call(s -> ApiRequest.baseInfo(screen, s)).resultData));
        assertEquals("Male", info.getString("sex"));
        assertEquals(cached.headPic, info.getString("headPic"));
    }

    @Test
    @Config(qualifiers = "zh")
    public void weChatAndQqAreBoundAndUnbound() throws Exception {
        phoneUser("13900000022");
        // init is called directly because this test starts the screen without going through the
        // launch path.
        BaseApp.getInstance().init();
        // Both package names are installed with a signature, so the screen finds both clients
        // present.
        for (String app : new String[]{"com.tencent.mm", "com.tencent.mobileqq"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            info.signatures = new Signature[]{new Signature("00")};
            shadowOf(BaseApp.getInstance().getPackageManager()).installPackage(info);
        }
        AccountSecurityActivity screen = start(new Intent(BaseApp.getInstance(), AccountSecurityActivity.class));
        SwitchCompat weChat = screen.findViewById(R.id.switchWechat), qq = screen.findViewById(R.id.switchQQ);

        // Turning the switch on starts authorization, and weChatAuthorizes answers it with a code
        // for the test account.
        weChat.performClick();
        weChatAuthorizes("wx-bob");
        // The server must list the binding before the switch is read, and the loading dialog must
        // have closed.
        waitFor(() -> bound("wechat") == 1);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the screen has its reply
        assertTrue(weChat.isChecked());
        // Turning a checked switch off asks for confirmation first, so the unbind button in that
        // dialog does the work.
        weChat.performClick();
        clickInDialog(screen.getString(R.string.unbind));
        waitFor(() -> bound("wechat") == 0);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the screen has its reply
        assertFalse(weChat.isChecked());

        // The QQ switch starts a sign-in screen whose content holds a LinearLayout: child 1 is the
        // account field and child 2 the submit button.
        qq.performClick();
        Activity signIn = start(next());
        LinearLayout form = (LinearLayout) ((ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(1)).setText("20002");
        form.getChildAt(2).performClick();
        returnResult(screen, signIn);
        waitFor(() -> bound("qq") == 1);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the screen has its reply
        assertTrue(qq.isChecked());
    }

    /**
     * Reads the server's bind list, turns resultData into JSON through Gson and returns the int
     * for the given type; any exception becomes an AssertionError, so bound can be used inside the
     * waitFor lambdas.
     */
    private int bound(String type) {
        try {
            return new JSONObject(new Gson().toJson(call(s -> ApiRequest.bindList(BaseApp.getInstance(), s)).resultData))
                    .getInt(type);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void accountIsCancelledByPhoneAndCodeOrByEmailAndPassword() throws Exception {
        String phone = "13900000023";
        phoneUser(phone);
        AccountSecurityActivity security = start(new Intent(BaseApp.getInstance(), AccountSecurityActivity.class));
        // A user who signed in by phone must be sent to BindActivity with the phone filled in.
        click(security, R.id.layoutLogOff);
        clickInDialog(security.getString(R.string.logoff));
        BindActivity cancel = follow(BindActivity.class);
        assertEquals(phone, ((TextView) cancel.findViewById(R.id.edTextPhone)).getText().toString());
        // The code button asks for a captcha first; its verify closes it, and once its result is
        // back the disabled button shows the code was sent.
        click(cancel, R.id.btnCode);
        Activity captcha = start(next());
        click(captcha, R.id.btnVerify);
        waitFor(captcha::isFinishing);
        returnResult(cancel, captcha);
        waitFor(() -> !cancel.findViewById(R.id.btnCode).isEnabled());
        type(cancel, R.id.edTextCode, BackendServer.lastSmsCode(phone));
        // The token is kept before cancelling, so it can be put back and shown to be refused.
        String token = cache.getAsString("access_token");
        click(cancel, R.id.btnBind);
        next(LoginActivity.class);
        cache.put("access_token", token);
        // The old token must now get 401 from the server, proving the account was cancelled rather
        // than just logged out.
        assertEquals("401", call(s -> ApiRequest.baseInfo(cancel, s)).resultCode);

        // The password is encrypted with AES_KEY as the app sends it, and the account is
        // registered and logged in through the API without any screen.
        String email = "cancel@example.com", pwd = AESUtil.Encrypt("secret12", AppConfig.AES_KEY);
        call(s -> ApiRequest.register(email, pwd, s));
        saveLogin(call(s -> ApiRequest.accountLogin(email, pwd, s)));
        // With user_email cached, the same log-off path must lead to AccountCancelActivity with
        // the email shown and locked.
        cache.put("user_email", email);
        security = start(new Intent(BaseApp.getInstance(), AccountSecurityActivity.class));
        click(security, R.id.layoutLogOff);
        clickInDialog(security.getString(R.string.logoff));
        AccountCancelActivity byEmail = follow(AccountCancelActivity.class);
        EditText name = byEmail.findViewById(R.id.edName);
        assertEquals(email, name.getText().toString());
        assertFalse(name.isEnabled());
        type(byEmail, R.id.edPwd, "secret12");
        click(byEmail, R.id.btnOk);
        next(LoginActivity.class);
        // Cancelling by email must remove the cached token and make the same credentials get 401.
        assertNull(cache.getAsString("access_token"));
        assertEquals("401", call(s -> ApiRequest.accountLogin(email, pwd, s)).resultCode);
    }

    @Test
    public void newVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        // The form asks what is newer than 1.0.0 for appKey a_patch; resultData reaches UpdateInfo
        // by a Gson round trip.
        Map<String, String> form = new HashMap<>();
        form.put("platform", "android");
        form.put("appKey", "a_patch");
        form.put("version", "1.0.0");
        UpdateInfo info = new Gson().fromJson(new Gson().toJson(call(s -> ApiRequest.getAppVersion(form, s)).resultData),
                UpdateInfo.class);
        AppVersionActivity screen = start(new Intent(BaseApp.getInstance(), AppVersionActivity.class).putExtra("info", info));

        // The update tap must download the file and then start a view intent with the APK type and
        // the fileProvider content URI.
        click(screen, R.id.textUpdate);
        Intent install = next();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.norvorix.singlelead.fileProvider/download/ai_patch.apk", install.getDataString());
        // The same URL is fetched directly and its bytes must match the file under files/download
        // byte for byte.
        byte[] held = new OkHttpClient().newCall(new Request.Builder().url(info.downloadUrl).build()).execute().body().bytes();
        assertArrayEquals(held, Files.readAllBytes(new File(screen.getFilesDir(), "download/ai_patch.apk").toPath()));
    }
}
