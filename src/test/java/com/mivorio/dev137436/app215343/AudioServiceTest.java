/*
 * Drives AudioService under Robolectric by delivering action intents straight to onStartCommand,
 * idling the main looper, and then reading the state broadcasts the application recorded. setUp
 * registers a fake duration for each of three URIs with ShadowMediaPlayer, so prepare and
 * completion run without real media. It then builds a three-item playlist and hands it to the
 * service. send, broadcasts and complete share the looper and the recorded-broadcast list, so each
 * test alternates sending an action with reading only the broadcasts that action caused. The tests
 * cover pause and resume, skip, rewind, stop, the repeat modes, conditional pause and play, and an
 * unplayable track.
 */
package com.mivorio.dev137436.app215343;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    static final String PREFIX = "com.mivorio.dev137436.app215343.";
    /**
     * Track length in milliseconds; the shadow player completes a track after this much looper
     * time, which complete() relies on.
     */
    static final int DURATION = 1000;
    static final String[] URIS = {"http://localhost:8000/a.mp3", "http://localhost:8000/b.mp3", "http://localhost:8000/c.mp3"};

    private Application app;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        for (String uri : URIS) {
            // Each URI needs its media info registered before the service uses it as a data
            // source; the second argument is the preparation delay, so 0 makes prepare finish as
            // soon as the looper idles.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        }
        service = Robolectric.buildService(AudioService.class).create().get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "radio");
        expander.items = new ArrayList<AudioItem>();
        for (String uri : URIS) {
            expander.items.add(item(uri));
        }
        playlist = expander.build();
        // The service must hold the playlist before any PLAY that names a track by index.
        service.setPlaylist(playlist);
    }

    static AudioItem item(String uri) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        // The title is the last path segment, so "…/a.mp3" gives "a.mp3", which
        // playBroadcastsPreparingThenPlaying expects as the now-playing text.
        builder.title = uri.substring(uri.lastIndexOf('/') + 1);
        return builder.build();
    }

    private void send(String action, Intent intent) {
        intent.setAction(PREFIX + "audio.action." + action);
        // Flags 0 and start id 1; idling afterwards runs the posted prepare callbacks and
        // broadcasts before any assertion reads them.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action) {
        send(action, new Intent());
    }

    private Intent play(int index) {
        return new Intent().putExtra(PREFIX + "extra.TRACK_INDEX", index);
    }

    /**
     * Returns the string extra of each broadcast with the given action, then clears every recorded
     * broadcast, matching or not, so the next call sees only newer ones.
     */
    private List<String> broadcasts(String action, String extra) {
        List<String> values = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((PREFIX + "broadcast." + action).equals(intent.getAction())) {
                values.add(intent.getStringExtra(PREFIX + "extra." + extra));
            }
        }
        shadowOf(app).clearBroadcastIntents();
        return values;
    }

    private void complete() {
        // Advancing the looper clock by one track length fires the shadow player's completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
    }

    @Test
    public void pausesSkipsRewindsAndStops() {
        send("PLAY", play(1));
        // Drops the Preparing and Playing broadcasts of the first PLAY, so only the pause's
        // broadcast is counted.
        shadowOf(app).clearBroadcastIntents();
        send("PAUSE");
        assertEquals(Arrays.asList("Paused"), broadcasts("STATE_CHANGED", "STATE"));
        assertTrue(service.isPaused());
        // A PLAY with the same index while paused yields only "Playing", with no new "Preparing".
        send("PLAY", play(1));
        assertEquals("resumed, not prepared again", Arrays.asList("Playing"), broadcasts("STATE_CHANGED", "STATE"));
        assertTrue(service.playerControls.isPlaying());

        // SKIP moves from index 1 to 2, which prepares the new track again.
        send("SKIP");
        assertEquals(URIS[2], service.getCurrentItem().uri);
        assertEquals(Arrays.asList("Preparing", "Playing"), broadcasts("STATE_CHANGED", "STATE"));
        // Two REWINDs starting from index 2 end at index 0.
        send("REWIND");
        send("REWIND");
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(URIS[0], service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        send("STOP");
        assertTrue(service.isStopped());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.state);
        // STOP also makes the service stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void playBroadcastsPreparingThenPlaying() {
        // Set directly so the Playing broadcast's PLAYER_TYPE extra can be checked against it.
        service.playerType = 3;
        send("PLAY", play(0));
        List<Intent> states = new ArrayList<Intent>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((PREFIX + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent);
            }
        }
        assertEquals(2, states.size());
        assertEquals("Preparing", states.get(0).getStringExtra(PREFIX + "extra.STATE"));
        assertEquals("Playing", states.get(1).getStringExtra(PREFIX + "extra.STATE"));
        assertEquals(3, states.get(1).getIntExtra(PREFIX + "extra.PLAYER_TYPE", 0));
        // Relies on AudioItem equality between a freshly built item and the parcelable extra.
        assertEquals(item(URIS[0]), states.get(1).getParcelableExtra(PREFIX + "extra.CURRENT_ITEM"));
        assertTrue(service.playerControls.isPlaying());
        // The foreground notification id is the service type.
        assertEquals(service.getServiceType(), shadowOf(service).getLastForegroundNotificationId());
        assertEquals(Arrays.asList("a.mp3"), broadcasts("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        send("PLAY", play(2));
        // Index 2 is the last track, so with the default repeat mode its completion stops
        // playback.
        complete();
        assertTrue("OFF stops after the last track", service.isStopped());

        // Set on the playlist directly here; the ALL_TRACKS case below goes through
        // service.setRepeatMode instead.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send("PLAY", play(1));
        shadowOf(app).clearBroadcastIntents();
        complete();
        // The extra idle runs what the completion handler posted, which prepares the same track
        // again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("played again", Arrays.asList("Preparing", "Playing"), broadcasts("STATE_CHANGED", "STATE"));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", play(2));
        // ALL_TRACKS wraps from the last index, 2, back to 0.
        complete();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(URIS[0], service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void pauseIfPlayingThenPlayIfPausedResumesOnlyThatItem() {
        send("PAUSE_IF_PLAYING");
        assertTrue("nothing playing, nothing to pause", service.isStopped());

        send("PLAY", play(0));
        shadowOf(app).clearBroadcastIntents();
        send("PAUSE_IF_PLAYING");
        // The first broadcast after clearing is the Paused state; its CURRENT_ITEM is reused
        // below.
        Intent paused = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("Paused", paused.getStringExtra(PREFIX + "extra.STATE"));
        AudioItem pausedItem = paused.getParcelableExtra(PREFIX + "extra.CURRENT_ITEM");

        // An item other than the paused one leaves the service paused; only the paused item
        // resumes it.
        send("PLAY_IF_PAUSED", new Intent().putExtra(PREFIX + "extra.AUDIO_ITEM", item(URIS[1])));
        assertTrue(service.isPaused());
        send("PLAY_IF_PAUSED", new Intent().putExtra(PREFIX + "extra.AUDIO_ITEM", pausedItem));
        assertTrue(service.isPlaying());
        assertTrue(service.playerControls.isPlaying());
    }

    @Test
    public void anUnplayableTrackBroadcastsAnError() {
        // Makes setting this URI as a data source throw the given IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/bad.mp3"), new IOException("gone"));
        // Plays an item passed as an AUDIO_ITEM extra rather than a playlist index.
        send("PLAY", new Intent().putExtra(PREFIX + "extra.AUDIO_ITEM", item("http://localhost:8000/bad.mp3")));
        assertEquals(Arrays.asList("Unable to play bad.mp3"), broadcasts("ERROR", "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
        // After the failure the service keeps no player controls.
        assertNull(service.playerControls);
    }
}
