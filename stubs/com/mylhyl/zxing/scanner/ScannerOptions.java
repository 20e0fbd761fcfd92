/* Stand-in for the zxing scanner view's ScannerOptions: the formats to decode and the look of the viewfinder. */
package com.mylhyl.zxing.scanner;

import android.graphics.Color;

import com.google.zxing.BarcodeFormat;

public class ScannerOptions {

    BarcodeFormat[] scanMode = {BarcodeFormat.QR_CODE};
    int frameCornerColor = Color.GREEN;
    int frameStrokeColor = Color.WHITE;
    int laserLineColor = Color.GREEN;
    String tipText = "";
    boolean frameCornerInside;
    int laserLineHeight = 2;

    public static class Builder {

        private final ScannerOptions options = new ScannerOptions();

        public Builder setScanMode(BarcodeFormat... formats) {
            options.scanMode = formats;
            return this;
        }

        public Builder setFrameCornerColor(int color) {
            options.frameCornerColor = color;
            return this;
        }

        public Builder setFrameStrokeColor(int color) {
            options.frameStrokeColor = color;
            return this;
        }

        public Builder setLaserLineColor(int color) {
            options.laserLineColor = color;
            return this;
        }

        public Builder setTipText(String text) {
            options.tipText = text;
            return this;
        }

        /** Corners drawn inside the frame's edge (else outside it). */
        public Builder setFrameCornerInside(boolean inside) {
            options.frameCornerInside = inside;
            return this;
        }

        /** In dp. */
        public Builder setLaserLineHeight(int height) {
            options.laserLineHeight = height;
            return this;
        }

        public ScannerOptions build() {
            return options;
        }
    }
}
