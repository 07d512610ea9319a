/*
 * Keeps a map of audio items keyed by source URI and runs the work on it through other services:
 * FileDownloader for downloads, AudioCacheSaver and AudioCacheLoader for writing and reading the
 * whole map, and FileDeleteTask for deleting files. The CacheStore methods forward to the map in
 * `cache`, with fixed fallbacks once onDestroy has dropped it. Results come back as broadcasts to
 * three inner receivers registered in onCreate, which update the map and send matching AudioCache
 * broadcasts. savingFile and loadingFile track the save and load in flight, and mPendingFile holds
 * a load asked for during a save until that save ends. onDestroy unregisters the receivers, saves
 * the map to the last loaded file and drops the map.
 */
package com.mivorio.dev137436.app215343;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev137436.app215343.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;

/**
 * Serves as a CacheStore itself by forwarding to the map in `cache`, so bound clients use one
 * object for both queries and commands.
 */
public class AudioCacheService extends Service implements CacheStore {

    /**
     * Null until onCreate registers it and null again after onDestroy unregisters it; the null
     * test in onCreate keeps it registered once.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private final Handler handler = new Handler();
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Set while a save is in flight; loadCache reads it to defer a load until the save result
     * arrives.
     */
    private boolean saving;
    /**
     * Name of the file now being saved, or "" when none; saveCache skips a second request for this
     * same name, and saver results for any other name are ignored.
     */
    private String savingFile;

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Set while a load is in flight and cleared by every loader result that matches loadingFile.
     */
    private boolean loading;
    /**
     * Name of the file now being loaded, or "" when none; loadCache skips a repeat of this name,
     * and loader results for other names are ignored.
     */
    private String loadingFile;

    /**
     * Replaced by the map from a finished load and set to null in onDestroy, which is why each
     * forwarding method checks for null.
     */
    CacheStore cache = new AudioCacheMap();
    /**
     * Outside listener; each status change of the map reaches it after the STATUS_CHANGE broadcast
     * has been sent.
     */
    private CacheListener listener;

    public AudioCacheService() {
    }

