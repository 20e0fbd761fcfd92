/*
 * Stores each key's value as a file of Java-serialized bytes and reads it back by deserializing
 * it, with one instance per cache directory. Writes serialize into a byte buffer first, so a
 * serialization error happens before the file is opened. Reads, writes and deletes on one instance
 * go through synchronized methods. Every I/O failure is printed and swallowed, so callers see null
 * or a write that did not happen rather than an exception.
 */
package com.norvorix.singlelead.util;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 本地键值缓存：每个键一个文件，保存在 files/ACache 目录下，值以序列化形式保存。
 * 取不到的键返回 null。
 */
public class ACache {

    /**
     * Guarded by synchronizing on the map itself in get.
     */
    private static final Map<String, ACache> instances = new HashMap<>();

    private final File cacheDir;

    private ACache(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    public static ACache get(Context context) {
        // Every context of one app returns the same files directory, so in practice all calls
        // share one instance.
        File dir = new File(context.getFilesDir(), "ACache");
        synchronized (instances) {
            // Keyed by absolute path, so two File objects naming the same directory share one
            // instance and one lock.
            ACache cache = instances.get(dir.getAbsolutePath());
            if (cache == null) {
                cache = new ACache(dir);
                instances.put(dir.getAbsolutePath(), cache);
            }
            return cache;
        }
    }

    public void put(String key, String value) {
        // The cast selects the Serializable overload; without it this method would call itself.
        put(key, (Serializable) value);
    }

    /**
     * 保存可序列化对象
     */
    public synchronized void put(String key, Serializable value) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(value);
            oos.close();
            // The directory is created lazily on the first write. Reads on a cache that was never
            // written simply find no file.
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            // FileOutputStream truncates the file, so a put replaces the key's earlier value.
            FileOutputStream fos = new FileOutputStream(file(key));
            fos.write(bos.toByteArray());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 读取文本值；以对象保存的值返回其文本形式
     */
    public String getAsString(String key) {
        Object value = getAsObject(key);
        // A stored String comes back unchanged. Any other object yields its toString text; for
        // example, an Integer 5 gives "5".
        return value == null ? null : String.valueOf(value);
    }

    /**
     * 与 getAsString 相同
     */
    public String getString(String key) {
        return getAsString(key);
    }

    public synchronized Object getAsObject(String key) {
        File file = file(key);
        // A missing key returns null without opening any stream.
        if (!file.exists()) {
            return null;
        }
        try {
            byte[] data = FileUtils.readFile(file);
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
            Object value = ois.readObject();
            ois.close();
            return value;
        } catch (IOException | ClassNotFoundException e) {
            // A file that no longer deserializes, such as one written by a class that has since
            // changed, gives null just like a missing key.
            e.printStackTrace();
            return null;
        }
    }

    public synchronized boolean remove(String key) {
        // True only when a file existed and was deleted; a missing key gives false.
        return file(key).delete();
    }

    private File file(String key) {
        return new File(cacheDir, fileName(key));
    }

    private static String fileName(String key) {
        try {
            // URL-encoding turns any key into a valid file name, so "a/b" becomes "a%2Fb" and
            // distinct keys stay distinct files.
            return URLEncoder.encode(key, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java requires UTF-8 support, so this branch does not run in practice.
            return String.valueOf(key.hashCode());
        }
    }
}
