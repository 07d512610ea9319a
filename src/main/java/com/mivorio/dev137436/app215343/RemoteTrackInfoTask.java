/*
 * Reads a remote file's title and bitrate with MediaMetadataRetriever in doInBackground and turns
 * them into a StreamInfo. Any failure gives the shared empty instance.
 */
package com.mivorio.dev137436.app215343;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags (title, bitrate) of a file that is not bundled, through its uri.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

    public RemoteTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first uri is read, with an empty header map. Any RuntimeException from an
            // unreachable or unreadable source gives StreamInfo.empty().
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readInfo(retriever);
        } catch (RuntimeException e) {
            return StreamInfo.empty();
        } finally {
            release(retriever);
        }
    }

    /**
     * A file that names no title gives StreamInfo.empty(), so the dialog shows the item alone.
     */
    static StreamInfo readInfo(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        if (title == null || title.length() == 0) {
            return StreamInfo.empty();
        }
        StreamInfo info = new StreamInfo();
        // The file could be read, so it counts as available
        info.status = 1;
        info.songTitle = title;
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (bitrate != null) {
            try {
                // The bitrate is reported in bits per second and stored in kbit/s, so "128000"
                // becomes 128; a non-numeric value gives 0.
                info.bitrate = Integer.parseInt(bitrate) / 1000;
            } catch (NumberFormatException e) {
                info.bitrate = 0;
            }
        }
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        // release() is declared to throw IOException on newer API levels; any failure is only
        // logged, so the result already computed stands.
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }
}
