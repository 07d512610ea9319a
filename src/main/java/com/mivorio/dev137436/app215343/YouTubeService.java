/*
 * Runs one feed refresh per intent on the IntentService worker thread. fetch downloads the Atom
 * document and parse turns its entries into ContentValues rows. store compares those rows with the
 * channel's stored video ids and writes inserts, updates and an optional delete through the
 * provider in one applyBatch. Broadcasts bracket every run, so listeners can follow a refresh
 * whatever its outcome.
 */
package com.mivorio.dev137436.app215343;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Fetches a YouTube video feed (Atom) and stores its entries as the videos of a channel row.
 * Extras: URL, CHANNEL_ID, REMOVE_ITEMS_NOT_IN_FEED (drop the channel's videos the feed no longer
 * holds). It broadcasts intent.action.FEED_STARTING before the fetch and FEED_PROCESSED after it,
 * also when it fails, each with URL and STARTING.
 */
public class YouTubeService extends IntentService {
    public static final String ACTION_FEED_STARTING = "com.mivorio.dev137436.app215343.intent.action.FEED_STARTING";
    public static final String ACTION_FEED_PROCESSED = "com.mivorio.dev137436.app215343.intent.action.FEED_PROCESSED";
    private static final String TAG = "YouTubeService";
    private static final String ATOM = "http://www.w3.org/2005/Atom";
    private static final String YT = "http://www.youtube.com/xml/schemas/2015";
    private static final String MEDIA = "http://search.yahoo.com/mrss/";

    public YouTubeService() {
        super("YouTubeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        // Without the extra, the rows are stored under channel id -1.
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        boolean removeItemsNotInFeed = intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
        sendFeedBroadcast(ACTION_FEED_STARTING, url, true);
        try {
            store(channelId, fetch(url), removeItemsNotInFeed);
        } catch (IOException | XmlPullParserException | RemoteException | OperationApplicationException e) {
            Log.w(TAG, "Feed not processed: " + url, e);
        } finally {
            // This sits in finally so that PROCESSED follows STARTING even when a runtime
            // exception escapes the try.
            sendFeedBroadcast(ACTION_FEED_PROCESSED, url, false);
        }
    }

    private void sendFeedBroadcast(String action, String url, boolean starting) {
        Intent intent = new Intent(action);
        // Restricts delivery to receivers in this app's package.
        intent.setPackage(getPackageName());
        intent.putExtra("URL", url);
        intent.putExtra("STARTING", starting);
        sendBroadcast(intent);
    }

    /** The feed's entries as Videos values (video_id, title, pubdate, description, thumb). */
    private List<ContentValues> fetch(String url) throws IOException, XmlPullParserException {
        HttpURLConnection connection = HttpDownloader.open(url, null, null, 15000, 15000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            try {
                return parse(in);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static List<ContentValues> parse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // Namespace processing makes getNamespace return the namespace uri, which every match
        // below compares with ATOM, YT or MEDIA.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        // A null encoding lets the parser detect the encoding from the document.
        parser.setInput(in, null);
        List<ContentValues> entries = new ArrayList<>();
        ContentValues entry = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String ns = parser.getNamespace();
            String name = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                // Elements are read only between an entry's start and end tags, so the entry ==
                // null branch skips the feed's own title and other top-level elements.
                if (ATOM.equals(ns) && "entry".equals(name)) {
                    entry = new ContentValues();
                } else if (entry == null) {
                    // continue still advances through parser.next() in the loop header.
                    continue;
                } else if (YT.equals(ns) && "videoId".equals(name)) {
                    // nextText reads the element's text and leaves the parser on its end tag, so
                    // the loop's next() moves past it. A repeated element overwrites the earlier
                    // value.
                    entry.put(YouTubeContract.Videos.VIDEO_ID, parser.nextText());
                } else if (ATOM.equals(ns) && "title".equals(name)) {
                    entry.put(YouTubeContract.Videos.TITLE, parser.nextText());
                } else if (ATOM.equals(ns) && "published".equals(name)) {
                    entry.put(YouTubeContract.Videos.PUBDATE, parser.nextText());
                } else if (MEDIA.equals(ns) && "description".equals(name)) {
                    entry.put(YouTubeContract.Videos.DESCRIPTION, parser.nextText());
                } else if (MEDIA.equals(ns) && "thumbnail".equals(name)) {
                    // The thumbnail comes from the url attribute, not from text; if an entry holds
                    // several, the last one wins.
                    entry.put(YouTubeContract.Videos.THUMB, parser.getAttributeValue(null, "url"));
                }
            } else if (event == XmlPullParser.END_TAG && entry != null && ATOM.equals(ns) && "entry".equals(name)) {
                // Entries without a videoId are dropped, and store relies on this for a non-null
                // id.
                if (entry.getAsString(YouTubeContract.Videos.VIDEO_ID) != null) {
                    entries.add(entry);
                }
                entry = null;
            }
        }
        return entries;
    }

    /**
     * Updates the channel's videos the feed holds, inserts the new ones and, when asked, deletes
     * the others, in one batch.
     */
    private void store(long channelId, List<ContentValues> videos, boolean removeItemsNotInFeed)
            throws RemoteException, OperationApplicationException {
        ContentResolver cr = getContentResolver();
        // The channel id as a string for selection arguments; the rows themselves get the long
        // value.
        String channel = Long.toString(channelId);
        Set<String> stored = new HashSet<>();
        Cursor cursor = cr.query(YouTubeContract.Videos.CONTENT_URI, new String[]{YouTubeContract.Videos.VIDEO_ID},
                YouTubeContract.Videos.CHANNEL_ID + " = ?", new String[]{channel}, null);
        // The resolver may return a null cursor, and then every feed entry is treated as new.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                stored.add(cursor.getString(0));
            }
            cursor.close();
        }

