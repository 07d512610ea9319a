/*
 * Drives SoundboardService through one sequence of start commands: play an item, play it again,
 * play a URL given as intent data, then stop. ShadowMediaPlayer is told that both sources exist,
 * so preparing and playing them succeeds. After each command the main looper is idled so the
 * player's posted callbacks run. The checks read the service's state, its playerControls player,
 * the foreground notification text and the current item.
 */
package com.mivorio.dev137436.app215343;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    /**
     * Each action is this prefix followed by PLAY, URL or STOP.
     */
    static final String ACTION = "com.mivorio.dev137436.app215343.soundboard.action.";

    @Test
    public void playsRestartsPlaysUrlsAndStops() {
        String sound = "http://localhost:8000/horn.mp3";
        String url = "http://localhost:8000/bell.mp3";
        // MediaInfo(5000, 0) gives a 5000 ms duration and no preparation delay, so the player is
        // ready as soon as the looper idles.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(5000, 0));
        SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
        Intent play = new Intent(ACTION + "PLAY").putExtra("com.mivorio.dev137436.app215343.extra.AUDIO_ITEM",
                AudioServiceTest.item(sound));

        service.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertTrue(service.playerControls.isPlaying());
        // The expected notification text is the file name taken from the uri, followed by
        // "(playing)".
        assertEquals("horn.mp3 (playing)", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());

        // Advancing the looper clock by 2000 ms moves the shadow player forward, so a position of
        // at least 2000 proves playback ran before the replay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        MediaPlayerWrapper player = service.playerControls;
        assertTrue(service.getPosition() >= 2000);
        // A second PLAY of the same item is expected to reuse the same MediaPlayerWrapper and
        // restart it at position 0.
        service.onStartCommand(play, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the same player, from the start", player, service.playerControls);
        assertEquals(0, service.getPosition());
        assertTrue(service.isPlaying());

        // URL carries the address as the intent's data, not as an AudioItem extra; the current
        // item's uri must then equal that address.
        service.onStartCommand(new Intent(ACTION + "URL", Uri.parse(url)), 0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(url, service.getCurrentItem().uri);
        assertTrue(service.playerControls.isPlaying());

        // STOP needs no idling: the service reports stopped at once, and the shadow records that
        // the foreground state ended.
        service.onStartCommand(new Intent(ACTION + "STOP"), 0, 4);
        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
