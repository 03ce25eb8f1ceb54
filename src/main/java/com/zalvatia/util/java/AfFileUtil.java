package com.zalvatia.util.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * File helpers: copy, recursive delete, readable sizes.
 */
public final class AfFileUtil {

    private AfFileUtil() {
    }

    /**
     * Copies src to dst byte for byte, overwriting dst and creating its parent folders.
     */
    public static void copyFile(String src, String dst) throws IOException {
        File target = new File(dst);
        File parent = target.getParentFile();
        // mkdirs also fails when another thread creates the folder first. The second exists()
        // check accepts that case.
        if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.exists()) {
            throw new IOException("cannot create " + parent);
        }
        InputStream in = new FileInputStream(src);
        try {
            // Opened inside the outer try so the input stream is closed even when the target
            // cannot be opened.
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Deletes a file, or a folder with everything in it. True when nothing is left.
     */
    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // A folder can only be removed once it is empty, so children go first. Their
                    // results are ignored; the final delete reports whether anything is left.
                    deleteFile(child);
                }
            }
        }
        return file.delete();
    }

    /**
     * A readable size: "512B", "1.5KB", "2.3MB", "1.20GB".
     */
    public static String getFileSize(long bytes) {
        // Negative sizes land here too. Example: 1023 gives "1023B", and 1536 gives "1.5KB" (1536
        // / 1024 = 1.5).
        if (bytes < 1024) {
            return bytes + "B";
        } else if (bytes < 1024L * 1024) {
            return String.format(Locale.ENGLISH, "%.1fKB", bytes / 1024.0);
        } else if (bytes < 1024L * 1024 * 1024) {
            return String.format(Locale.ENGLISH, "%.1fMB", bytes / (1024.0 * 1024));
        }
        return String.format(Locale.ENGLISH, "%.2fGB", bytes / (1024.0 * 1024 * 1024));
    }
}