    @Override
    public final CacheItem getItem(String from_uri) {
        // After onDestroy the map is gone, so callers get CacheItem.empty() instead of null.
        if (this.cache != null) {
            return this.cache.getItem(from_uri);
        }
        return CacheItem.empty();
    }

    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String from_uri, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(from_uri, progress);
        }
    }

    @Override
    public final void setStatusWithProgress(String from_uri, int progress, CacheStatus status) {
        if (cache != null) {
            cache.setStatusWithProgress(from_uri, progress, status);
        }
    }

    @Override
    public final void setStatus(String from_uri, CacheStatus status) {
        if (this.cache != null) {
            this.cache.setStatus(from_uri, status);
        }
    }

    @Override
    public final void setPath(String from_uri, String path) {
        if (this.cache != null) {
            this.cache.setPath(from_uri, path);
        }
    }

    @Override
    public final void setDownloaded(String from_uri, boolean downloaded) {
        if (this.cache != null) {
            this.cache.setDownloaded(from_uri, downloaded);
        }
    }

    /**
     * Returns true when a download was handed to FileDownloader or the file was found already
     * cached; returns false for a null or empty URI, a dropped map, or when
     * NetworkUtils.isDownloadAllowed() refuses.
     */
    public final boolean startDownload(String from_uri, boolean overwrite, boolean autoplay) {
        if (this.cache != null) {
            if (from_uri != null && from_uri.length() > 0) {
                // A download is needed when overwrite is asked, the item is not marked downloaded,
                // or its file is gone from disk. Example: an item marked downloaded whose file was
                // removed fails the third test, so it is fetched again.
                if (overwrite || !this.cache.isDownloaded(from_uri) || !new File(this.cache.getFilePath(from_uri)).exists()) {
                    if (NetworkUtils.isDownloadAllowed()) {
                        // Marked QUEUED before the downloader starts, so the status is set before
                        // any DOWNLOADING result can come back.
                        this.cache.setStatus(from_uri, CacheStatus.QUEUED);
                        // The cache directory is created so the downloader has a place to write;
                        // mkdirs returns false when it already exists, and that result is not
                        // used.
                        new File(this.cache.getCacheDirPath()).mkdirs();
                        // A fresh file path is stored before the intent is built, so TO_PATH below
                        // reads the new path and not an older one.
                        this.cache.setPath(from_uri, this.cache.createFilePath(from_uri));
                        Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                        downloadIntent.putExtra("com.mivorio.dev137436.app215343.extra.FROM_URI", from_uri);
                        downloadIntent.putExtra("com.mivorio.dev137436.app215343.extra.TO_PATH", this.cache.getFilePath(from_uri));
                        downloadIntent.putExtra("com.mivorio.dev137436.app215343.extra.ACCEPT_HEADER", "audio/*");
                        downloadIntent.putExtra("com.mivorio.dev137436.app215343.extra.AUTOPLAY", autoplay);
                        // The downloader always gets false here; the overwrite argument only
                        // decides above whether a download happens at all.
                        downloadIntent.putExtra("com.mivorio.dev137436.app215343.extra.OVERWRITE", false);
                        ArrayList<String> prohibitedMimeTypes = new ArrayList<String>();
                        prohibitedMimeTypes.add("text/html");
                        downloadIntent.putStringArrayListExtra("com.mivorio.dev137436.app215343.extra.UNACCEPTABLE_MIME_TYPES", prohibitedMimeTypes);
                        startService(downloadIntent);
                        return true;
                    }
                } else {
                    // The file is already on disk, so no download starts: the item is set READY
                    // and ALREADY_IN_CACHE carries the path and the autoplay flag to whoever
                    // asked.
                    this.cache.setStatus(from_uri, CacheStatus.READY);
                    Intent result = new Intent();
                    result.setAction("com.mivorio.dev137436.app215343.AudioCache.broadcast.ALREADY_IN_CACHE");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra("com.mivorio.dev137436.app215343.extra.FROM_URI", from_uri);
                    result.putExtra("com.mivorio.dev137436.app215343.extra.TO_PATH", this.cache.getFilePath(from_uri));
                    result.putExtra("com.mivorio.dev137436.app215343.extra.AUTOPLAY", autoplay);
                    sendBroadcast(result);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends ERROR with FILE as "" and no ERROR_MESSAGE; used for saver and loader errors and for
     * downloader errors that carry no message.
     */
    final void broadcastError() {
        Intent result = new Intent();
        result.setAction("com.mivorio.dev137436.app215343.AudioCache.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev137436.app215343.extra.FILE", "");
        sendBroadcast(result);
    }

    /** An error about one file: the message in ERROR_MESSAGE, the file's URI in FILE. */
    final void broadcastError(String from_uri, String message) {
        Intent result = new Intent();
        result.setAction("com.mivorio.dev137436.app215343.AudioCache.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev137436.app215343.extra.ERROR_MESSAGE", message);
        result.putExtra("com.mivorio.dev137436.app215343.extra.FILE", from_uri);
        sendBroadcast(result);
    }

    /**
     * The status travels as its enum name() string, not as the enum itself.
     */
    final void broadcastStatus(String file, CacheStatus status) {
        Intent result = new Intent();
        result.setAction("com.mivorio.dev137436.app215343.AudioCache.broadcast.STATUS_CHANGE");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev137436.app215343.extra.STATUS", status.name());
        result.putExtra("com.mivorio.dev137436.app215343.extra.FILE", file);
        sendBroadcast(result);
    }

    @Override
    public final boolean hasItem(String from_uri) {
        // With the map dropped, queries fall back to false, NONE or "" instead of throwing.
        return cache != null ? cache.hasItem(from_uri) : false;
    }

    @Override
    public final boolean isDownloaded(String from_uri) {
        return cache != null ? cache.isDownloaded(from_uri) : false;
    }

    @Override
    public final CacheStatus getStatus(String from_uri) {
        return cache != null ? cache.getStatus(from_uri) : CacheStatus.NONE;
    }

    @Override
    public final String getFilePath(String from_uri) {
        return cache != null ? cache.getFilePath(from_uri) : "";
    }

    @Override
    public final String getDownloadPath(String from_uri) {
        return cache != null ? cache.getDownloadPath(from_uri) : "";
    }

    @Override
    public final String getCacheDirPath() {
        return cache != null ? cache.getCacheDirPath() : "";
    }

    @Override
    public final String createFilePath(String from_uri) {
        return cache != null ? cache.createFilePath(from_uri) : "";
    }

    /**
     * Name of the last file loaded successfully; onDestroy saves the map back to it. It stays ""
     * until a load finishes, and then nothing is saved on destroy.
     */
    String mLoadedFile = "";
    /**
     * A load asked for during a save; only the latest request is kept, and it runs when the save
     * ends.
     */
    String mPendingFile = "";

    /**
     * Skips null or empty names, a dropped map and a name already being saved. The map is passed
     * as a Parcelable extra, which needs `cache` to be an AudioCacheMap for the cast to succeed.
     */
    final void saveCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cache != null && !filename.equals(savingFile)) {
                Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                saveIntent.putExtra("com.mivorio.dev137436.app215343.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
                saveIntent.putExtra("com.mivorio.dev137436.app215343.extra.FILENAME", filename);
                // saving is set before the saver starts, so a loadCache arriving before the result
                // is deferred instead of racing the save.
                saving = true;
                savingFile = filename;
                startService(saveIntent);
            }
        }
    }

    /**
     * The load result arrives later through AudioCacheLoaderReceiver, which swaps in the loaded
     * map. While a save runs, the load waits in mPendingFile until the save ends. A pending
     * request for the same file is cleared so it does not run twice.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            // A later request during the same save overwrites an earlier one. Example: load A and
            // then load B during one save leaves only B, which runs after the save.
            if (saving) {
                mPendingFile = filename;
            } else if (cache != null && !filename.equals(loadingFile)) {
                Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loadIntent.putExtra("com.mivorio.dev137436.app215343.extra.FILENAME", filename);
                loading = true;
                loadingFile = filename;
                startService(loadIntent);
                if (filename.equals(mPendingFile)) {
                    mPendingFile = "";
                }
            }
        }
    }

    /**
     * Returns true once the URI is non-empty, downloads are allowed and the item is marked
     * downloaded, even before the async delete finishes or when the path is empty; otherwise
     * returns false. The DELETED broadcast or an error follows later.
     */
    public final boolean deleteItem(final String from_uri) {
        if (this.cache != null) {
            if (from_uri != null) {
                if (from_uri.length() > 0) {
                    if (NetworkUtils.isDownloadAllowed()) {
                        if (cache.isDownloaded(from_uri)) {
                            final String path = this.cache.getFilePath(from_uri);
                            // An empty path leaves the item untouched, though the call still
                            // returns true.
                            if (path != null && path.length() > 0) {
                                File theFile = new File(path);

                                if (theFile.exists()) {
                                    // The delete runs off the calling thread in FileDeleteTask,
                                    // and its result arrives in onDeleteFinished.
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                                        @Override
                                        public final void onDeleteFinished(boolean success) {
                                            if (success) {
                                                // A deleted item stays in the map as READY with
                                                // downloaded false, so a later startDownload fetches
                                                // it again. The service's own setters skip a map
                                                // that onDestroy has already dropped.
                                                setDownloaded(from_uri, false);
                                                setStatus(from_uri, CacheStatus.READY);
                                                Intent result = new Intent();
                                                result.setAction("com.mivorio.dev137436.app215343.AudioCache.broadcast.DELETED");
                                                result.addCategory(Intent.CATEGORY_DEFAULT);
                                                result.putExtra("com.mivorio.dev137436.app215343.extra.FROM_URI", from_uri);
                                                result.putExtra("com.mivorio.dev137436.app215343.extra.TO_PATH", path);
                                                sendBroadcast(result);
                                            } else {
                                                // The error text is built from a string resource
                                                // that takes the path as its argument.
                                                String message = getString(R.string.unable_to_delete_file, path);
                                                broadcastError(from_uri, message);
                                            }
                                        }
                                    }).execute(new String[] {path});
                                } else {
                                    // The file is already gone, so the map is updated at once; no
                                    // DELETED broadcast is sent on this path.
                                    this.cache.setDownloaded(from_uri, false);
                                    this.cache.setStatus(from_uri, CacheStatus.READY);
                                }
                            }
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Used by both the saver and the loader receivers; the FILENAME extra tells listeners which
     * save or load was cancelled.
     */
    final void broadcastCancelled(String fileName) {
        Intent result = new Intent();
        result.setAction("com.mivorio.dev137436.app215343.AudioCache.broadcast.CANCELLED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev137436.app215343.extra.FILENAME", fileName);
        sendBroadcast(result);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service, through which clients reach the
        // public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // The cache dir and the network check are static and need the app's context.
        AudioCacheMap.appContext = getApplicationContext();
        NetworkUtils.appContext = getApplicationContext();
        // A fresh map replaces a null map (left by an earlier onDestroy) or the shared
        // EMPTY_CACHE, so the listener below is set on a map this service owns.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap();
        }
        // Every status change in the map becomes a STATUS_CHANGE broadcast and then goes to the
        // outside listener, if one is set.
        cache.setListener(new CacheStore.CacheListener() {

            @Override
            public final void onStatusChanged(String from_uri, CacheStatus status) {
                broadcastStatus(from_uri, status);
                if (AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onStatusChanged(from_uri, status);
                }
            }
        });

        // The downloader receiver listens for the four FileDownloader result actions in the
        // default category.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app215343.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app215343.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev137436.app215343.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app215343.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        // The saver receiver is registered with the saving state reset, so a new life cycle starts
        // with no save in flight.
        if (saverReceiver == null) {
            // Set up the intent filter
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app215343.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev137436.app215343.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app215343.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                saving = false;
                savingFile = "";
            }
        }

        // Same for the loader receiver: registration resets the loading state.
        if (loaderReceiver == null) {
            // Set up the intent filter
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app215343.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app215343.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app215343.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * RECEIVER_NOT_EXPORTED, available from API 33 (TIRAMISU), keeps these receivers from getting
     * broadcasts sent by other apps; older versions use the call without flags.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Unregisters every receiver, clearing savingFile along the way, before saving, so saveCache
     * below is not blocked by a save of the same name left in flight. The result of that last save
     * is never received here, because the saver receiver is already gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        // The map must still be set here, since saveCache checks it; it is dropped only after the
        // save has been started.
        saveCache(mLoadedFile);

        if (cache != null) {
            // The forwarding listener is removed before the map is dropped, so later changes to
            // that map no longer broadcast through this service.
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START only starts the service; all setup happened in onCreate.
        if (action.equals("com.mivorio.dev137436.app215343.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.mivorio.dev137436.app215343.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev137436.app215343.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // With no FILENAME extra, saves and loads use the same default file name, so a
                // save followed by a load round-trips the map.
                filename = "com.mivorio.dev137436.app215343_cache.dat";
            }
            saveCache(filename);
        } else if (action.equals("com.mivorio.dev137436.app215343.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev137436.app215343.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.mivorio.dev137436.app215343_cache.dat";
            }
            loadCache(filename);
        } else if (action.equals("com.mivorio.dev137436.app215343.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.mivorio.dev137436.app215343.AudioCache.action.DOWNLOAD")) {
            String from_uri = intent.getStringExtra("com.mivorio.dev137436.app215343.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app215343.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app215343.extra.AUTOPLAY", false);
            this.startDownload(from_uri, overwrite, autoplay);
        } else if (action.equals("com.mivorio.dev137436.app215343.AudioCache.action.DELETE")) {
            String from_uri = intent.getStringExtra("com.mivorio.dev137436.app215343.extra.FROM_URI");
            this.deleteItem(from_uri);
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated until a new start
        // request arrives.
        return android.app.Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all had
        // unbound.
        return true;
    }

    /**
     * Turns FileDownloader results into map updates and AudioCache broadcasts; a URI that is not
     * in the map is ignored, so results for items the map no longer holds change nothing.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This test stands apart from the else-if chain below, but the actions differ, so at
            // most one branch runs for each intent.
            if ("com.mivorio.dev137436.app215343.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from_uri = intent.getStringExtra("com.mivorio.dev137436.app215343.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (cache.hasItem(from_uri)) {
                        String filename = intent.getStringExtra("com.mivorio.dev137436.app215343.extra.TO_PATH");
                        cache.setStatus(from_uri, CacheStatus.DOWNLOADING);
                        Intent result = new Intent();
                        result.setAction("com.mivorio.dev137436.app215343.AudioCache.broadcast.DOWNLOADING");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra("com.mivorio.dev137436.app215343.extra.FROM_URI", from_uri);
                        result.putExtra("com.mivorio.dev137436.app215343.extra.TO_PATH", filename);
                        sendBroadcast(result);
                    }
                }
            }

            if ("com.mivorio.dev137436.app215343.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from_uri = intent.getStringExtra("com.mivorio.dev137436.app215343.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (cache.hasItem(from_uri)) {
                        String filename = intent.getStringExtra("com.mivorio.dev137436.app215343.extra.TO_PATH");
                        // The downloaded flag is set before the status, so code reacting to the
                        // DOWNLOADED status finds the flag already true.
                        cache.setDownloaded(from_uri, true);
                        cache.setStatus(from_uri, CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app215343.extra.AUTOPLAY", false);
                        Intent result = new Intent();
                        result.setAction("com.mivorio.dev137436.app215343.AudioCache.broadcast.DOWNLOADED");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra("com.mivorio.dev137436.app215343.extra.FROM_URI", from_uri);
                        result.putExtra("com.mivorio.dev137436.app215343.extra.TO_PATH", filename);
                        result.putExtra("com.mivorio.dev137436.app215343.extra.AUTOPLAY", autoplay);
                        sendBroadcast(result);
                    }
                }
            } else if ("com.mivorio.dev137436.app215343.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from_uri = intent.getStringExtra("com.mivorio.dev137436.app215343.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (cache.hasItem(from_uri)) {
                        // Unlike the saver and loader cancellations, the only sign of this one is
                        // the status change.
                        cache.setStatus(from_uri, CacheStatus.CANCELLED);
                        // Not broadcasting cancelled here.
                    }
                }
            } else if ("com.mivorio.dev137436.app215343.FileDownloader.broadcast.ERROR".equals(action)) {
                String from_uri = intent.getStringExtra("com.mivorio.dev137436.app215343.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (cache.hasItem(from_uri)) {
                        cache.setStatus(from_uri, CacheStatus.ERROR);
                        String error_message = intent.getStringExtra("com.mivorio.dev137436.app215343.extra.ERROR_MESSAGE");
                        // Without a message, broadcastError sends FILE as "".
                        if (error_message != null && error_message.length() > 0) {
                            broadcastError(from_uri, error_message);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on the result for savingFile. Each of the three outcomes clears the saving state
     * and then starts any load deferred during the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app215343.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app215343.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    Intent result = new Intent();
                    result.setAction("com.mivorio.dev137436.app215343.AudioCache.broadcast.SAVED");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra("com.mivorio.dev137436.app215343.extra.FILENAME", filename);
                    sendBroadcast(result);
                    saving = false;
                    savingFile = "";

                    // saving is already false, so loadCache starts the load now. Example: save of
                    // X running, load of Y asked for, so Y waits in mPendingFile; SAVED for X
                    // starts the load of Y and clears the pending name.
                    if (mPendingFile != null && mPendingFile.length() > 0) {
                        loadCache(mPendingFile);
                        mPendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app215343.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app215343.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFile = "";

                    if (mPendingFile != null && mPendingFile.length() > 0) {
                        loadCache(mPendingFile);
                        mPendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app215343.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app215343.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    saving = false;
                    savingFile = "";

                    if (mPendingFile != null && mPendingFile.length() > 0) {
                        loadCache(mPendingFile);
                        mPendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Acts only on the result for loadingFile; a LOADED result replaces the whole map and records
     * the file name in mLoadedFile for the save in onDestroy.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app215343.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app215343.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    mLoadedFile = filename;
                    // The loaded map replaces the current one outright; items changed in the old
                    // map since the load started are dropped with it.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev137436.app215343.extra.AUDIO_CACHE");
                    if (filename.equals(mPendingFile)) {
                        mPendingFile = "";
                    }
                    // The new map gets the same forwarding listener as in onCreate, so its status
                    // changes are broadcast like the old map's.
                    cache.setListener(new CacheStore.CacheListener() {

                        @Override
                        public final void onStatusChanged(String from_uri, CacheStatus status) {
                            broadcastStatus(from_uri, status);
                            if (AudioCacheService.this.listener != null) {
                                AudioCacheService.this.listener.onStatusChanged(from_uri, status);
                            }
                        }
                    });
                    Intent result = new Intent();
                    result.setAction("com.mivorio.dev137436.app215343.AudioCache.broadcast.LOADED");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra("com.mivorio.dev137436.app215343.extra.FILENAME", filename);
                    sendBroadcast(result);
                    // The loading state is cleared only after the LOADED broadcast has been sent.
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev137436.app215343.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app215343.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    // A cancelled load leaves the current map and mLoadedFile unchanged.
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev137436.app215343.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app215343.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    // An error also leaves the current map in place; only the loading state is
                    // reset.
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }
}
