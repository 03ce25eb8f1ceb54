/*
 * Computes MD5 digests of a string or of a file's bytes and renders them as 32 lowercase hex
 * digits. Both entry points get their MessageDigest from digest() and turn the result into text
 * with hex().
 */
package com.zalvatia.util.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as 32 lowercase hex digits.
 */
public final class AfMD5 {

    private AfMD5() {
    }

    /**
     * Digest of the text's UTF-8 bytes.
     */
    public static String getMD5(String text) {
        try {
            // UnsupportedEncodingException is an IOException, so this catch covers it; the Java
            // platform always supports UTF-8, so it is not expected to fire.
            return hex(digest().digest(text.getBytes("UTF-8")));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Digest of the file's content; an unreadable file throws IllegalStateException.
     */
    public static String getMD5(File file) {
        MessageDigest md = digest();
        try {
            InputStream in = new FileInputStream(file);
            try {
                // The file is read in 64 KB chunks, so memory use stays the same however large the
                // file is.
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    md.update(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
        return hex(md.digest());
    }

    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xf drops the sign bits that >> copies into a negative byte; for
            // example, byte -1 gives "ff" and never a minus sign.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
