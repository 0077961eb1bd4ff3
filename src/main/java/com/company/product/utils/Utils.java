/*
 * Static helpers for hashing text, describing exceptions, reading a stream to its end and sleeping
 * without a checked exception. Each method is independent and keeps no state.
 */
package com.company.product.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

    /**
     * Lower-case hex MD5 of the UTF-8 bytes.
     */
    public static String md5(String text) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // Formatter's %x on a Byte adds 256 to a negative value, so -1 becomes "ff" and 10
            // becomes "0a"; this gives two digits for each of the 16 digest bytes, 32 in all.
            result.append(String.format("%02x", b));
        }
        return result.toString();
    }

    /**
     * One line: the exception type and its message.
     */
    public static String getDescription(Throwable t) {
        return t.getClass().getSimpleName() + ": " + t.getMessage();
    }

    public static String getFullDescription(Throwable t) {
        StringWriter writer = new StringWriter();
        // printStackTrace writes the whole chain, including each "Caused by" section, into the
        // writer.
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static Throwable getRootCause(Throwable t) {
        // Follows getCause until it is null: for a chain A caused by B caused by C this returns C,
        // and a throwable with no cause returns itself.
        while (t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }

    public static byte[] readFile(InputStream stream) throws IOException {
        // try-with-resources closes the stream the caller passed in, so the caller must not use it
        // afterwards.
        try (InputStream is = stream) {
            return is.readAllBytes();
        }
    }

    /**
     * Sleeps; an interrupt ends the sleep early and the thread keeps its interrupted flag.
     */
    public static void sleepPeacefully(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
