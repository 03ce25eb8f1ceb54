package com.zalvatia.caches;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.zalvatia.application.AfApplication;
import com.zalvatia.util.java.AfMD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Image cache keyed by URL or local path: bitmaps in memory, files in the cache folder.
 * A remote image's file is mapPath(url) (the image loader writes downloads there); a bitmap put
 * under a local path is kept in the folder under the path's digest, never over the path itself.
 */
public class AfImageCaches {

    private static AfImageCaches sInstance;

    private final LruCache<String, Bitmap> mMemory;
    private File mCacheDir;

    private AfImageCaches() {
        // The budget in KB is an eighth of the heap; e.g. a 256 MB heap gives 32768 KB.
        int kb = (int) Math.min(Runtime.getRuntime().maxMemory() / 1024 / 8, Integer.MAX_VALUE);
        // At least 1024 KB, so a small heap still caches something.
        mMemory = new LruCache<String, Bitmap>(Math.max(kb, 1024)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Measured in KB to match the budget; at least 1, so a tiny bitmap still counts
                // toward the limit.
                return Math.max(1, value.getByteCount() / 1024);
            }
        };
    }

    public static synchronized AfImageCaches getInstance() {
        if (sInstance == null) {
            sInstance = new AfImageCaches();
        }
        return sInstance;
    }

    /** The cache folder (on external storage when available, so other apps can write into it). */
    public synchronized String getCachePath() {
        if (mCacheDir == null) {
            Context context = AfApplication.getApp();
            File base = context.getExternalCacheDir();
            if (base == null) {
                base = context.getCacheDir();
            }
            mCacheDir = new File(base, "images");
        }
        // Checked on every call so that a folder deleted from outside is created again.
        if (!mCacheDir.exists()) {
            mCacheDir.mkdirs();
        }
        return mCacheDir.getPath();
    }

    private static boolean isLocal(String key) {
        return key.startsWith("/") || key.startsWith("file://");
    }

    private static String localPath(String key) {
        return key.startsWith("file://") ? key.substring("file://".length()) : key;
    }

    private File diskFile(String key) {
        // The file is named by the key's digest, so a local path's own file is never written over.
        return new File(getCachePath(), AfMD5.getMD5(key));
    }

    /** The local file of an image: a local path as it is, a URL's file in the cache folder. */
    public String mapPath(String url) {
        if (url == null) {
            return null;
        }
        return isLocal(url) ? localPath(url) : diskFile(url).getPath();
    }

    /** The cached bitmap, from memory or from the cache folder; null on a miss. */
    public Bitmap get(String key) {
        if (key == null) {
            return null;
        }
        Bitmap bitmap = mMemory.get(key);
        if (bitmap == null) {
            File file = diskFile(key);
            // isFile() rather than exists(), so a directory with that name is never decoded.
            if (file.isFile()) {
                bitmap = BitmapFactory.decodeFile(file.getPath());
                if (bitmap != null) {
                    mMemory.put(key, bitmap);
                }
            }
        }
        return bitmap;
    }

    /** Keeps the bitmap in memory, and in the cache folder unless a file is already there. */
    public void put(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            return;
        }
        mMemory.put(key, bitmap);
        File file = diskFile(key);
        // An existing file, such as the loader's download, is kept as it is and not re-encoded.
        if (!file.exists()) {
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    // PNG keeps transparency; opaque bitmaps are stored as the smaller JPEG at
                    // quality 90.
                    if (bitmap.hasAlpha()) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } else {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    }
                } finally {
                    out.close();
                }
            } catch (Exception e) {
                // A half-written file is deleted so that get() never decodes it later.
                file.delete();
            }
        }
    }

    /** Drops the entry from memory and the cache folder (a local image itself is kept). */
    public void remove(String key) {
        if (key != null) {
            mMemory.remove(key);
            diskFile(key).delete();
        }
    }

    /** Bytes in the cache folder. */
    public int getCachesSize() {
        // Capped at Integer.MAX_VALUE (about 2 GB) because the result is an int.
        return (int) Math.min(sizeOf(new File(getCachePath())), Integer.MAX_VALUE);
    }

    /** Empties memory and the cache folder. */
    public void clear() {
        mMemory.evictAll();
        // false keeps the folder itself and removes only its contents.
        delete(new File(getCachePath()), false);
    }

    private static long sizeOf(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        // listFiles() returns null for a missing or unreadable folder, which then counts as 0
        // bytes.
        if (files != null) {
            for (File child : files) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    private static void delete(File file, boolean self) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                delete(child, true);
            }
        }
        if (self) {
            file.delete();
        }
    }
}
