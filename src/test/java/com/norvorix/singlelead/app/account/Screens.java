package com.norvorix.singlelead.app.account;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.norvorix.singlelead.BaseApp;
import com.norvorix.singlelead.http.HttpResult;
import com.norvorix.singlelead.http.HttpSubscriber;
import com.norvorix.singlelead.model.UserModel;
import com.norvorix.singlelead.util.ACache;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Test helpers: wait while the server stand-in answers, start the screen an intent names, log a user in. */
final class Screens {
    private Screens() {
    }

    /** Runs the main looper (its clock too) until the condition holds; replies come from the server's threads. */
    static void waitUntil(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 30_000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the next screen the activity starts and returns its intent. */
    static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    @SuppressWarnings("unchecked")
    static <A extends Activity> A start(Intent intent) throws ClassNotFoundException {
        Class<A> cls = (Class<A>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Hands the finished screen's result back to the one that asked for it. */
    static void returnResult(Activity caller, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue(view.performClick());
    }

    static HttpResult call(Consumer<HttpSubscriber> request) {
        HttpResult[] result = new HttpResult[1];
        request.accept(new HttpSubscriber() {
            @Override
            public void onNext(HttpResult r) {
                result[0] = r;
            }
        });
        waitUntil(() -> result[0] != null);
        return result[0];
    }

    /** Saves a login reply as LoginPresenter does. */
    static UserModel saveLogin(HttpResult login) throws Exception {
        JSONObject data = new JSONObject(new Gson().toJson(login.resultData));
        ACache cache = ACache.get(BaseApp.getInstance());
        cache.put("access_token", data.getString("access_token"));
        UserModel user = new Gson().fromJson(data.getJSONObject("info").toString(), UserModel.class);
        cache.put("user_id", user.userId);
        cache.put("user_model", user);
        return user;
    }
}
