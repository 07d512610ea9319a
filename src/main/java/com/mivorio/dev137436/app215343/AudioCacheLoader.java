/*
 * Handles each load request on IntentService's worker thread. It decodes the file that
 * AudioCacheSaver wrote, field by field in the same order. It answers only by broadcast, so
 * listeners match the action suffix and FILENAME to tell requests apart. Reading stops early once
 * onDestroy sets the cancel flag.
 */
package com.mivorio.dev137436.app215343;

import android.app.IntentService;
import android.content.Intent;

import com.mivorio.dev137436.app215343.CacheItem.CacheStatus;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file named by FILENAME, as AudioCacheSaver wrote it, and broadcasts
 * LOADED with the map in AUDIO_CACHE, CANCELLED (the service was destroyed mid-read) or ERROR, each
 * with FILENAME.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev137436.app215343.extra.FILENAME");
        AudioCacheMap map = null;
        // Stays ERROR for a null or empty filename and for a read failure, such as a truncated
        // file raising EOFException.
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            try {
                map = new AudioCacheMap();
                DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
                try {
                    // The file holds an entry count, then for each entry its URI, downloaded flag,
                    // status name, path and progress. Each readUTF expects the length-prefixed
                    // modified UTF-8 that writeUTF produced.
                    int count = in.readInt();
                    for (int i = 0; i < count && !cancelled; i++) {
                        CacheItem item = new CacheItem();
                        String from_uri = in.readUTF();
                        item.downloaded = in.readBoolean();
                        item.status = CacheStatus.valueOf(in.readUTF());
                        item.path = in.readUTF();
                        item.progress = in.readInt();
                        map.items.put(from_uri, item);
                    }
                } finally {
                    in.close();
                }
                result = cancelled ? "CANCELLED" : "LOADED";
            } catch (FileNotFoundException e) {
                // Nothing saved yet: the cache starts empty, and AudioCacheService still takes the
                // file as its own so that it saves the map there later.
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev137436.app215343.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev137436.app215343.extra.FILENAME", filename);
        // A cancelled read leaves a partial map, so a map is attached only to a LOADED result.
        if ("LOADED".equals(result)) {
            broadcast.putExtra("com.mivorio.dev137436.app215343.extra.AUDIO_CACHE", map);
        }
        sendBroadcast(broadcast);
    }
}
