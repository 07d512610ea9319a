/*
 * An immutable value for one playable entry: public final fields, a Builder for the uri, title,
 * description and type subset, and a shared EMPTY instance. The uri decides how the item plays: no
 * scheme means a bundled asset, and http or https means a remote file that can be shared and
 * downloaded. Two notions of identity coexist: equals compares every field, while isSameItem
 * compares only normalized uris, ignoring case.
 */
package com.mivorio.dev137436.app215343;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track or station of a playlist. Parcelable, so it travels in intents and saved state.
 */
public class AudioItem implements Parcelable {

    /**
     * Each kind carries one flag, read through isLiveStream: true for LIVE_STREAM and PLAYLIST,
     * false for AUDIO_FILE.
     */
    public enum MediaType {
        /** A station's endless stream. */
        LIVE_STREAM(true),
        /** A plain audio file, bundled or remote. */
        AUDIO_FILE(false),
        /** A station playlist (.pls) that names the station's streams. */
        PLAYLIST(true);

        private final boolean liveStream;

        MediaType(boolean liveStream) {
            this.liveStream = liveStream;
        }

        public boolean isLiveStream() {
            return liveStream;
        }
    }

    /**
     * Its fields are mutable and filled one by one; build leaves album, artist and year null and
     * defaults the type to AUDIO_FILE.
     */
    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public MediaType mediaType = MediaType.AUDIO_FILE;

        public AudioItem build() {
            return new AudioItem(uri, title, description, null, null, null, mediaType);
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", null, null, null, MediaType.AUDIO_FILE);

    public final String uri;
    public final String title;
    public final String description;
    public final String album;
    public final String artist;
    public final String year;
    public final MediaType mediaType;

    public AudioItem(String uri, String title, String description, String album, String artist, String year,
            MediaType mediaType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.album = album;
        this.artist = artist;
        this.year = year;
        this.mediaType = mediaType;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** A bundled file: its uri has no scheme and names a file in the playlist's asset folder. */
    public boolean isAsset() {
        // "song.mp3" has no scheme and counts as an asset. Any uri with a scheme, even file or
        // content, does not, and it is downloadable only when that scheme is http or https.
        return uri != null && Uri.parse(uri).getScheme() == null;
    }

    /** A file that lives elsewhere and can be fetched into the cache. */
    public boolean isDownloadable() {
        return hasShareableUri();
    }

    public boolean hasShareableUri() {
        String scheme = uri == null ? null : Uri.parse(uri).getScheme();
        // The scheme match ignores case, so HTTPS is accepted; a null uri gives a null scheme and
        // returns false.
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Two nulls count as the same item, and a null against a non-null counts as different.
     */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        // Titles and the other fields are ignored, so the same uri from two playlists is the same
        // item. A uri with surrounding spaces and a trailing slash matches its bare form in any
        // letter case.
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /** The uri trimmed and without a trailing slash, "" for null. */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String normalized = uri.trim();
        // Trims first, then strips every trailing slash, so " a/b// " becomes "a/b".
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(year, other.year)
                && mediaType == other.mediaType;
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares.
        return java.util.Arrays.hashCode(new Object[] {uri, title, description, album, artist, year, mediaType});
    }

    @Override
    public String toString() {
        return title + " (" + uri + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes seven strings, with the enum written by name; createFromParcel reads them in this
        // order, so both lists must change together.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(mediaType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), MediaType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
