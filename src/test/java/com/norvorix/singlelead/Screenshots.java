/*
 * Helpers shared by LaunchApp and StartRunner. nativeGraphicsAvailable decides from a system
 * property, or else from the OS and CPU, whether native-graphics tests can run. capture renders an
 * activity's decor view into an ARGB bitmap and writes it as a PNG.
 */
package com.norvorix.singlelead;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Draws an activity's window into a PNG (needs @GraphicsMode(NATIVE); LEGACY graphics draw nothing). */
public final class Screenshots {
    private Screenshots() {}

    /**
     * Robolectric's native graphics library ships for linux x86_64 only (nativeruntime-dist-compat 1.0.19).
     * -Dapp.nativeGraphics=false simulates a machine without it.
     */
    public static boolean nativeGraphicsAvailable() {
        String forced = System.getProperty("app.nativeGraphics");
        // Any value of app.nativeGraphics overrides detection; only "true" (ignoring case) counts
        // as available.
        if (forced != null) return Boolean.parseBoolean(forced);
        String os = System.getProperty("os.name").toLowerCase();
        String arch = System.getProperty("os.arch").toLowerCase();
        // Non-Linux systems are assumed to have the library.
        return !os.contains("linux") || arch.equals("amd64") || arch.equals("x86_64");
    }

    public static File capture(Activity activity, File out) throws IOException {
        View root = activity.getWindow().getDecorView();
        int w = root.getWidth(), h = root.getHeight();
        // A window that was never laid out has size 0, so it is measured and laid out at the
        // display size first.
        if (w == 0 || h == 0) {
            w = activity.getResources().getDisplayMetrics().widthPixels;
            h = activity.getResources().getDisplayMetrics().heightPixels;
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates target/screenshots if needed; the stream below fails if the folder still does
        // not exist.
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            // compress reports failure by returning false, which is turned into an exception here.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, os)) throw new IOException("compress failed");
        }
        return out;
    }
}
