package com.norvorix.singlelead.app.account;

import static com.norvorix.singlelead.app.account.Screens.call;
import static com.norvorix.singlelead.app.account.Screens.click;
import static com.norvorix.singlelead.app.account.Screens.nextStarted;
import static com.norvorix.singlelead.app.account.Screens.saveLogin;
import static com.norvorix.singlelead.app.account.Screens.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.EditText;

import com.google.gson.Gson;
import com.norvorix.singlelead.AppConfig;
import com.norvorix.singlelead.BaseApp;
import com.norvorix.singlelead.R;
import com.norvorix.singlelead.http.ApiRequest;
import com.norvorix.singlelead.model.UpdateInfo;
import com.norvorix.singlelead.standin.BackendServer;
import com.norvorix.singlelead.util.ACache;
import com.norvorix.singlelead.util.AESUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/** The account screens reached from "Mine": the new-version dialog, account security, cancelling the account. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private ACache cache;

    @Before
    public void setUp() {
        BackendServer.ensureStarted();
        cache = ACache.get(BaseApp.getInstance());
    }

    @Test
    public void newVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        Map<String, String> form = new HashMap<>();
        form.put("platform", "android");
        form.put("appKey", "a_patch");
        form.put("version", "1.0.0");
        UpdateInfo info = new Gson().fromJson(new Gson().toJson(call(s -> ApiRequest.getAppVersion(form, s)).resultData),
                UpdateInfo.class);
        AppVersionActivity screen = Robolectric.buildActivity(AppVersionActivity.class,
                new Intent().putExtra("info", info)).setup().get();

        click(screen, R.id.textUpdate);
        Intent install = nextStarted(screen);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.norvorix.singlelead.fileProvider/download/ai_patch.apk", install.getDataString());
        byte[] held = new OkHttpClient().newCall(new Request.Builder().url(info.downloadUrl).build()).execute().body().bytes();
        assertArrayEquals(held, Files.readAllBytes(new File(screen.getFilesDir(), "download/ai_patch.apk").toPath()));
    }

    @Test
    public void emailAccountIsCancelledWithItsPassword() throws Exception {
        String email = "cancel@example.com", pwd = AESUtil.Encrypt("secret12", AppConfig.AES_KEY);
        call(s -> ApiRequest.register(email, pwd, s));
        saveLogin(call(s -> ApiRequest.accountLogin(email, pwd, s)));
        cache.put("user_email", email);

        AccountCancelActivity screen = Robolectric.buildActivity(AccountCancelActivity.class).setup().get();
        EditText name = screen.findViewById(R.id.edName);
        assertEquals(email, name.getText().toString());
        assertFalse(name.isEnabled());
        type(screen, R.id.edPwd, "secret12");
        click(screen, R.id.btnOk);

        Intent login = nextStarted(screen);
        assertEquals("com.norvorix.singlelead.app.account.LoginActivity", login.getComponent().getClassName());
        assertNull(cache.getAsString("access_token"));
        assertEquals("401", call(s -> ApiRequest.accountLogin(email, pwd, s)).resultCode);
    }
}
