/*
 * A JUnit test run by StartRunner that drives the app from its manifest launcher. start builds an
 * activity and idles the looper. snapshot prints the visible view tree and, where native graphics
 * load, a PNG. run chains these steps and replaces the current activity whenever a step starts
 * another one. The two test methods share run: launch uses NATIVE graphics, and
 * launchWithoutScreenshots uses LEGACY and is kept by StartRunner only where native graphics are
 * missing.
 */
package com.norvorix.singlelead;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvorix.singlelead.standin.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

/**
 * "Starts the app" the way a launcher would: resolves the LAUNCHER activity from the manifest, starts it,
 * performs the clicks named in -Dapp.clicks=id1,id2 (following startActivity calls), and writes a
 * screenshot after each step to target/screenshots/run-NN.png. Run by `mvn -q test -Dtest=LaunchApp` (surefire skips it otherwise: the name
 * matches none of its default includes).
 */
@RunWith(StartRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class LaunchApp {
    /** x86_64: real rendering, screenshots. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void launch() throws Exception {
        run();
    }

    /** Where Robolectric's native graphics do not load (e.g. Linux Arm with nativeruntime-dist-compat 1.0.19). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    @StartRunner.OnlyWithoutNativeGraphics
    public void launchWithoutScreenshots() throws Exception {
        run();
    }

    private void run() throws Exception {
        System.out.println("[app] server stand-in on port " + BackendServer.ensureStarted());
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) throw new AssertionError("no LAUNCHER activity in the manifest");
        System.out.println("[app] launching " + intent.getComponent().flattenToShortString());
        Activity activity = start(intent);
        // a launcher that only picks the first screen (SplashActivity) finishes at once: show the one it opened
        Intent opened = shadowOf(activity).getNextStartedActivity();
        if (activity.isFinishing() && opened != null) {
            System.out.println("[app] -> " + opened.getComponent().flattenToShortString());
            activity = start(opened);
        }
        // Numbers both the printed steps and the PNG names, so the first screen is run-00.
        int step = 0;
        snapshot(activity, step++);

        // With no property, split gives one empty entry, which isBlank skips.
        String clicks = System.getProperty("app.clicks", "");
        for (String id : clicks.split(",")) {
            if (id.isBlank()) continue;
            // getIdentifier returns 0 for an unknown name, which is then treated as a missing
            // view.
            int resId = activity.getResources().getIdentifier(id.trim(), "id", app.getPackageName());
            View v = resId == 0 ? null : activity.findViewById(resId);
            if (v == null) throw new AssertionError("no view with id " + id + " in " + activity.getClass().getSimpleName());
            System.out.println("[app] click " + id);
            v.performClick();
            // Lets posted work from the click run before its result is checked.
            idle();
            // Only one started activity is followed per click; a click that finishes the screen
            // without starting another keeps the old reference.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                System.out.println("[app] -> " + next.getComponent().flattenToShortString());
                activity = start(next);
            }
            snapshot(activity, step++);
        }
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start and resume, so the view tree exists before idling.
        Activity a = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return a;
    }

    private static void idle() {
        // Advances the main looper's clock by 500 ms, running delayed posts due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void snapshot(Activity a, int step) throws Exception {
        System.out.println("[app] " + a.getClass().getSimpleName() + " \"" + a.getTitle() + "\"");
        dump(a.getWindow().getDecorView(), "  ", a.getResources());
        if (Screenshots.nativeGraphicsAvailable()) {
            File png = Screenshots.capture(a, new File(String.format("target/screenshots/run-%02d.png", step)));
            System.out.println("[app] screenshot " + png.getAbsolutePath());
        } else {
            System.out.println("[app] no screenshot: Robolectric's native graphics do not load on " + System.getProperty("os.arch"));
        }
    }

    private static void dump(View v, String indent, Resources res) {
        // Hidden or gone views are skipped together with their whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        String id = "";
        if (v.getId() != View.NO_ID) {
            // Ids not defined in resources throw here and print without a name.
            try { id = " #" + res.getResourceEntryName(v.getId()); } catch (Resources.NotFoundException ignored) { }
        }
        String text = v instanceof TextView && ((TextView) v).getText().length() > 0 ? " \"" + ((TextView) v).getText() + "\"" : "";
        // Unnamed, textless framework views are not printed and do not add indentation, so their
        // children line up under the nearest printed ancestor.
        boolean interesting = !id.isEmpty() || !text.isEmpty() || !v.getClass().getName().startsWith("android.");
        if (interesting) System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), interesting ? indent + "  " : indent, res);
        }
    }
}
