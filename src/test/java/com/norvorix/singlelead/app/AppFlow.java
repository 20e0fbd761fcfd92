package com.norvorix.singlelead.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.norvorix.singlelead.R;
import com.norvorix.singlelead.app.device.DeviceFragment;
import com.norvorix.singlelead.http.ApiRequest;
import com.norvorix.singlelead.http.HttpResult;
import com.norvorix.singlelead.http.HttpSubscriber;
import com.norvorix.singlelead.model.UserModel;
import com.norvorix.singlelead.standin.BackendServer;
import com.norvorix.singlelead.util.ACache;
import com.norvorix.singlelead.view.MyTabLayout;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Test helper: a user on the server stand-in, and the app walked from its launcher as a user goes. */
public final class AppFlow {
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /** Destroys the screens opened (their EventBus subscriptions and receivers would outlive the test). */
    public static void closeAll() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            try {
                opened.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished and destroyed
            }
        }
        opened.clear();
    }

    /** Logs in by SMS code, names the user on the server (not in the saved model) and saves the login as LoginActivity does. */
    public static UserModel login(String phone, String name) throws Exception {
        ACache cache = ACache.get(RuntimeEnvironment.getApplication());
        UserModel user = phoneUser(phone);
        rename(name);
        user.name = name;
        cache.put("user_model", user);
        cache.put("user_phone", phone);
        cache.put("user_login", "1");
        return user;
    }

    /** A user logged in by phone and SMS code, saved as LoginPresenter does (no profile yet). */
    public static UserModel phoneUser(String phone) throws Exception {
        BackendServer.ensureStarted();
        call(s -> ApiRequest.smsCodeWithoutCaptcha(phone, "nonce-" + phone, s));
        return saveLogin(call(s -> ApiRequest.phoneLogin(phone, BackendServer.lastSmsCode(phone), s)));
    }

    /** Saves a login reply as LoginPresenter does. */
    public static UserModel saveLogin(HttpResult login) throws Exception {
        JSONObject data = new JSONObject(new Gson().toJson(login.resultData));
        ACache cache = ACache.get(RuntimeEnvironment.getApplication());
        cache.put("access_token", data.getString("access_token"));
        cache.put("refresh_token", data.getString("refresh_token"));
        UserModel user = new Gson().fromJson(data.getJSONObject("info").toString(), UserModel.class);
        cache.put("user_id", user.userId);
        cache.put("user_model", user);
        return user;
    }

    /** Changes the user's name on the server (as another phone would). */
    public static void rename(String name) {
        HashMap<String, String> info = new HashMap<>();
        info.put("name", name);
        info.put("height", "170");
        info.put("weight", "60");
        call(s -> ApiRequest.updateInfo(RuntimeEnvironment.getApplication(), info, s));
    }

    public static HttpResult call(Consumer<HttpSubscriber> request) {
        HttpResult[] result = new HttpResult[1];
        request.accept(new HttpSubscriber() {
            @Override
            public void onNext(HttpResult r) {
                result[0] = r;
            }
        });
        waitFor(() -> result[0] != null);
        return result[0];
    }

    /** Starts the launcher the manifest names and returns the screen it opens. */
    public static Activity launch() {
        Context app = RuntimeEnvironment.getApplication();
        Activity splash = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertTrue(splash.isFinishing());
        return start(shadowOf(splash).getNextStartedActivity());
    }

    public static <T extends Activity> T start(Intent intent) {
        return AppFlow.<T>controller(intent).get();
    }

    /** Opens the screen the intent names; closeAll() closes it after the test. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> controller(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(target(intent));
            ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
            opened.add(c);
            idle();
            return c;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The next screen (or service) of this class the app starts (others started before it are passed over). */
    public static Intent next(Class<?> cls) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Supplier<Intent> queue = Service.class.isAssignableFrom(cls) ? app::getNextStartedService : app::getNextStartedActivity;
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i; (i = queue.get()) != null; ) {
                if (cls.getName().equals(target(i))) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The next screen the app starts, whichever it is. */
    public static Intent next() {
        Intent[] found = new Intent[1];
        waitFor(() -> (found[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return found[0];
    }

    /** Forgets the screens started so far. */
    public static void drain() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
    }

    /** The activity an intent opens (implicit ones resolved through the manifest). */
    private static String target(Intent intent) {
        if (intent.getComponent() != null) return intent.getComponent().getClassName();
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        return info == null ? null : info.activityInfo.name;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Class<T> cls) {
        return (T) start(next(cls));
    }

    /** The main screen's own tab bar (tab fragments hold other views with the same ids). */
    public static MyTabLayout tabs(MainActivity main) {
        return (MyTabLayout) find(main.findViewById(android.R.id.content), MyTabLayout.class);
    }

    /** The view of the main screen's tab fragment of this class, once that tab is selected. */
    public static View tab(MainActivity main, int position, Class<? extends Fragment> cls) {
        tabs(main).getTabAt(position).select();
        idle();
        return view(main, cls);
    }

    /** The view of the main screen's tab fragment of this class, selected or not (all are made at start). */
    public static View view(MainActivity main, Class<? extends Fragment> cls) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return f.requireView();
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    /** Opens the main screen's add-device menu (device tab's top bar) and returns its list. */
    public static ListView addDeviceMenu(MainActivity main) {
        tab(main, 1, DeviceFragment.class).findViewById(R.id.right).performClick();
        idle();
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        return find(content, ListView.class);
    }

    /** The first view of this class in the tree (the root included). */
    public static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the control showing this text, else the nearest clickable parent of the first view showing it. */
    public static void clickText(View root, String text) {
        idle();
        List<View> hits = new ArrayList<>();
        collect(root, text, hits);
        assertFalse("no view shows " + text, hits.isEmpty());
        View v = hits.stream().filter(View::isClickable).findFirst().orElse(hits.get(0));
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    public static View find(View v, String text) {
        List<View> hits = new ArrayList<>();
        collect(v, text, hits);
        return hits.isEmpty() ? null : hits.get(0);
    }

    private static void collect(View v, String text, List<View> hits) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) hits.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), text, hits);
        }
    }

    /** The newest open dialog that shows this text, or null. */
    private static Dialog dialog(String text) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && find(dialogs.get(i).getWindow().getDecorView(), text) != null) return dialogs.get(i);
        }
        return null;
    }

    /** Whether an open dialog shows this text (e.g. the "failed" tip). */
    public static boolean dialogShows(String text) {
        return dialog(text) != null;
    }

    /** Clicks what shows this text in the newest open dialog that has it, once one does, as a user taps it. */
    public static void clickInDialog(String text) {
        waitFor(() -> dialogShows(text));
        clickText(dialog(text).getWindow().getDecorView(), text);
    }

    /** How many requests to this path the server stand-in has logged. */
    public static long requests(String path) {
        try {
            return Files.readAllLines(Paths.get(System.getProperty("server.dir", "target/standin"), "server.log"))
                    .stream().filter(l -> l.contains(" " + path + " ")).count();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper (its clock too) until the condition holds; replies come from other threads (up to 30 s). */
    public static void waitFor(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 30_000; !done.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
