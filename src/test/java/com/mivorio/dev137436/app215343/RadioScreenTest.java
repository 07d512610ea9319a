/*
 * Drives Radio10303 end to end. Each test seeds the saved station list or serves pages on
 * localhost, then launches through the RadioHost field. It acts through clicks or
 * onOptionsItemSelected and calls host.run so service starts and posted work settle before any
 * assertion. State is read back from AudioService, the views, toasts, started activities and the
 * SharedPreferences file where the modes are stored. Every HttpServer started is recorded in
 * servers and stopped after the test, so port 8000 is free for the next one. JUnit makes a new
 * instance for each test, so each test gets a fresh RadioHost.
 */
package com.mivorio.dev137436.app215343;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The radio screen's jobs, through Radio10303 as the app joins it (RadioHost does the system's part). */
@RunWith(RobolectricTestRunner.class)
public class RadioScreenTest {
    /**
     * Given, with Radio10303's class name as owner, to the list that saved() writes.
     */
    private static final String PLAYLIST_NAME = "Radio10303/radio_playlist_215343_137436_10303";
    private final List<HttpServer> servers = new ArrayList<>();
    private final RadioHost host = new RadioHost();

    @After
    public void stopServers() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    /** A server on localhost (port 0, or the station list's port 8000) answering path with body. */
    private AtomicInteger serve(int port, String path, String body) throws IOException {
        AtomicInteger requests = new AtomicInteger();
        servers.add(CacheTestSupport.servePage(port, path, body, requests));
        return requests;
    }

    private String url(String path) {
        // Uses the server started most recently, so each url call must follow the serve it refers
        // to.
        return "http://localhost:" + servers.get(servers.size() - 1).getAddress().getPort() + path;
    }

    private static AudioItem station(String uri, String title) {
        return new AudioItem(uri, title, title + " all day", null, null, null, AudioItem.MediaType.LIVE_STREAM);
    }

    /** A station list saved as the manager saves it, so the launch loads it. */
    private void saved(AudioItem... items) {
        // Builds the list in memory, makes it the manager's current playlist and sends the SAVE
        // intent so the manager writes the file itself. run executes that start before the method
        // goes on.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.name = PLAYLIST_NAME;
        expander.ownerClassName = Radio10303.class.getName();
        expander.timestamp = System.currentTimeMillis();
        expander.items = java.util.Arrays.asList(items);
        Radio10303_PlaylistManager.setCurrentPlaylist(expander.build());
        host.app.startService(new android.content.Intent("com.mivorio.dev137436.app215343.Radio10303.PlaylistManager.action.SAVE",
                null, host.app, Radio10303_PlaylistManager.class)
                .putExtra("com.mivorio.dev137436.app215343.PlaylistManager.extra.FILENAME", "Radio10303_playlist.json"));
        host.run();
        // Cleared afterwards, so the launch must read the file rather than reuse the static
        // playlist.
        Radio10303_PlaylistManager.setCurrentPlaylist(null);
    }

