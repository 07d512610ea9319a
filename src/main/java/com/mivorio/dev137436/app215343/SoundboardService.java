/*
 * Runs sound playback for the soundboard as a specialization of AudioService, supplying its own
 * action strings and type codes. onStartCommand maps each incoming intent action to a playback
 * call inherited from the base, and the binder hands this service to bound clients. When the
 * player is prepared, playback state and the notification are updated through the base's methods.
 * The pause, stop, completion, error and track-change hooks do nothing here.
 */
package com.mivorio.dev137436.app215343;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    final int getNotificationType() {
        return 1;
    }

    @Override
    final int getServiceType() {
        return 2;
    }

    @Override
    public final String getActionSkip() {
        return "com.mivorio.dev137436.app215343.soundboard.action.SKIP";
    }

    @Override
    public final String getActionPause() {
        return "com.mivorio.dev137436.app215343.soundboard.action.PAUSE";
    }

    @Override
    public final String getActionPlay() {
        return "com.mivorio.dev137436.app215343.soundboard.action.PLAY";
    }

    @Override
    public final String getActionRewind() {
        return "com.mivorio.dev137436.app215343.soundboard.action.REWIND";
    }

    @Override
    public final String getActionStop() {
        return "com.mivorio.dev137436.app215343.soundboard.action.STOP";
    }

    @Override
    protected final void onPaused() {
    }

    @Override
    protected final void onResumed() {
    }

    /**
     * The restart needs both a Playing state and a controls object that reports SEEK_TO support.
     * Otherwise the base call alone handles the intent.
     */
    @Override
    final void startPlayback(Intent intent) {
        // restart the sound from the beginning if it is already playing
        if (playbackState == PlaybackState.Playing &&
                playerControls != null && playerControls.supports(MediaPlayerWrapper.Operation.SEEK_TO)) {

            playerControls.seekTo(0);
        }

        super.startPlayback(intent);
    }

    @Override
    final void requestAudioFocus() {
        // Focus state changes only when a request succeeds, so a failed or missing request leaves
        // it as it was and a later call tries again.
        if (focusState != FocusState.Focused && focusRequest != null && focusRequest.request(AudioManager.STREAM_MUSIC)) {
            focusState = FocusState.Focused;
        }
    }

    @Override
    protected final void onStopped() {
    }

    @Override
    protected final void onCompleted() {
    }

    @Override
    protected final void onTrackError(String url) {
    }

    @Override
    protected final void onTrackChanged(String url, long position) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Once the player is prepared, the state becomes Playing and the notification shows the title
     * followed by the localized playing label in parentheses.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(AudioService.PlaybackState.Playing);
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        showNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action and is ignored, and so is any action not listed below.
        if (intent != null) {
            final String action = intent.getAction();
            if (this.getActionPlay().equals(action)) {
                startPlayback(intent);
            } else if (this.getActionPause().equals(action)) {
                pause(true);
            } else if (this.getActionSkip().equals(action)) {
                skip();
            } else if (this.getActionStop().equals(action)) {
                stop();
            } else if (this.getActionRewind().equals(action)) {
                rewind();
            }
            else if ("com.mivorio.dev137436.app215343.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            }
            else if ("com.mivorio.dev137436.app215343.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            }
            else if ("com.mivorio.dev137436.app215343.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY keeps the system from recreating the service after it is killed unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }
}
