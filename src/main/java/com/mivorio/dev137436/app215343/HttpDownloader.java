/*
 * Downloads over HTTP in three steps a caller runs in order: open connects with timeouts and
 * optional headers, isUnacceptableContentType checks the served media type against a list, and
 * download streams the body to a file while reporting each block to a ProgressCallback. download's
 * finally block closes the streams, disconnects, and deletes the file unless the whole body was
 * written.
 */
package com.mivorio.dev137436.app215343;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Plain HTTP downloads: open a connection, look at what it serves, copy its body to a file.
 */
public final class HttpDownloader {

    /**
     * Told of every block written. addBytes gets the block's size; onProgress then gets it too and
     * returns true to stop the download.
     */
    public interface ProgressCallback {
        void addBytes(long n);

        boolean onProgress(long progressBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Connects to url, sending accept and userAgent when given. Throws IOException when the url is
     * not HTTP(S) or the server can't be reached.
     */
    public static HttpURLConnection open(String url, String accept, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        // Schemes other than http and https yield a URLConnection that is not an
        // HttpURLConnection, so they are refused here.
        if (!(connection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + url);
        }
        HttpURLConnection http = (HttpURLConnection) connection;
        http.setConnectTimeout(connectTimeout);
        http.setReadTimeout(readTimeout);
        if (accept != null) {
            http.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            http.setRequestProperty("User-Agent", userAgent);
        }
        // connect() runs here, so connection failures surface as an IOException from open instead
        // of on the first read.
        http.connect();
        return http;
    }

    /**
     * True when the response's media type, without parameters such as charset, is one of types
     * (compared ignoring case). A response without a content type is acceptable.
     */
    public static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        // Keeps only the part before any ';', so for example "text/html; charset=UTF-8" becomes
        // "text/html" and matches a list entry of "TEXT/HTML ".
        String mediaType = contentType.split(";")[0].trim();
        for (String type : types) {
            if (mediaType.equalsIgnoreCase(type.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the response body to file. When the callback asks to stop, or the copy fails, the
     * partial file is deleted, so no file is mistaken for a complete download.
     */
    public static void download(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
        boolean complete = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            boolean stop = false;
            // The stop flag is checked before the next read, so the block that triggered it has
            // already been written; read returning -1 marks the end of the body.
            while (!stop && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                callback.addBytes(n);
                stop = callback.onProgress(n);
            }
            // Reached only when the loop ended without an exception; a stop request leaves
            // complete false, so the file is deleted below.
            complete = !stop;
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
