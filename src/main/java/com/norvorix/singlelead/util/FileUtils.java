/*
 * Collects file helpers. They read a whole file or stream into memory, turn a byte count into
 * short text, resolve a Uri to a readable local path, and create an empty image file for cropping.
 * The readers swallow I/O errors: they print them and return whatever bytes they gathered, so
 * callers must check lengths themselves.
 */
package com.norvorix.singlelead.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class FileUtils {

    /**
     * 读取整个文件；读取失败时返回已读到的部分
     */
    public static byte[] readFile(File file) {
        try {
            // A FileNotFoundException from opening the file lands in the catch below. Read errors
            // are handled inside the stream overload.
            return readFile(new FileInputStream(file));
        } catch (IOException e) {
            e.printStackTrace();
            // Only an opening failure reaches here, so this empty array means the file could not
            // be opened.
            return new byte[0];
        }
    }

    /**
     * 读取整个输入流（如 U 盘文件的 UsbFileInputStream）并关闭它；读取失败时返回已读到的部分
     */
    public static byte[] readFile(InputStream input) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Try-with-resources closes the passed stream even on error, so the caller must not use it
        // afterwards.
        try (InputStream in = input) {
            copy(in, bos);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // After a read error this holds the bytes copied before it. An empty stream gives an empty
        // array, never null.
        return bos.toByteArray();
    }

    /**
     * 文件大小文本，如 512B、1.50KB、2.25MB
     */
    public static String formatFileSize(long size) {
        // The thresholds are powers of 1024: 1023 gives 1023B and 1536 gives 1.50KB.
        if (size < 1024) {
            return size + "B";
        }
        if (size < 1024 * 1024) {
            return String.format(Locale.US, "%.2fKB", size / 1024.0);
        }
        if (size < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.2fMB", size / (1024.0 * 1024));
        }
        // Values of 1024^3 bytes and above stay in GB; there is no larger unit.
        return String.format(Locale.US, "%.2fGB", size / (1024.0 * 1024 * 1024));
    }

    /**
     * Uri 对应的本地文件路径。file:// 直接取路径；content:// 先查媒体库的路径，
     * 查不到时把内容复制到缓存目录再返回副本路径
     */
    public static String getPath(Context context, Uri uri) {
        // A null Uri gives null.
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Schemes other than file and content, such as http, give null.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                String path = index >= 0 ? cursor.getString(index) : null;
                // The column's path is used only if the column exists, is not null and names an
                // existing file, because a provider may omit it or return a path that is not
                // there.
                if (path != null && new File(path).exists()) {
                    return path;
                }
            }
        } catch (RuntimeException e) {
            // A provider that rejects the query throws at runtime. That is treated like having no
            // path, and the code falls through to copying.
            e.printStackTrace();
        }
        // getName keeps only the part after the last slash, so a segment docs/a.pdf gives a.pdf. A
        // Uri with no path segment is named content.
        String name = uri.getLastPathSegment() == null ? "content" : new File(uri.getLastPathSegment()).getName();
        // The millisecond prefix makes repeated copies of the same Uri separate files, such as
        // uri_<millis>_a.pdf.
        File copy = new File(context.getCacheDir(), "uri_" + System.currentTimeMillis() + "_" + name);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            // openInputStream can return null; that case gives null.
            if (in == null) {
                return null;
            }
            copy(in, out);
            return copy.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            // Any failure while opening, reading or writing gives null.
            return null;
        }
    }

    /**
     * 新建头像裁剪结果文件
     */
    public static File initCropImage(Context context) {
        // Created under the app's cache directory, whose contents the system may clear.
        File dir = new File(context.getCacheDir(), "crop");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, "crop_" + System.currentTimeMillis() + ".jpg");
        try {
            // A failed createNewFile is only printed. The File is returned either way, so a caller
            // writing to it gets its own error.
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Copies in 8 KB chunks until the end of the stream. Neither stream is closed here; the
     * callers own both.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
