/*
 * Serves the channels and videos tables through content uris. uriMatcher maps a uri to its table
 * and tells whether it names one row. For row uris, where and whereArgs prepend an _id condition,
 * and query, update and delete all share that narrowing. Inserts into channels first check for an
 * existing link. The insert, update and delete work sits in the InTransaction overrides of
 * SQLiteContentProvider.
 */
package com.mivorio.dev137436.app215343;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * The YouTube feed tables of YouTubeContract, in youtube.db. A channel is kept once per link:
 * inserting a link already held returns the existing row's uri.
 */
public class YouTubeProvider extends SQLiteContentProvider {
    private static final int CHANNELS = 1;
    private static final int CHANNEL_ID = 2;
    private static final int VIDEOS = 3;
    private static final int VIDEO_ID = 4;

    /**
     * # matches one numeric path segment, so channels/12 is CHANNEL_ID, while channels/abc matches
     * nothing and table() throws.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(YouTubeContract.AUTHORITY, YouTubeContract.Channels.TABLE, CHANNELS);
        uriMatcher.addURI(YouTubeContract.AUTHORITY, YouTubeContract.Channels.TABLE + "/#", CHANNEL_ID);
        uriMatcher.addURI(YouTubeContract.AUTHORITY, YouTubeContract.Videos.TABLE, VIDEOS);
        uriMatcher.addURI(YouTubeContract.AUTHORITY, YouTubeContract.Videos.TABLE + "/#", VIDEO_ID);
    }

    static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "youtube.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // link UNIQUE stops the database from holding two rows with the same link. The insert
            // path looks the link up first, so it returns the existing uri instead of attempting a
            // second row.
            db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, link TEXT UNIQUE, last_update TEXT)");
            db.execSQL("CREATE TABLE videos (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, title TEXT, video_id TEXT, "
                    + "description TEXT, pubdate TEXT, thumb TEXT, last_update TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    protected SQLiteOpenHelper getDatabaseHelper() {
        return new DatabaseHelper(getContext());
    }

    private static String table(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case CHANNELS:
            case CHANNEL_ID:
                return YouTubeContract.Channels.TABLE;
            case VIDEOS:
            case VIDEO_ID:
                return YouTubeContract.Videos.TABLE;
            default:
                // Every public entry point calls table() before any database work, so an unmatched
                // uri fails here first.
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    private static boolean isRow(Uri uri) {
        int match = uriMatcher.match(uri);
        return match == CHANNEL_ID || match == VIDEO_ID;
    }

    /** selection, narrowed to the uri's row when it names one; its id is the first argument. */
    private static String where(Uri uri, String selection) {
        if (!isRow(uri)) {
            return selection;
        }
        // The parentheses keep an OR in the caller's selection from escaping the id condition:
        // videos/7 with "a = ? OR b = ?" gives "_id = ? AND (a = ? OR b = ?)".
        return selection == null || selection.length() == 0 ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (!isRow(uri)) {
            return selectionArgs;
        }
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        // The id goes first to match the leading _id placeholder from where(), so videos/7 with
        // args [x] gives [7, x].
        args[0] = Long.toString(ContentUris.parseId(uri));
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        if (sortOrder == null && table.equals(YouTubeContract.Videos.TABLE)) {
            // Videos default to newest first. pubdate is stored as text, so the order comes from
            // comparing the feed's date strings.
            sortOrder = YouTubeContract.Videos.PUBDATE + " DESC";
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table);
        Cursor cursor = builder.query(getOpenHelper().getReadableDatabase(), projection, where(uri, selection), whereArgs(uri, selectionArgs),
                null, null, sortOrder);
        // Registers the cursor to be refreshed when changes to this uri are notified through the
        // content resolver.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    protected Uri insertInTransaction(SQLiteDatabase db, Uri uri, ContentValues values) {
        String table = table(uri);
        if (table.equals(YouTubeContract.Channels.TABLE)) {
            // The dedupe lookup runs before the insert; a link that is found returns its uri
            // without applying the new values.
            Cursor cursor = db.query(table, new String[]{YouTubeContract.Channels._ID}, YouTubeContract.Channels.LINK + " = ?",
                    new String[]{values.getAsString(YouTubeContract.Channels.LINK)}, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    return ContentUris.withAppendedId(YouTubeContract.Channels.CONTENT_URI, cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }
        long id = db.insert(table, null, values);
        if (id < 0) {
            // db.insert gives -1 when the row can't be stored, and callers see that as a null uri.
            return null;
        }
        // The id in an insert uri is ignored: inserting at channels/5 adds a row with a fresh id.
        return ContentUris.withAppendedId(table.equals(YouTubeContract.Channels.TABLE)
                ? YouTubeContract.Channels.CONTENT_URI : YouTubeContract.Videos.CONTENT_URI, id);
    }

    @Override
    protected int updateInTransaction(SQLiteDatabase db, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, where(uri, selection), whereArgs(uri, selectionArgs));
    }

    @Override
    protected int deleteInTransaction(SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // For example, videos/3 gives
        // vnd.android.cursor.item/com.mivorio.dev137436.app215343.youtube.videos.
        return (isRow(uri) ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/") + YouTubeContract.AUTHORITY + "." + table(uri);
    }
}
