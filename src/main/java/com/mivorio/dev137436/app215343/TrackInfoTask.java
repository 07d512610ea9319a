/*
 * Base AsyncTask for track-info lookups: a subclass produces a StreamInfo in the background, and
 * the callback gets it on the main thread.
 */
package com.mivorio.dev137436.app215343;

import android.os.AsyncTask;

/**
 * Looks up the information shown in the track-info dialog off the main thread and hands it to its
 * Callback on the main thread. A cancelled task calls nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamInfo> {

    public interface Callback {
        void onTrackInfoAvailable(StreamInfo info);

        /**
         * The stream's stats page could not be read; badHtml is the stream uri it was asked for.
         */
        void badRadioHtml(String badHtml);
    }

    protected final Callback callback;

    protected TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (callback != null) {
            // A null result becomes StreamInfo.empty(), so this default path never passes null.
            // StreamInfoTask overrides it to report failures instead.
            callback.onTrackInfoAvailable(info != null ? info : StreamInfo.empty());
        }
    }
}
