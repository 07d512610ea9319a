/*
 * Fetches a SHOUTcast stats page for a stream and turns it into a StreamInfo for the TrackInfoTask
 * callback. doInBackground derives the stats url from the stream uri, fetch reads roughly one page
 * of bytes, and parse splits the body into listener counts, bitrate and title. The stream uri is
 * kept in a field because onPostExecute needs it to report a failure. A missing uri, a network
 * error or an unreadable page all give a null result, which goes to badRadioHtml instead of the
 * base class's empty info.
 */
package com.mivorio.dev137436.app215343;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a station's SHOUTcast v1 stats page, the server's /7.html, whose body is
 * {@code current,status,peak,max,unique,bitrate,song title}. A page that can't be fetched or read
 * that way is reported through badRadioHtml with the stream uri.
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    /**
     * Non-greedy and DOTALL, so it takes the first body element even when its text spans lines.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final int TIMEOUT_MILLISECS = 10000;
    /**
     * A read stops once 16384 bytes are held, so with 1024-byte reads a page can end up to 17407
     * bytes long.
     */
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    private String streamUri;

    public StreamInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        // With no argument the task reports badRadioHtml(null).
        streamUri = uris.length > 0 ? uris[0] : null;
        if (streamUri == null) {
            return null;
        }
        try {
            // A NumberFormatException is handled inside parse; any other runtime failure lands
            // here and also ends as null.
            return parse(fetch(getStatsUrl(streamUri)));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (callback == null) {
            return;
        }
        if (info != null) {
            callback.onTrackInfoAvailable(info);
        } else {
            callback.badRadioHtml(streamUri);
        }
    }

    /**
     * The stats page lives at the root of the stream's server: http://host:port/7.html.
     */
    static String getStatsUrl(String streamUri) {
        Uri uri = Uri.parse(streamUri);
        return uri.buildUpon().encodedPath("/7.html").encodedQuery(null).fragment(null).build().toString();
    }

    private static String fetch(String url) throws IOException {
        // SHOUTcast serves the stats page, not the stream, only to a browser's user agent
        HttpURLConnection connection = HttpDownloader.open(url, null, "Mozilla/5.0", TIMEOUT_MILLISECS, TIMEOUT_MILLISECS);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                // A stream mistaken for the page never ends: read no more than a page can hold
                while (out.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                // ISO-8859-1 maps every byte to one char, so decoding never fails on non-text
                // bytes.
                return out.toString("ISO-8859-1");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The seven comma-separated fields of a 7.html body; the song title, last, may hold commas.
     * Null for a page that isn't one.
     */
    static StreamInfo parse(String html) {
        Matcher matcher = BODY.matcher(html);
        if (!matcher.find()) {
            return null;
        }
        // The limit 7 keeps commas inside the title: "3,1,9,100,5,128,A, B" gives a seventh field
        // "A, B". Six fields give an empty title, and fewer give null.
        String[] fields = matcher.group(1).trim().split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        StreamInfo info = new StreamInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields.length > 6 ? fields[6].trim() : "";
        return info;
    }
}
