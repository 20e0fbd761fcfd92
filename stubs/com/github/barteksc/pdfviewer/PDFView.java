/*
 * Stand-in for AndroidPdfViewer's PDFView (native pdfium does not run here): no page is rendered; load()
 * checks that the file is a PDF (it starts with "%PDF-"), counts its "/Type /Page" objects and shows
 * the page shown and the page count as text. A missing or non-PDF file goes to the error listener.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends TextView {

    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z0-9])");

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    /** Counts the pages of a PDF file; throws if the file cannot be read or is not a PDF. */
    static int countPages(File file) throws IOException {
        byte[] data;
        try (InputStream in = new FileInputStream(file)) {
            data = in.readAllBytes();
        }
        String text = new String(data, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) {
            throw new IOException("not a PDF file: " + file.getName());
        }
        int count = 0;
        Matcher m = PAGE.matcher(text);
        while (m.find()) {
            count++;
        }
        return count;
    }

    public class Configurator {

        private final File file;
        private int defaultPage;
        private OnErrorListener onErrorListener;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int page) {
            defaultPage = page;
            return this;
        }

        /** Spacing between pages; no pages are drawn here. */
        public Configurator autoSpacing(boolean autoSpacing) {
            return this;
        }

        public Configurator onError(OnErrorListener listener) {
            onErrorListener = listener;
            return this;
        }

        public void load() {
            int pageCount;
            try {
                pageCount = countPages(file);
            } catch (IOException e) {
                setText("");
                if (onErrorListener != null) {
                    onErrorListener.onError(e);
                }
                return;
            }
            int page = Math.max(0, Math.min(defaultPage, pageCount - 1));
            setText("Page " + (pageCount == 0 ? 0 : page + 1) + " / " + pageCount);
        }
    }
}