        // One timestamp shared by every row written in this run.
        String now = DateUtils.now();
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        List<String> deleteArgs = new ArrayList<>();
        deleteArgs.add(channel);
        StringBuilder notInFeed = new StringBuilder();
        for (ContentValues values : videos) {
            String videoId = values.getAsString(YouTubeContract.Videos.VIDEO_ID);
            values.put(YouTubeContract.Videos.CHANNEL_ID, channelId);
            values.put(YouTubeContract.Videos.LAST_UPDATE, now);
            // Set.add returns false for an id already stored or already seen earlier in this feed.
            // So a duplicate entry becomes an update of the row the batch inserted just before it.
            if (stored.add(videoId)) {
                operations.add(ContentProviderOperation.newInsert(YouTubeContract.Videos.CONTENT_URI).withValues(values).build());
            } else {
                operations.add(ContentProviderOperation.newUpdate(YouTubeContract.Videos.CONTENT_URI).withValues(values)
                        .withSelection(YouTubeContract.Videos.CHANNEL_ID + " = ? AND " + YouTubeContract.Videos.VIDEO_ID + " = ?",
                                new String[]{channel, videoId}).build());
            }
            // One placeholder per entry, in the same order as deleteArgs after its leading channel
            // id.
            notInFeed.append(notInFeed.length() == 0 ? "?" : ", ?");
            deleteArgs.add(videoId);
        }
        if (removeItemsNotInFeed) {
            String selection = YouTubeContract.Videos.CHANNEL_ID + " = ?";
            if (notInFeed.length() > 0) {
                // Feed ids a and b give "channel_id = ? AND video_id NOT IN (?, ?)" with args
                // [channel, a, b]. An empty feed keeps only the channel condition and deletes all
                // of the channel's videos.
                selection += " AND " + YouTubeContract.Videos.VIDEO_ID + " NOT IN (" + notInFeed + ")";
            }
            operations.add(ContentProviderOperation.newDelete(YouTubeContract.Videos.CONTENT_URI)
                    .withSelection(selection, deleteArgs.toArray(new String[0])).build());
        }
        // Operations run in list order: inserts and updates first, the delete last.
        cr.applyBatch(YouTubeContract.AUTHORITY, operations);
    }
}
