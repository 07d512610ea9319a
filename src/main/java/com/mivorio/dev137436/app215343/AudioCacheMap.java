/*
 * Holds one CacheItem per source URI in a HashMap and implements CacheStore on top of it. Setters
 * create an entry on first use through obtain. Getters fall back to CacheItem.empty(), so a
 * missing URI is read without adding an entry. Only status changes notify the listener, and only
 * when the status actually differs; progress, path and the downloaded flag change silently. The
 * parcel layout follows the file layout of AudioCacheSaver and AudioCacheLoader field for field.
 */
package com.mivorio.dev137436.app215343;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import com.mivorio.dev137436.app215343.CacheItem.CacheStatus;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries in memory. Parcelable, so the whole map travels to AudioCacheSaver and back from
 * AudioCacheLoader; the listener does not travel with it.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    /**
     * Shared empty map; AudioCacheService replaces it with one of its own before writing.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    /**
     * The app's context, for its external files dir. AudioCacheService sets it in onCreate, since
     * maps are made before any context is at hand (field initializer, Parcel).
     */
    static Context appContext;

    /**
     * Package-visible so that AudioCacheSaver and AudioCacheLoader read and fill it directly. Keys
     * are the exact URI strings, so URIs that differ only by a trailing slash are separate
     * entries.
     */
    final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * Not parcelled, so a map rebuilt from a Parcel has no listener until setListener is called
     * again.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Lookup-or-insert: unlike getItem, it always leaves an entry in the map for from_uri.
     */
    private CacheItem obtain(String from_uri) {
        CacheItem item = items.get(from_uri);
        if (item == null) {
            item = new CacheItem();
            items.put(from_uri, item);
        }
        return item;
    }

    /**
     * Setting the same status twice notifies once. The item is updated before the listener runs,
     * so a listener that calls getStatus sees the new value.
     */
    private void changeStatus(String from_uri, CacheItem item, CacheStatus status) {
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(from_uri, status);
            }
        }
    }

    @Override
    public CacheItem getItem(String from_uri) {
        CacheItem item = items.get(from_uri);
        // Does not insert, so read-only queries never grow the map.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String from_uri, int progress) {
        obtain(from_uri).progress = progress;
    }

    @Override
    public void setStatusWithProgress(String from_uri, int progress, CacheStatus status) {
        CacheItem item = obtain(from_uri);
        item.progress = progress;
        changeStatus(from_uri, item, status);
    }

    @Override
    public void setStatus(String from_uri, CacheStatus status) {
        changeStatus(from_uri, obtain(from_uri), status);
    }

    @Override
    public void setPath(String from_uri, String path) {
        obtain(from_uri).path = path;
    }

    @Override
    public void setDownloaded(String from_uri, boolean downloaded) {
        obtain(from_uri).downloaded = downloaded;
    }

    @Override
    public boolean hasItem(String from_uri) {
        return items.containsKey(from_uri);
    }

    @Override
    public boolean isDownloaded(String from_uri) {
        return getItem(from_uri).downloaded;
    }

    @Override
    public CacheStatus getStatus(String from_uri) {
        return getItem(from_uri).status;
    }

    @Override
    public String getFilePath(String from_uri) {
        return getItem(from_uri).path;
    }

    @Override
    public String getDownloadPath(String from_uri) {
        String path = getFilePath(from_uri);
        // An entry without a stored path gets a path built from its URI; that path is not stored,
        // so each call recomputes it.
        return path.length() > 0 ? path : createFilePath(from_uri);
    }

    /**
     * The "cache" folder of the app's external files dir, or "" while external storage is not
     * available.
     */
    @Override
    public String getCacheDirPath() {
        File dir = appContext != null ? appContext.getExternalFilesDir("cache") : null;
        return dir != null ? dir.getAbsolutePath() : "";
    }

    /**
     * The URI's hash keeps files of equal names from different places apart; the guessed name
     * keeps the extension players look at.
     */
    @Override
    public String createFilePath(String from_uri) {
        // For a URI whose hashCode is 255 and whose guessed name is song.mp3, the name becomes
        // 000000ff_song.mp3. %08x pads to eight hex digits and prints a negative hash as its
        // two's-complement form.
        String name = String.format("%08x_%s", from_uri.hashCode(), URLUtil.guessFileName(from_uri, null, null));
        return new File(getCacheDirPath(), name).getAbsolutePath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes the count first, then five fields per entry in the order createFromParcel reads
        // them back; both places must change together.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeString(item.status.name());
            out.writeString(item.path);
            out.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                // obtain creates each entry, so a key repeated in the parcel yields one entry
                // whose fields the later copy overwrites.
                CacheItem item = map.obtain(in.readString());
                item.downloaded = in.readInt() != 0;
                item.status = CacheStatus.valueOf(in.readString());
                item.path = in.readString();
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
