/*
 * Stand-in for the zxing scanner view, with a camera stand-in: the "camera" sees the image file named by
 * the system property "scanner.image". Each onResume decodes it with zxing core (javax.imageio reads the
 * pixels, which works on this machine's JVM) in the formats of the options and, when a code is found,
 * reports it to the listener on the main thread (with no barcode bitmap) unless onPause comes first.
 * The view draws the viewfinder: a dimmed surround, the frame, its corners, the laser line and the tip.
 */
package com.mylhyl.zxing.scanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class ScannerView extends View {

    /** The setting that names the image the camera stand-in sees. */
    public static final String IMAGE_PROPERTY = "scanner.image";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private ScannerOptions options = new ScannerOptions();
    private OnScannerCompletionListener listener;
    private Runnable pendingReport;

    public ScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setScannerOptions(ScannerOptions options) {
        this.options = options;
        invalidate();
    }

    public void setOnScannerCompletionListener(OnScannerCompletionListener listener) {
        this.listener = listener;
    }

    /** Starts the camera stand-in: decodes the image once and reports a code found in it. */
    public void onResume() {
        Result result = decode(System.getProperty(IMAGE_PROPERTY));
        if (result == null) {
            return;
        }
        pendingReport = () -> {
            pendingReport = null;
            if (listener != null) {
                listener.onScannerCompletion(result, ResultParser.parseResult(result), null);
            }
        };
        handler.post(pendingReport);
    }

    /** Stops the camera stand-in: a code not yet reported is dropped. */
    public void onPause() {
        if (pendingReport != null) {
            handler.removeCallbacks(pendingReport);
            pendingReport = null;
        }
    }

    private Result decode(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        try {
            BufferedImage image = ImageIO.read(new File(path));
            if (image == null) {
                return null;
            }
            int w = image.getWidth(), h = image.getHeight();
            int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(options.scanMode));
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            return new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))), hints);
        } catch (NotFoundException e) {
            return null;
        } catch (Exception e) {
            Log.e("ScannerView", "cannot read " + path, e);
            return null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        float side = Math.min(w, h) * 0.65f;
        RectF frame = new RectF((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x60000000);
        canvas.drawRect(0, 0, w, frame.top, paint);
        canvas.drawRect(0, frame.bottom, w, h, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, w, frame.bottom, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(options.frameStrokeColor);
        canvas.drawRect(frame, paint);

        float len = 16 * density, thick = 3 * density;
        RectF c = new RectF(frame);
        if (!options.frameCornerInside) {
            c.inset(-thick, -thick);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(options.frameCornerColor);
        for (float x : new float[]{c.left, c.right - len}) {
            for (float y : new float[]{c.top, c.bottom - thick}) {
                canvas.drawRect(x, y, x + len, y + thick, paint);
            }
        }
        for (float x : new float[]{c.left, c.right - thick}) {
            for (float y : new float[]{c.top, c.bottom - len}) {
                canvas.drawRect(x, y, x + thick, y + len, paint);
            }
        }

        paint.setColor(options.laserLineColor);
        float laser = options.laserLineHeight * density;
        canvas.drawRect(frame.left + thick, frame.centerY() - laser / 2, frame.right - thick,
                frame.centerY() + laser / 2, paint);

        if (options.tipText != null && !options.tipText.isEmpty()) {
            paint.setColor(Color.WHITE);
            paint.setTextSize(14 * density);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(options.tipText, frame.centerX(), frame.bottom + 32 * density, paint);
        }
    }
}
