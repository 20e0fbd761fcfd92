/* Stand-in for AndroidPdfViewer's OnErrorListener: told when the PDFView stand-in cannot load a file. */
package com.github.barteksc.pdfviewer.listener;

public interface OnErrorListener {
    void onError(Throwable t);
}
