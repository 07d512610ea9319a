/*
 * Runs one MediaPlayer at a time, wrapped in MediaPlayerWrapper, and keeps its own PlaybackState
 * beside it. Start intents are dispatched in onStartCommand. Each new track goes through playItem,
 * which releases the old player, requests focus, sets the source and prepares asynchronously.
 * onPrepared then switches to Playing and brings the service to the foreground. setPlaybackState
 * both drives the player for Playing and Paused and broadcasts every state change. Completion
 * advances the bound playlist only while playingPlaylist is true, and errors release the player
 * and end in Stopped.
 */
package com.mivorio.dev137436.app215343;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.IOException;

/**
 * Plays a Playlist, or the single AUDIO_ITEM an intent carries, with MediaPlayer. Clients bind it
 * to hand it their playlist and read its state, and start it with the audio.action.* intents.
 * Every state change, new track, position reset and error is broadcast. A notification shows
 * while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Stopped goes with no player: stop and trackError release it before setting this state, and
     * Preparing lasts from playItem until onPrepared.
     */
    public enum PlaybackState {Stopped, Preparing, Playing, Paused}

    /**
     * Records the last focus callback only; it is read nowhere else in this class.
     */
    public enum FocusState {Focused, NoFocusNoDuck, NoFocusCanDuck}

    private static final String PREFIX = "com.mivorio.dev137436.app215343.";

    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_SKIP = PREFIX + "audio.action.SKIP";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_REWIND = PREFIX + "audio.action.REWIND";
    public static final String ACTION_URL = PREFIX + "audio.action.URL";
    public static final String ACTION_PAUSE_IF_PLAYING = PREFIX + "audio.action.PAUSE_IF_PLAYING";
    public static final String ACTION_PLAY_IF_PAUSED = PREFIX + "audio.action.PLAY_IF_PAUSED";

    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "extra.AUDIO_ITEM";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * The channel id registered on Android O and later before each foreground start; the builder
     * uses the same id.
     */
    private static final String NOTIFICATION_CHANNEL = "audio";

    /** Asks AudioManager for audio focus on behalf of this service. */
    class FocusRequest {
        /**
         * Requests permanent gain for this service's listener; a missing AudioManager counts as
         * refused.
         */
        boolean request(int streamType) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            return audioManager != null && audioManager.requestAudioFocus(AudioService.this, streamType,
                    AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandon() {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.abandonAudioFocus(AudioService.this);
            }
        }
    }

    /**
     * Starts as Stopped; only setPlaybackState writes it, and the playback methods branch on it.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Null whenever no track is loaded; releasePlayer resets it, so a released player is never
     * reused.
     */
    MediaPlayerWrapper playerControls;
    /**
     * A refused request leaves the old value, and playback starts anyway.
     */
    FocusState focusState = FocusState.NoFocusNoDuck;
    FocusRequest focusRequest;
    /** The client's kind of player, sent back in every STATE_CHANGED broadcast. */
    public int playerType;

    private Playlist playlist;
    private AudioItem currentItem;
    /** True when currentItem is the playlist's current item, so completion advances the list. */
    private boolean playingPlaylist;
    private boolean useCache;
    /**
     * The title of the last track passed to playItem, sent in NOW_PLAYING_TEXT_CHANGED; stop does
     * not clear it.
     */
    private String nowPlayingText = "";
    private String notificationText = "";
    private boolean notificationShown;
    /**
     * True while the current pause came from focus loss; onAudioFocusChange resumes only then, and
     * stop and resume clear it.
     */
    private boolean pausedByFocusLoss;

    public String getActionPlay() {
        return ACTION_PLAY;
    }

    public String getActionPause() {
        return ACTION_PAUSE;
    }

    public String getActionSkip() {
        return ACTION_SKIP;
    }

    public String getActionStop() {
        return ACTION_STOP;
    }

    public String getActionRewind() {
        return ACTION_REWIND;
    }

    /** 0: the notification carries a Stop action; 1: it only shows what plays. */
    int getNotificationType() {
        return 0;
    }

    /** Tells services apart; it is also the id of the service's notification. */
    int getServiceType() {
        return 1;
    }

    /**
     * Hooks for subclasses, empty here. onPaused, onResumed and onStopped run after their state
     * broadcast, onCompleted runs before the playlist advances, and onTrackError runs before the
     * error broadcast.
     */
    protected void onPaused() {
    }

    protected void onResumed() {
    }

    protected void onStopped() {
    }

    protected void onCompleted() {
    }

    protected void onTrackError(String url) {
    }

    protected void onTrackChanged(String url, long position) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        focusRequest = new FocusRequest();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance, through which clients call
        // setPlaylist and the getters.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Play, pause, skip, stop and rewind are matched through the overridable getters, so a
            // subclass can rename those actions. START, URL and the two conditional actions use
            // the constants directly.
            final String action = intent.getAction();
            if (ACTION_START.equals(action)) {
                // START only records the player type; it does not play.
                playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            } else if (getActionPlay().equals(action)) {
                playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
                startPlayback(intent);
            } else if (getActionPause().equals(action)) {
                pause(true);
            } else if (getActionSkip().equals(action)) {
                skip();
            } else if (getActionStop().equals(action)) {
                stop();
            } else if (getActionRewind().equals(action)) {
                rewind();
            } else if (ACTION_URL.equals(action)) {
                playUrl(intent);
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                pauseIfPlaying();
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                playIfPaused(intent);
            }
        }
        // Not sticky: if the process is killed, the system does not recreate the service just to
        // deliver a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases the player and gives up focus without broadcasting Stopped, unlike stop.
        releasePlayer();
        if (focusRequest != null) {
            focusRequest.abandon();
        }
        super.onDestroy();
    }

    /**
     * Plays the intent's AUDIO_ITEM, or else the playlist's track at TRACK_INDEX (without it, or
     * with an invalid one, the current track, else the first). The track already playing goes on;
     * a paused one resumes.
     */
    void startPlayback(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        boolean fromPlaylist = false;
        if (item == null && playlist != null) {
            // A missing TRACK_INDEX defaults to the current index. With three items, index 7 falls
            // back to the current index if that is valid, else to 0.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
            if (!playlist.isValidIndex(index)) {
                index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
            }
            playlist.setCurrentIndex(index);
            item = playlist.getItem(index);
            fromPlaylist = true;
        }
        if (item == null) {
            return;
        }
        playingPlaylist = fromPlaylist;
        // Same uri (normalized, any case) with a live player: a Playing track keeps going
        // untouched and a Paused one resumes, instead of restarting from zero.
        if (AudioItem.isSameItem(item, currentItem) && playerControls != null
                && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused)) {
            if (playbackState == PlaybackState.Paused) {
                resume();
            }
        } else {
            playItem(item);
        }
    }

    private void playItem(AudioItem item) {
        // Releases first, so two players never exist at once. currentItem is set before anything
        // can fail, so trackError reports this track.
        releasePlayer();
        currentItem = item;
        // Focus is requested but not required; playback proceeds even when the request is refused.
        requestAudioFocus();
        MediaPlayer player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        playerControls = new MediaPlayerWrapper(player, this, this, this);
        try {
            if (item.isAsset()) {
                String path = item.uri;
                // Asset uris are relative to the playlist's assetFolder: folder "music" and uri
                // "a.mp3" open "music/a.mp3".
                if (playlist != null && playlist.assetFolder != null && playlist.assetFolder.length() > 0) {
                    path = playlist.assetFolder + "/" + path;
                }
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    playerControls.setDataSource(descriptor);
                } finally {
                    // Closed right after setDataSource, inside a finally so it is closed even when
                    // setDataSource throws.
                    descriptor.close();
                }
            } else {
                playerControls.setDataSource(item.uri);
            }
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            e.printStackTrace();
            trackError();
            return;
        }
        nowPlayingText = getTitle();
        // Preparing, the text and the track broadcasts are all sent before prepareAsync, so they
        // go out before onPrepared can switch to Playing.
        setPlaybackState(PlaybackState.Preparing);
        Intent textChanged = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textChanged.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        sendBroadcast(textChanged);
        Intent trackChanged = newBroadcast(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        sendBroadcast(trackChanged);
        // The hook gets position 0, because every playItem starts from the beginning.
        onTrackChanged(item.uri, 0);
        playerControls.prepareAsync();
    }

    private void releasePlayer() {
        if (playerControls != null) {
            playerControls.release();
            playerControls = null;
        }
    }

    private void trackError() {
        // The uri is read before releasePlayer. currentItem itself stays set, so getTitle still
        // names the failed track in the message.
        String url = currentItem != null ? currentItem.uri : null;
        releasePlayer();
        onTrackError(url);
        Intent error = newBroadcast(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error, getTitle()));
        sendBroadcast(error);
        hideNotification();
        setPlaybackState(PlaybackState.Stopped);
    }

    void requestAudioFocus() {
        if (focusRequest != null && focusRequest.request(AudioManager.STREAM_MUSIC)) {
            focusState = FocusState.Focused;
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            focusState = FocusState.Focused;
            if (pausedByFocusLoss && playbackState == PlaybackState.Paused) {
                resume();
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // Ducking is only recorded; the volume is not lowered.
            focusState = FocusState.NoFocusCanDuck;
        } else {
            // Any other change, transient or permanent loss, pauses as a non-user pause, which
            // pause ignores unless the state is Playing.
            focusState = FocusState.NoFocusNoDuck;
            pause(false);
        }
    }

    /**
     * Records and broadcasts the state. Playing starts the prepared player and Paused pauses it.
     */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playerControls != null) {
            // start runs only on a player that is not already playing; Preparing and Stopped leave
            // the player untouched.
            if (state == PlaybackState.Playing && !playerControls.isPlaying()) {
                playerControls.start();
            } else if (state == PlaybackState.Paused) {
                playerControls.pause();
            }
        }
        // The playlist mirrors the state only for playlist tracks, so a single URL or AUDIO_ITEM
        // leaves the list's state as it was.
        if (playlist != null && playingPlaylist) {
            playlist.state = state;
        }
        // Sent on every call, even when the state did not change.
        Intent broadcast = newBroadcast(BROADCAST_STATE_CHANGED);
        broadcast.putExtra(EXTRA_STATE, state.name());
        broadcast.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        sendBroadcast(broadcast);
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playing makes setPlaybackState call start; the text is set before showNotification
        // builds from it.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTitle());
        showNotification();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onCompleted();
        // next with AUTOMATIC mode reports whether there is a track to move to. A false result
        // ends playback through stop, which also stops the service.
        if (playingPlaylist && playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            playItem(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        trackError();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** Sets the text of the notification; showNotification, which every caller runs next, posts it. */
    void updateNotification(String text) {
        notificationText = text;
    }

    void showNotification() {
        // Creating a channel that already exists is allowed, so this runs on every show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // The notification id is getServiceType(), so subclasses with other types post separate
        // notifications.
        startForeground(getServiceType(), buildNotification());
        notificationShown = true;
    }

    private void hideNotification() {
        if (notificationShown) {
            // Passing true removes the notification together with leaving the foreground.
            stopForeground(true);
            notificationShown = false;
        }
    }

    private Notification buildNotification() {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, NOTIFICATION_CHANNEL) : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(true);
        if (getNotificationType() == 0) {
            // The Stop action targets getClass(), so a subclass receives its own stop action;
            // FLAG_IMMUTABLE keeps the intent fixed.
            PendingIntent stopIntent = PendingIntent.getService(this, 0,
                    new Intent(getActionStop(), null, this, getClass()), PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_notification_stop), stopIntent);
        }
        return builder.build();
    }

    /** The current track's title, its uri when it has none, "" without a track. */
    String getTitle() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /** Pauses a playing track. A pause not asked for by the user (focus loss) ends when focus returns. */
    void pause(boolean byUser) {
        if (playbackState == PlaybackState.Playing) {
            pausedByFocusLoss = !byUser;
            setPlaybackState(PlaybackState.Paused);
            // Leaves the foreground while paused, so the notification disappears until resume
            // shows it again.
            hideNotification();
            onPaused();
        }
    }

    private void resume() {
        pausedByFocusLoss = false;
        // Focus is asked for again because it may have been lost while paused.
        requestAudioFocus();
        setPlaybackState(PlaybackState.Playing);
        showNotification();
        onResumed();
    }

    /** Plays the playlist's next track; at the end of a list that doesn't repeat, stops. */
    void skip() {
        if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
            // Set again because a single URL or AUDIO_ITEM may have been playing before the skip.
            playingPlaylist = true;
            playItem(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    void stop() {
        releasePlayer();
        if (focusRequest != null) {
            focusRequest.abandon();
        }
        focusState = FocusState.NoFocusNoDuck;
        pausedByFocusLoss = false;
        hideNotification();
        setPlaybackState(PlaybackState.Stopped);
        onStopped();
        // stopSelf only ends the started state; while clients stay bound, the instance and its
        // playlist live on.
        stopSelf();
    }

    /** Plays the playlist's previous track; without a playlist, goes back to the track's start. */
    void rewind() {
        // When previous() returns false, the method falls back to seeking the current track to
        // zero.
        if (playlist != null && playlist.previous()) {
            playingPlaylist = true;
            playItem(playlist.getCurrentItem());
        } else {
            resetPosition();
        }
    }

    /** Plays the intent's data uri on its own. */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            AudioItem.Builder builder = new AudioItem.Builder();
            builder.uri = url;
            // A URL plays alone, so its completion stops playback rather than advancing the
            // playlist.
            playingPlaylist = false;
            playItem(builder.build());
        }
    }

    void pauseIfPlaying() {
        pause(true);
    }

    /** Resumes only when paused on the intent's AUDIO_ITEM. */
    void playIfPaused(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // A missing AUDIO_ITEM never matches a paused track, so the intent must name the paused
        // track.
        if (playbackState == PlaybackState.Paused && playerControls != null && AudioItem.isSameItem(item, currentItem)) {
            resume();
        }
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public Playlist.Mode getPlaylistMode() {
        return playlist != null ? playlist.mode : Playlist.Mode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** Whether tracks may be played from the audio cache; the cache itself is AudioCacheService's. */
    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    /** Seeks the current track back to its start. */
    public void resetPosition() {
        // Seeks only when the wrapper reports SEEK_TO as supported; otherwise nothing happens and
        // nothing is broadcast.
        if (playerControls != null && playerControls.supports(MediaPlayerWrapper.Operation.SEEK_TO)) {
            playerControls.seekTo(0);
            Intent broadcast = newBroadcast(BROADCAST_POSITION_CHANGED);
            broadcast.putExtra(EXTRA_SEEK_POSITION, 0);
            sendBroadcast(broadcast);
        }
    }

    /** The current track's position in milliseconds. */
    public int getPosition() {
        // Returns 0 without a player, for example after stop or a track error.
        return playerControls != null ? playerControls.getCurrentPosition() : 0;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** Playing over the network rather than from a bundled file. */
    public boolean isStreaming() {
        // Any uri with a scheme counts, not only http or https.
        return currentItem != null && !currentItem.isAsset();
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }
}
