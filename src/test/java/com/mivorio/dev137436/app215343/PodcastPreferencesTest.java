/*
 * Drives the PodcastPreferences activity under Robolectric and checks its action bar title and up
 * arrow. It checks that the DEFAULT_PLAY_MODE list's summary follows its value, that
 * getDefaultPlayMode reads the same stored value, and that the up button finishes the activity.
 * The second test clears the default shared preferences to check the fallback to STREAM.
 */
package com.mivorio.dev137436.app215343;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void showsPlayModeAndUpdatesSummary() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        // Idling the main looper runs the pending fragment transaction, so findFragmentById can
        // find the preference fragment.
        shadowOf(Looper.getMainLooper()).idle();

        ActionBar actionBar = activity.getSupportActionBar();
        assertEquals("Preferences", actionBar.getTitle().toString());
        // A nonzero AND with DISPLAY_HOME_AS_UP means the up arrow is shown.
        assertNotEquals(0, actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream while it plays", playMode.getSummary().toString());
        // Before any choice, STREAM is both the summary shown and the value read back.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        // What the list dialog does when the user picks the second entry.
        playMode.setValue(PlayMode.DOWNLOAD.name());
        assertEquals("Download first, then play", playMode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));

        // android.R.id.home is the up arrow's menu item id; selecting it must finish the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void defaultPlayModeIsStreamWhenNoneStored() {
        // commit is synchronous, so the cleared state is in place before getDefaultPlayMode reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));
    }
}
