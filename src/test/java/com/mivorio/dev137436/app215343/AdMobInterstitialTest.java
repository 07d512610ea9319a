/*
 * Robolectric test that starts AudioService playing and shows an AdMobInterstitial over an
 * activity. It plays the system's part by feeding the services the interstitial starts back into
 * AudioService. It checks that playback pauses while the ad is open, resumes with the same item
 * afterwards, and that the action runs exactly once. A second interstitial that never loaded must
 * run the action at once and start nothing.
 */
package com.mivorio.dev137436.app215343;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AdMobInterstitialTest {

    static final String PREFIX = "com.mivorio.dev137436.app215343.";

    /**
     * A one-element array, so the anonymous Runnable can count its runs through a final field.
     */
    private final int[] runs = new int[1];
    private final Runnable action = new Runnable() {
        @Override
        public void run() {
            runs[0]++;
        }
    };

    private static void idle() {
        // Runs every task queued on the main looper so far; the assertions after each call depend
        // on those tasks having run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void adPausesPlayingAudioAndResumesItWhenClosed() {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = "http://localhost:8000/live.mp3";
        AudioItem item = builder.build();
        // The shadow player only accepts a data source that has media info, here 60000 ms long
        // with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        // Start ids 1, 2 and 3 are distinct, as the system would give successive starts.
        audio.onStartCommand(new Intent(PREFIX + "audio.action.PLAY").putExtra(PREFIX + "extra.AUDIO_ITEM", item), 0, 1);
        idle();
        assertTrue(audio.isPlaying());

        AdMobInterstitial interstitial = new AdMobInterstitial("unit");
        assertTrue(interstitial.canShow(activity));
        idle();
        assertTrue(interstitial.show(activity, action));

        // The system delivers the pause to AudioService while the ad opens.
        Intent pause = shadowOf(app).getNextStartedService();
        assertEquals(PREFIX + "audio.action.PAUSE_IF_PLAYING", pause.getAction());
        audio.onStartCommand(pause, 0, 2);
        assertTrue(audio.isPaused());
        assertEquals(0, runs[0]);
        idle();

        Intent resume = shadowOf(app).getNextStartedService();
        assertEquals(PREFIX + "audio.action.PLAY_IF_PAUSED", resume.getAction());
        assertEquals(item, resume.getParcelableExtra(PREFIX + "extra.AUDIO_ITEM"));
        // The action has run once the ad closes, before the resumed playback is checked.
        assertEquals(1, runs[0]);
        audio.onStartCommand(resume, 0, 3);
        idle();
        assertTrue(audio.isPlaying());
        assertEquals(1, runs[0]);

        // No ad loaded: the action runs at once and nothing is paused.
        assertFalse(new AdMobInterstitial("unit").show(activity, action));
        assertEquals(2, runs[0]);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
