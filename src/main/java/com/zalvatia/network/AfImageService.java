/*
 * Loads a bitmap for an ImageView on background threads and shows it from the main thread.
 * bindImage answers at once from AfImageCaches or the default resource. Otherwise it records in
 * PENDING the URL the view now waits for and queues a worker. The worker runs load, which
 * downloads an http(s) URL into its cache file, then decode, and stores the bitmap in the cache.
 * The worker then posts to the main thread, which sets the bitmap only if PENDING still holds that
 * URL for the view.
 */
package com.zalvatia.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.zalvatia.caches.AfImageCaches;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images (http URL or local path) into ImageViews off the main thread. Bitmaps are kept in
 * AfImageCaches by URL; a downloaded file is stored at AfImageCaches.mapPath(url).
 */
public class AfImageService {

    private static final int MAX_SIDE = 1280;
    /**
     * Three pool threads limit how many loads run at once, and daemon threads do not hold the
     * process open.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "AfImageService");
            thread.setDaemon(true);
            return thread;
        }
    });
    /** The URL each view waits for (main thread only), so a late result skips a reused view. */
    private static final Map<ImageView, String> PENDING = new WeakHashMap<>();

    public static void bindImage(String url, ImageView view) {
        bindImage(url, view, 0);
    }

    /** Shows defaultId (when not 0) at once, then the image when loaded. */
    public static void bindImage(final String url, final ImageView view, int defaultId) {
        if (view == null) {
            return;
        }
        // An empty URL drops the view's pending entry, so a load still running for an earlier URL
        // will not overwrite this view.
        if (url == null || url.length() == 0) {
            PENDING.remove(view);
            if (defaultId != 0) {
                view.setImageResource(defaultId);
            }
            return;
        }
        Bitmap cached = AfImageCaches.getInstance().get(url);
        // A cache hit is shown at once, and clearing PENDING also stops an older in-flight load
        // from replacing it.
        if (cached != null) {
            PENDING.remove(view);
            view.setImageBitmap(cached);
            return;
        }
        if (defaultId != 0) {
            view.setImageResource(defaultId);
        }
        // This replaces any earlier URL for this view, so that earlier load's result is skipped
        // when it arrives.
        PENDING.put(view, url);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    bitmap = load(url);
                    if (bitmap != null) {
                        AfImageCaches.getInstance().put(url, bitmap);
                    }
                } catch (Throwable e) {
                    Log.w(AfImageService.class.getName(), "image load failed: " + url, e);
                }
                final Bitmap result = bitmap;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Example: the view is bound to A, then to B before A finishes, so PENDING
                        // holds B; A's result is dropped and B's is shown. A null result still
                        // clears the entry.
                        if (url.equals(PENDING.get(view))) {
                            PENDING.remove(view);
                            if (result != null) {
                                view.setImageBitmap(result);
                            }
                        }
                    }
                });
            }
        });
    }

    /** Decodes a local file, or the cached download of a URL (downloading it when missing). */
    private static Bitmap load(String url) throws IOException {
        File file;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            file = new File(AfImageCaches.getInstance().mapPath(url));
            // A cached download is reused; a missing or zero-length file is fetched again.
            if (!file.isFile() || file.length() == 0) {
                download(url, file);
            }
        } else {
            file = new File(url.startsWith("file://") ? url.substring("file://".length()) : url);
        }
        return file.isFile() ? decode(file) : null;
    }

    private static void download(String url, File file) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setInstanceFollowRedirects(true);
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // A per-thread temporary name keeps two workers fetching the same URL apart, and the
            // cache file appears only through the rename after the copy completes.
            File temp = new File(file.getPath() + ".tmp" + Thread.currentThread().getId());
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
                in.close();
            }
            // If the rename fails, for example where the target exists, the target is deleted and
            // the rename retried; a second failure deletes the temp file and throws.
            if (!temp.renameTo(file)) {
                file.delete();
                if (!temp.renameTo(file)) {
                    temp.delete();
                    throw new IOException("cannot store " + file);
                }
            }
        } finally {
            conn.disconnect();
        }
    }

    /** Decodes the file, scaled down by powers of two to at most MAX_SIDE pixels a side. */
    private static Bitmap decode(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        int sample = 1;
        // Example: a 4000x3000 image gives sample 2 (2000 is still too wide), then 4 (1000x750),
        // so the bitmap is decoded at about 1000x750.
        while (options.outWidth / sample > MAX_SIDE || options.outHeight / sample > MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }
}
