/*
 * Reads whole streams into strings or copies them to an output, and turns "data:" URIs into
 * in-memory streams. readString gathers bytes through copy and then decodes them with the charset.
 * decode splits the URI at its first comma and picks base64 or URL decoding from the header.
 */
package utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Reads streams as text, copies streams, and opens "data:" URIs.
 */
public final class DataUriDecoder {

    private DataUriDecoder() {
    }

    public static String readString(InputStream stream) throws IOException {
        return readString(stream, "UTF-8");
    }

    public static String readString(InputStream stream, String charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(stream, out);
        // An unknown charset name makes this throw UnsupportedEncodingException, which is an
        // IOException.
        return out.toString(charset);
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        // The input is always closed, even when reading fails; the output is only flushed and
        // stays open for the caller.
        try (InputStream input = in) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.flush();
        }
    }

    /**
     * Opens "data:[mediatype][;base64],payload": a base64 payload is decoded, any other is
     * URL-decoded as UTF-8 text.
     */
    public static InputStream decode(String dataUri) {
        // For "data:text/plain,a%20b" the comma is at index 15, the header is "text/plain" and the
        // payload "a%20b" decodes to "a b".
        int comma = dataUri.indexOf(',');
        if (!dataUri.startsWith("data:") || comma < 0)
            throw new IllegalArgumentException("Not a data URI: " + dataUri);
        // 5 skips "data:". Because the prefix holds no comma, comma is at least 5 here.
        String header = dataUri.substring(5, comma);
        String payload = dataUri.substring(comma + 1);
        byte[] bytes = header.endsWith(";base64")
                ? Base64.decode(payload, Base64.DEFAULT)
                : URLDecoder.decode(payload, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8);
        return new ByteArrayInputStream(bytes);
    }
}
