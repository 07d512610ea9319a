/*
 * Tracks a MediaPlayer's state alongside it: most wrapper methods check supports() against the
 * tracked state, call the player only when allowed, and then record the new state, while the
 * player's prepared, completion and error callbacks pass through this class to update the state
 * before reaching the caller's listeners. The wrapper registers itself as the player's listeners,
 * so replacing them on the player afterwards would stop the state from being updated.
 */
package com.mivorio.dev137436.app215343;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * A MediaPlayer that knows its own state, so callers can ask which calls that state allows
 * (supports) instead of meeting IllegalStateException. Calls the state doesn't allow are skipped.
 */
public class MediaPlayerWrapper implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    public enum Operation {SET_DATA_SOURCE, PREPARE, START, PAUSE, SEEK_TO, GET_POSITION}

    /** MediaPlayer's states, as its documented state diagram names them. */
    enum State {IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, COMPLETED, ERROR, END}

    private final MediaPlayer player;
    private final MediaPlayer.OnPreparedListener preparedListener;
    private final MediaPlayer.OnCompletionListener completionListener;
    private final MediaPlayer.OnErrorListener errorListener;
    private State state = State.IDLE;

    public MediaPlayerWrapper(MediaPlayer player, MediaPlayer.OnPreparedListener preparedListener,
            MediaPlayer.OnCompletionListener completionListener, MediaPlayer.OnErrorListener errorListener) {
        this.player = player;
        this.preparedListener = preparedListener;
        this.completionListener = completionListener;
        this.errorListener = errorListener;
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    /**
     * Returns whether the tracked state allows an operation; ERROR, END, PREPARING and any state
     * not listed allow nothing, so after an error only release still acts.
     */
    public boolean supports(Operation operation) {
        switch (operation) {
            case SET_DATA_SOURCE:
                return state == State.IDLE;
            case PREPARE:
                return state == State.INITIALIZED;
            case PAUSE:
                // PAUSE is also allowed on PAUSED and COMPLETED, so a repeated pause and a pause
                // after playback ended are both accepted.
                return state == State.STARTED || state == State.PAUSED || state == State.COMPLETED;
            case START:
            case SEEK_TO:
            case GET_POSITION:
                return state == State.PREPARED || state == State.STARTED || state == State.PAUSED
                        || state == State.COMPLETED;
            default:
                return false;
        }
    }

    public void setDataSource(String path) throws IOException {
        if (supports(Operation.SET_DATA_SOURCE)) {
            player.setDataSource(path);
            state = State.INITIALIZED;
        }
    }

    public void setDataSource(AssetFileDescriptor descriptor) throws IOException {
        if (supports(Operation.SET_DATA_SOURCE)) {
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            state = State.INITIALIZED;
        }
    }

    public void prepareAsync() {
        if (supports(Operation.PREPARE)) {
            // The state becomes PREPARING at once; onPrepared later moves it to PREPARED, and
            // until then START, SEEK_TO and GET_POSITION are skipped.
            state = State.PREPARING;
            player.prepareAsync();
        }
    }

    public void start() {
        if (supports(Operation.START)) {
            // The state changes only after the player call returns, so a call that throws leaves
            // the recorded state as it was.
            player.start();
            state = State.STARTED;
        }
    }

    public void pause() {
        if (supports(Operation.PAUSE)) {
            player.pause();
            state = State.PAUSED;
        }
    }

    public void seekTo(int millisecs) {
        if (supports(Operation.SEEK_TO)) {
            player.seekTo(millisecs);
        }
    }

    /** The position in milliseconds, 0 where the state has none. */
    public int getCurrentPosition() {
        return supports(Operation.GET_POSITION) ? player.getCurrentPosition() : 0;
    }

    public boolean isPlaying() {
        return state == State.STARTED;
    }

    /**
     * release is not gated by supports, so it acts from any state, and END then refuses every
     * later operation.
     */
    public void release() {
        player.release();
        state = State.END;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        state = State.PREPARED;
        preparedListener.onPrepared(mp);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        state = State.COMPLETED;
        completionListener.onCompletion(mp);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The caller's return value is handed back to MediaPlayer, which calls its completion
        // listener as well when this returns false.
        state = State.ERROR;
        return errorListener.onError(mp, what, extra);
    }
}
