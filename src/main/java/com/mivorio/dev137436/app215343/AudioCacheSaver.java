/*
 * Handles each save on IntentService's worker thread, one request at a time. It writes an entry
 * count, then each entry's URI, downloaded flag, status name, path and progress, the exact order
 * AudioCacheLoader reads. The result is reported only by broadcast, and the file is kept only when
 * the whole map was written.
 */
package com.mivorio.dev137436.app215343;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the AudioCacheMap passed in AUDIO_CACHE to the app's private file named by FILENAME, then
 * broadcasts SAVED, CANCELLED (the service was destroyed mid-write) or ERROR, each with FILENAME.
 * AudioCacheLoader reads the file back.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Volatile because onDestroy runs on the main thread while the write loop polls it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev137436.app215343.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev137436.app215343.extra.AUDIO_CACHE");
        String result = "ERROR";
        if (filename != null && filename.length() > 0 && map != null) {
            try {
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                try {
                    // The count is written before the loop, so a cancelled write leaves a file
                    // that claims more entries than it holds; the deletion below removes that
                    // file.
                    out.writeInt(map.items.size());
                    for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                        if (cancelled) {
                            break;
                        }
                        CacheItem item = entry.getValue();
                        out.writeUTF(entry.getKey());
                        out.writeBoolean(item.downloaded);
                        out.writeUTF(item.status.name());
                        out.writeUTF(item.path);
                        out.writeInt(item.progress);
                    }
                } finally {
                    out.close();
                }
                // close runs in the finally, so a flush failure there still lands in the catch and
                // the result stays ERROR.
                result = cancelled ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A file left half written would only fail to load later.
            if (!"SAVED".equals(result)) {
                deleteFile(filename);
            }
        }
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev137436.app215343.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev137436.app215343.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
