/*
 * Holds one cached URI's mutable state in public fields that the cache store reads and sets,
 * starting as not downloaded, with status NONE, an empty path and progress 0.
 */
package com.mivorio.dev137436.app215343;

/**
 * The cache's record of one source URI: where its file goes, whether the file is complete, what is
 * happening to it now, and the playback position stored for it.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    public boolean downloaded;
    public CacheStatus status = CacheStatus.NONE;
    public String path = "";
    public int progress;

    /**
     * A fresh item for a URI the cache does not hold; callers may read it but it is in no map.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