    private static List<String> titles(Radio10303 radio) {
        List<String> titles = new ArrayList<>();
        PlaylistAdapter adapter = (PlaylistAdapter) ((android.support.v7.widget.RecyclerView) radio.findViewById(R.id.recycler)).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each entry joins uri and title with a space, so a change in either shows up in
            // comparisons.
            titles.add(adapter.playlist.getItem(i).uri + " " + adapter.playlist.getItem(i).title);
        }
        return titles;
    }

    private void click(int id) {
        host.controller.get().findViewById(id).performClick();
        host.run();
    }

    private boolean visible(int id) {
        return host.controller.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private MenuItem menuItem(int id) {
        Toolbar toolbar = host.controller.get().findViewById(R.id.toolbar);
        return toolbar.getMenu().findItem(id);
    }

    private String prefs(String key) {
        // Modes are stored by enum name in the AudioActivity preferences file; a key never written
        // reads as null.
        SharedPreferences prefs = host.app.getSharedPreferences("com.mivorio.dev137436.app215343.AudioActivity", Context.MODE_PRIVATE);
        return prefs.getString(key, null);
    }

    @Test
    public void launchExpandsTheStationListThenLoadsTheSavedCopy() throws Exception {
        // Port 8000 is fixed because the built-in station list points there. The counter records
        // how often the .pls is fetched.
        AtomicInteger plsRequests = serve(8000, "/listen.pls", "[playlist]\nNumberOfEntries=1\nFile1=http://localhost:8000/stream\n");
        Radio10303 radio = (Radio10303) host.launch();
        List<String> expected = java.util.Arrays.asList("http://localhost:8000/stream Mivorio Radio",
                "http://localhost:8000/; Mivorio Radio Direct");
        assertEquals(expected, titles(radio));
        assertEquals(1, plsRequests.get());
        // The launch expanded the list, and the manager then saved it.
        assertEquals(PlaylistStatus.SAVED, Radio10303_PlaylistManager.readStatus(host.app));

        // The activity is torn down completely and launched again. The request count staying at 1
        // shows that the second launch read the file instead of fetching again.
        host.controller.pause().stop().destroy();
        host.run();
        radio = (Radio10303) host.launch();
        assertEquals(expected, titles(radio));
        assertEquals("the saved copy is loaded, not expanded again", 1, plsRequests.get());
    }

    @Test
    public void tappingARowPlaysThatStation() throws Exception {
        // Nothing listens on port 1, but the MediaPlayer shadow accepts any stream, so playback
        // needs no server.
        saved(station("http://localhost:1/a", "Harbour FM"), station("http://localhost:1/b", "Bridge FM"));
        host.launch();
        host.row(1).performClick();
        host.run();

        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals("http://localhost:1/b", host.audioService.getCurrentItem().uri);
        assertEquals(host.audioService.getNowPlayingText(), host.text(R.id.track_title));
        assertTrue(host.text(R.id.track_title).contains("Bridge FM"));
        assertFalse(visible(R.id.play));
        assertTrue(visible(R.id.pause));
        assertEquals("0:00", host.text(R.id.time_current));
        // Three simulated seconds move the elapsed time from 0:00 to 0:03, so the view refreshes
        // as the main looper's clock advances.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("0:03", host.text(R.id.time_current));
    }

    @Test
    public void theControlBarDrivesPlaybackAndTheModes() throws Exception {
        saved(station("http://localhost:1/a", "Harbour FM"), station("http://localhost:1/b", "Bridge FM"));
        host.launch();
        host.row(0).performClick();
        host.run();

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getState());
        assertTrue(visible(R.id.play));
        assertFalse(visible(R.id.pause));
        // While paused the time blinks: hidden, shown, hidden
        for (int visibility : new int[] {View.INVISIBLE, View.VISIBLE, View.INVISIBLE}) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(visibility, host.controller.get().findViewById(R.id.time_current).getVisibility());
        }
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertTrue(visible(R.id.time_current));

        // Next and previous move between the two stations in list order; shuffle has not been
        // turned on at this point.
        click(R.id.next);
        assertTrue(host.text(R.id.track_title).contains("Bridge FM"));
        click(R.id.prev);
        assertTrue(host.text(R.id.track_title).contains("Harbour FM"));
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
        // Stop empties the track title and brings the play button back.
        assertEquals("", host.text(R.id.track_title));
        assertTrue(visible(R.id.play));

        // Each tap toggles shuffle, shows a toast and stores the new mode: SHUFFLE, then
        // SEQUENTIAL.
        String[][] shuffle = {{"Shuffle is on", "SHUFFLE"}, {"Shuffle is off", "SEQUENTIAL"}};
        for (String[] step : shuffle) {
            click(R.id.indicator_shuffle);
            assertEquals(step[0], ShadowToast.getTextOfLatestToast());
            assertEquals(step[1], prefs("PLAYLIST_MODE"));
        }
        // Repeat cycles ONE_TRACK, ALL_TRACKS, OFF, so the first tap starts from OFF.
        String[][] repeat = {{"Repeating the current station", "ONE_TRACK"}, {"Repeating all stations", "ALL_TRACKS"},
                {"Repeat is off", "OFF"}};
        for (String[] step : repeat) {
            click(R.id.indicator_repeat);
            assertEquals(step[0], ShadowToast.getTextOfLatestToast());
            assertEquals(step[1], prefs("REPEAT_MODE"));
        }
    }

    @Test
    public void theOptionsMenuRefreshesSetsModesAndOpensPreferences() throws Exception {
        saved(station("http://localhost:1/a", "Harbour FM"));
        Radio10303 radio = (Radio10303) host.launch();
        MenuItem refresh = menuItem(R.id.refresh);
        // Refresh expands the station list again. The action view stays expanded, as a spinner,
        // until run lets the expansion finish.
        radio.onOptionsItemSelected(refresh);
        assertTrue("spinner while expanding", refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        List<String> titles = titles(radio);
        // The refreshed list ends with the direct station entry from the built-in list.
        assertEquals("http://localhost:8000/; Mivorio Radio Direct", titles.get(titles.size() - 1));

        int[] repeatItems = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        String[] repeatModes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < repeatItems.length; i++) {
            radio.onOptionsItemSelected(menuItem(repeatItems[i]));
            assertEquals(repeatModes[i], prefs("REPEAT_MODE"));
        }
        radio.onOptionsItemSelected(menuItem(R.id.shuffle_mode_on));
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        radio.onOptionsItemSelected(menuItem(R.id.shuffle_mode_off));
        assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));
        // With nothing playing, going to the current track only shows a toast.
        radio.onOptionsItemSelected(menuItem(R.id.goto_current_track));
        assertEquals("No current station", ShadowToast.getTextOfLatestToast());

        host.row(0).performClick();
        host.run();
        // Nothing changes until run delivers the stop to AudioService.
        radio.onOptionsItemSelected(menuItem(R.id.stop));
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());

        radio.onOptionsItemSelected(menuItem(R.id.preferences));
        // The preferences item starts PodcastPreferences, seen through the next started activity's
        // intent.
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(radio).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens a row's context menu, picks Track info and waits for the info dialog. */
    private Dialog trackInfo(int position) throws InterruptedException {
        // Robolectric's showDialog prepares a managed dialog only when it makes it, Android on
        // every show: drop the info dialog so this show prepares it
        host.controller.get().removeDialog(Radio10303.DIALOG_TRACK_INFO);
        // A long press opens the context menu as an AlertDialog. Item 0 asks for track info, which
        // shows a ProgressDialog while the lookup runs.
        host.row(position).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(progress.isShowing());
        // Waits until the latest dialog is a different one from the progress dialog and is
        // showing, which is the info dialog.
        host.waitFor(() -> ShadowDialog.getLatestDialog() != progress && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String field(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Hidden fields read as null, so a field the dialog leaves out differs from an empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoShowsTheStationsFiguresOrJustTheItem() throws Exception {
        // Two servers on free ports. The first serves the figures page for the first station's
        // host. The second answers every path with a page that has no figures.
        serve(0, "/7.html", "<html><body>12,1,40,100,9,128,Clara Voss - Paper Lanterns</body></html>");
        AudioItem good = station(url("/stream"), "Harbour FM");
        AtomicInteger badRequests = serve(0, "/", "<html><body>Welcome</body></html>");
        AudioItem bad = station(url("/stream"), "Bridge FM");
        saved(good, bad);
        host.launch();

        Dialog info = trackInfo(0);
        // The dialog's text joins its lines with the platform line separator.
        String n = System.getProperty("line.separator");
        assertEquals("Harbour FM" + n + n + "Clara Voss - Paper Lanterns", field(info, R.id.title_text));
        assertEquals("Online" + n + "Listeners: 12 (9 unique)" + n + "Peak listeners: 40" + n + "Max listeners: 100"
                + n + "Bitrate: 128 kbps", field(info, R.id.shoutcast_text));
        assertEquals("Harbour FM all day", field(info, R.id.description_text));
        // The artist field stays hidden for a station item.
        assertEquals(null, field(info, R.id.artist_text));
        info.dismiss();

        // The second station is looked up twice. The request count staying at 1 shows that the bad
        // answer is remembered and not fetched again.
        for (int i = 0; i < 2; i++) {
            info = trackInfo(1);
            assertEquals("Bridge FM", field(info, R.id.title_text));
            assertEquals(null, field(info, R.id.shoutcast_text));
            assertEquals("Bridge FM all day", field(info, R.id.description_text));
            assertEquals("a bad page is not asked again", 1, badRequests.get());
            info.dismiss();
        }
    }

    @Test
    public void theTrackInfoDialogComesBackAfterRecreation() throws Exception {
        serve(0, "/7.html", "<html><body>3,1,5,50,2,64,Milo Hart - Seven Bridges</body></html>");
        saved(station(url("/stream"), "Harbour FM"));
        Activity before = host.launch();
        Dialog info = trackInfo(0);
        String title = field(info, R.id.title_text);
        String figures = field(info, R.id.shoutcast_text);

        // recreate dismisses the showing dialog, recreates the activity and shows the dialog again
        // on the new one.
        host.recreate();
        assertNotSame(before, host.controller.get());
        Dialog restored = ShadowDialog.getLatestDialog();
        // The restored dialog is a new object made by the new activity, yet it must show the same
        // title and figures.
        assertNotSame(info, restored);
        assertTrue(restored.isShowing());
        assertEquals(title, field(restored, R.id.title_text));
        assertEquals(figures, field(restored, R.id.shoutcast_text));
        assertEquals("Harbour FM all day", field(restored, R.id.description_text));
    }
}
