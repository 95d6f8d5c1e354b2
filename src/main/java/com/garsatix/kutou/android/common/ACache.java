/*
 * Stores strings and serializable objects as byte files in one cache directory, one file per key.
 * Callers get the shared instance through get. put writes, and the getAs methods read and decode.
 * Any failure becomes a logged warning or a null result instead of an exception. File access is
 * synchronized on the instance.
 */
package com.garsatix.kutou.android.common;

import android.content.Context;
import android.util.Log;

import com.google.common.io.Files;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * 简单的文件缓存: 每个 key 一个文件, 放在 cacheDir/ACache 下, 应用重启后仍在
 */
public class ACache {

    private static ACache instance;
    private final File dir;

    private ACache(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    /**
     * A new instance is made when none exists or when the context's cache directory differs from
     * the current one.
     */
    public static synchronized ACache get(Context context) {
        File dir = new File(context.getCacheDir(), "ACache");
        if (instance == null || !instance.dir.equals(dir))
            instance = new ACache(dir);
        return instance;
    }

    private File file(String key) {
        // The file name is the key's hashCode in decimal; for example, key "a" maps to file 97.
        return new File(dir, String.valueOf(key.hashCode()));
    }

    private synchronized void write(String key, byte[] bytes) {
        try {
            // Made again before each write, in case the directory was deleted after construction.
            dir.mkdirs();
            Files.write(bytes, file(key));
        } catch (IOException e) {
            Log.w("ACache", "put " + key, e);
        }
    }

    private synchronized byte[] read(String key) {
        File f = file(key);
        // A missing key gives null, the same result as a read failure.
        if (!f.exists())
            return null;
        try {
            return Files.toByteArray(f);
        } catch (IOException e) {
            Log.w("ACache", "get " + key, e);
            return null;
        }
    }

    public void put(String key, String value) {
        write(key, value.getBytes(StandardCharsets.UTF_8));
    }

    public void put(String key, Serializable value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            // Closing flushes the object stream's buffer; a byte array taken before that could be
            // incomplete.
            out.close();
            write(key, bytes.toByteArray());
        } catch (IOException e) {
            Log.w("ACache", "put " + key, e);
        }
    }

    public String getAsString(String key) {
        byte[] bytes = read(key);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    public Object getAsObject(String key) {
        byte[] bytes = read(key);
        if (bytes == null)
            return null;
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public synchronized void remove(String key) {
        file(key).delete();
    }
}
