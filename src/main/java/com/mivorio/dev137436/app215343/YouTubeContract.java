/*
 * Names the content authority, table uris and column names shared by YouTubeProvider and
 * YouTubeService. The column constants must match the columns created in YouTubeProvider's schema.
 */
package com.mivorio.dev137436.app215343;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The YouTube feed tables of YouTubeProvider: the feeds read (channels) and their videos.
 */
public final class YouTubeContract {
    public static final String AUTHORITY = "com.mivorio.dev137436.app215343.youtube";
    /**
     * Table uris append the table name to this, so Channels.CONTENT_URI ends in /channels, and the
     * provider matches that path segment.
     */
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    private YouTubeContract() {
    }

    /** One row per feed; last_update is when it was last fetched, empty while a fetch runs. */
    public static final class Channels implements BaseColumns {
        public static final String TABLE = "channels";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE);
        public static final String TITLE = "title";
        /**
         * Declared UNIQUE in the provider's schema, which backs its one-row-per-link lookup.
         */
        public static final String LINK = "link";
        public static final String LAST_UPDATE = "last_update";

        private Channels() {
        }
    }

    /** The videos of a feed; pubdate is the feed's published date, last_update when it was stored. */
    public static final class Videos implements BaseColumns {
        public static final String TABLE = "videos";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE);
        /**
         * Holds the _id of the owning Channels row; YouTubeService.store sets it on every stored
         * entry.
         */
        public static final String CHANNEL_ID = "channel_id";
        public static final String TITLE = "title";
        public static final String VIDEO_ID = "video_id";
        public static final String DESCRIPTION = "description";
        public static final String PUBDATE = "pubdate";
        public static final String THUMB = "thumb";
        public static final String LAST_UPDATE = "last_update";

        private Videos() {
        }
    }
}
