/*
 * Declares the cache's per-URI storage: setters create or update an entry, getters read it and
 * return defaults for unknown URIs, and the path methods decide where each URI's file lives on
 * disk. A CacheListener given to setListener receives a URI together with its new status.
 */
package com.mivorio.dev137436.app215343;

import com.mivorio.dev137436.app215343.CacheItem.CacheStatus;

/**
 * Cache entries keyed by source URI. Setters add the entry when the URI is not held yet; lookups of
 * an unknown URI return empty defaults.
 */
public interface CacheStore {

    interface CacheListener {
        void onStatusChanged(String from_uri, CacheStatus status);
    }

    CacheItem getItem(String from_uri);

    void setListener(CacheListener listener);

    void setProgress(String from_uri, int progress);

    void setStatusWithProgress(String from_uri, int progress, CacheStatus status);

    void setStatus(String from_uri, CacheStatus status);

    void setPath(String from_uri, String path);

    /**
     * downloaded marks the file as complete, which is separate from a status such as DOWNLOADING
     * that only says what is happening now.
     */
    void setDownloaded(String from_uri, boolean downloaded);

    boolean hasItem(String from_uri);

    boolean isDownloaded(String from_uri);

    CacheStatus getStatus(String from_uri);

    /** The path stored for the URI, or "" when none is. */
    String getFilePath(String from_uri);

    /** Where a download of the URI is written: the stored path, or a new one in the cache dir. */
    String getDownloadPath(String from_uri);

    /**
     * Not named getCacheDir: AudioCacheService is a Context, whose getCacheDir returns a File.
     */
    String getCacheDirPath();

    /** A path in the cache dir for the URI's file. */
    String createFilePath(String from_uri);
}
