/*
 * Runs in TrackInfoTask's background step on the first descriptor passed in, and hands the
 * retriever to RemoteTrackInfoTask.readInfo, so bundled and remote tracks share one tag parser.
 * The task owns the descriptor: the finally block closes it, together with the retriever, whatever
 * the outcome.
 */
package com.mivorio.dev137436.app215343;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled file's own tags (title, bitrate) through its asset file descriptor.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return RemoteTrackInfoTask.readInfo(retriever);
        } catch (RuntimeException e) {
            return StreamInfo.empty();
        } finally {
            RemoteTrackInfoTask.release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
