/*
 * Drives the login screen the way a user meets it, against BackendServer, with the Chinese locale
 * on the phone, WeChat and QQ paths. Every test first passes the privacy sheet through openLogin
 * or agree, then types into fields and taps buttons through the Screens helpers, and follows the
 * intents the screen starts with next or follow. Captcha, registration and QQ sign-in screens are
 * finished and their results passed back with returnResult. Server side steps that a test does not
 * drive by screen, such as requesting a code or binding a phone, are made by ApiRequest calls
 * through AppFlow.call, and the outcome is checked in the app's ACache and by the next screen
 * started.
 */
package com.norvorix.singlelead.app.account;

import static com.norvorix.singlelead.app.AppFlow.call;
import static com.norvorix.singlelead.app.AppFlow.dialogShows;
import static com.norvorix.singlelead.app.AppFlow.follow;
import static com.norvorix.singlelead.app.AppFlow.next;
import static com.norvorix.singlelead.app.AppFlow.saveLogin;
import static com.norvorix.singlelead.app.AppFlow.start;
import static com.norvorix.singlelead.app.AppFlow.waitFor;
import static com.norvorix.singlelead.app.account.Screens.click;
import static com.norvorix.singlelead.app.account.Screens.returnResult;
import static com.norvorix.singlelead.app.account.Screens.type;
import static com.norvorix.singlelead.app.account.Screens.weChatAuthorizes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvorix.singlelead.BaseApp;
import com.norvorix.singlelead.R;
import com.norvorix.singlelead.app.AppFlow;
import com.norvorix.singlelead.app.MainActivity;
import com.norvorix.singlelead.http.ApiRequest;
import com.norvorix.singlelead.model.UserModel;
import com.norvorix.singlelead.standin.BackendServer;
import com.norvorix.singlelead.util.ACache;
import com.tencent.tauth.SignInActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** The login screen as a user meets it: phone and SMS code (Chinese locale), account and password, WeChat, QQ. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * The app's ACache, read for the saved user model, user id, email and login flag.
     */
    private ACache cache;

    @After
    public void tearDown() {
        AppFlow.closeAll();
    }

    @Before
    public void setUp() {
        // Started before each test so that both the screens and the direct ApiRequest calls have a
        // server.
        BackendServer.ensureStarted();
        cache = ACache.get(BaseApp.getInstance());
    }

    /** Opens the login screen and agrees to the terms on its privacy sheet. */
    private LoginActivity openLogin() {
        // The sheet must be passed before the form can be used, so tests start with this call.
        return agree(start(new Intent(BaseApp.getInstance(), LoginActivity.class)));
    }

    private static LoginActivity agree(LoginActivity login) {
        // The latest dialog is taken to be the privacy sheet; its checkbox is ticked before the
        // agree button is pressed.
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.checkbox).performClick();
        sheet.findViewById(R.id.btnAgree).performClick();
        return login;
    }

    @Test
    @Config(qualifiers = "zh")
    public void phoneCodeLoginRefusesAWrongCodeThenOpensTheNewProfile() throws Exception {
        String phone = "13800000011";
        LoginActivity login = openLogin();
        type(login, R.id.edTextPhone, phone);
        click(login, R.id.btnCode);
        // A disabled code button is taken as the sign that the code was sent and the countdown
        // began.
        waitFor(() -> !login.findViewById(R.id.btnCode).isEnabled());
        String code = BackendServer.lastSmsCode(phone);

        // A wrong code that surely differs from the real one: 000001 if the real code is 000000,
        // else 000000.
        type(login, R.id.edTextCode, code.equals("000000") ? "000001" : "000000");
        click(login, R.id.btnLogin);
        waitFor(() -> dialogShows(login.getString(R.string.operation_failed)));
        // A refused code must show the failure dialog and start no activity.
        assertNull(shadowOf(login).getNextStartedActivity());

        type(login, R.id.edTextCode, code);
        click(login, R.id.btnLogin);
        // The right code must lead to BaseInfoActivity with the home extra, a cached user whose id
        // matches user_id, a token the server takes (200), and a finishing login screen.
        Intent next = next();
        assertEquals(BaseInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("home", next.getStringExtra("home"));
        UserModel user = (UserModel) cache.getAsObject("user_model");
        assertEquals(phone, user.phone);
        assertEquals(user.userId, cache.getAsString("user_id"));
        assertEquals("200", call(s -> ApiRequest.baseInfo(login, s)).resultCode);
        assertTrue(login.isFinishing());
    }

    @Test
    @Config(qualifiers = "zh")
    public void captchaIsAskedWhenTheServerWantsItBeforeTheCode() throws Exception {
        String phone = "13800000012";
        // A code is requested once directly, so the server wants a captcha before the next one;
        // the first code is kept to be compared later.
        call(s -> ApiRequest.smsCodeWithoutCaptcha(phone, "other-phone", s));
        String first = BackendServer.lastSmsCode(phone);
        LoginActivity login = openLogin();
        type(login, R.id.edTextPhone, phone);
        click(login, R.id.btnCode);

        // The code button must open WebCodeActivity, whose verify returns RESULT_OK, and its
        // result lets the login screen send a new code that differs from the first.
        WebCodeActivity captcha = follow(WebCodeActivity.class);
        click(captcha, R.id.btnVerify);
        waitFor(captcha::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(captcha).getResultCode());
        returnResult(login, captcha);
        waitFor(() -> !login.findViewById(R.id.btnCode).isEnabled());
        assertNotEquals(first, BackendServer.lastSmsCode(phone));
    }

    @Test
    public void emptyFieldsAreRefusedAndARegisteredAccountLogsIn() throws Exception {
        LoginActivity login = openLogin();
        // Empty fields are refused on the device with a toast, first for the name and then for the
        // password, and no loading dialog appears.
        click(login, R.id.btnLogin);
        assertEquals(login.getString(R.string.username_can_not_empty), ShadowToast.getTextOfLatestToast());
        type(login, R.id.edTextName, "someone@example.com");
        click(login, R.id.btnLogin);
        assertEquals(login.getString(R.string.password_can_not_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(dialogShows(login.getString(R.string.loading)));

        // Registering returns the email to the login screen through the result, where it fills the
        // name field.
        click(login, R.id.textRegister);
        RegisterActivity register = follow(RegisterActivity.class);
        type(register, R.id.edEmail, "new@example.com");
        type(register, R.id.edPwd, "secret12");
        click(register, R.id.btnRegister);
        waitFor(register::isFinishing);
        returnResult(login, register);
        assertEquals("new@example.com", ((TextView) login.findViewById(R.id.edTextName)).getText().toString());

        type(login, R.id.edTextPwd, "secret12");
        click(login, R.id.btnLogin);
        // The new account logs in to BaseInfoActivity, and its email is cached.
        next(BaseInfoActivity.class);
        assertEquals("new@example.com", cache.getAsString("user_email"));
    }

    @Test
    @Config(qualifiers = "zh")
    public void weChatLoginBindsAPhoneForANewUserAndOpensTheMainScreenOnceKnown() throws Exception {
        String phone = "13800000013";
        // The controller is kept so that this first login screen can be destroyed by hand once the
        // task is cleared.
        ActivityController<LoginActivity> first = AppFlow.controller(new Intent(BaseApp.getInstance(), LoginActivity.class));
        LoginActivity login = agree(first.get());
        click(login, R.id.imageWeChat);
        weChatAuthorizes("wx-alice");
        // An unknown WeChat user must be sent to BindActivity with source set to wechat.
        Intent bind = next();
        assertEquals(BindActivity.class.getName(), bind.getComponent().getClassName());
        assertEquals("wechat", bind.getStringExtra("source"));

        BindActivity binding = start(bind);
        type(binding, R.id.edTextPhone, phone);
        // Binding a phone also goes through the captcha before the code is sent.
        click(binding, R.id.btnCode);
        WebCodeActivity captcha = follow(WebCodeActivity.class);
        click(captcha, R.id.btnVerify);
        waitFor(captcha::isFinishing);
        returnResult(binding, captcha);
        waitFor(() -> !binding.findViewById(R.id.btnCode).isEnabled());
        type(binding, R.id.edTextCode, BackendServer.lastSmsCode(phone));
        click(binding, R.id.btnBind);
        Intent profile = next();
        assertEquals(BaseInfoActivity.class.getName(), profile.getComponent().getClassName());
        // the task is cleared: the login screen left under the binding goes (and stops listening for WeChat)
        assertTrue((profile.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Destroying the first screen stands for the cleared task; the user must then be marked as
        // logged in.
        first.destroy();
        assertEquals("1", cache.getAsString("user_login"));
        // With the profile complete, the same WeChat account must now go straight to the main
        // screen with the bound phone cached.
        completeProfile();

        LoginActivity again = openLogin();
        click(again, R.id.imageWeChat);
        weChatAuthorizes("wx-alice");
        next(MainActivity.class);
        assertEquals(phone, ((UserModel) cache.getAsObject("user_model")).phone);
    }

    @Test
    @Config(qualifiers = "zh")
    public void qqLoginOfAnUnknownUserGoesToBindingAndOfABoundOneToTheMainScreen() throws Exception {
        String phone = "13800000014";
        LoginActivity login = openLogin();
        // An unknown QQ account must be sent to binding with source set to qq.
        Intent bind = signInWithQq(login, "10001");
        assertEquals(BindActivity.class.getName(), bind.getComponent().getClassName());
        assertEquals("qq", bind.getStringExtra("source"));

        // The phone is bound through the API rather than the screen, with the openId that the bind
        // intent carried.
        call(s -> ApiRequest.smsCodeWithoutCaptcha(phone, "qq-bind", s));
        saveLogin(call(s -> ApiRequest.otherLogin(bind.getStringExtra("openId"), "qq", phone,
                BackendServer.lastSmsCode(phone), s)));
        completeProfile();
        // A known, complete QQ user must now go from login to the main screen.
        assertEquals(MainActivity.class.getName(), signInWithQq(openLogin(), "10001").getComponent().getClassName());
    }

    /**
     * Taps the QQ icon, fills the account into the sign-in form (child 1 is the field, child 2 the
     * button), waits for it to finish, hands its result back to login and returns the intent login
     * starts next.
     */
    private static Intent signInWithQq(LoginActivity login, String account) throws Exception {
        click(login, R.id.imageQQ);
        SignInActivity qq = follow(SignInActivity.class);
        LinearLayout form = (LinearLayout) ((ViewGroup) qq.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(1)).setText(account);
        form.getChildAt(2).performClick();
        waitFor(qq::isFinishing);
        returnResult(login, qq);
        return next();
    }

    /** The profile the user would fill in on BaseInfoActivity (AccountTest drives that screen). */
    private static void completeProfile() {
        Map<String, String> info = new HashMap<>();
        info.put("name", "Alice");
        info.put("sex", "女");
        info.put("birthday", "1990-01-15");
        info.put("height", "165");
        info.put("weight", "55");
        info.put("heart", "无");
        // The profile is saved through updateInfo, which must return 200 for later logins to see a
        // complete user.
        assertEquals("200", call(s -> ApiRequest.updateInfo(BaseApp.getInstance(), info, s)).resultCode);
    }
}
