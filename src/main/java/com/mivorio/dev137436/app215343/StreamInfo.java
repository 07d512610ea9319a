/*
 * A plain holder that track-info tasks fill. Its fields start at zero with an empty title, and
 * empty() returns one shared instance of these defaults.
 */
package com.mivorio.dev137436.app215343;

/**
 * What a station's server reports about its stream: the figures of a SHOUTcast v1 stats page
 * (/7.html) and the song now playing. A non-zero status means the stream is online.
 */
public class StreamInfo {

    /**
     * This instance is shared and mutable, so writing to its fields would change every caller's
     * empty result.
     */
    private static final StreamInfo EMPTY = new StreamInfo();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    /**
     * The one shared instance that stands for "no information"; callers compare against it by
     * identity.
     */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /**
     * Never null: "" when the server named no song.
     */
    public String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }
}
