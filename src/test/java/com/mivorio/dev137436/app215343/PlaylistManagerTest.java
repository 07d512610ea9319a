/*
 * Exercises Radio10303_PlaylistManager by calling onHandleIntent directly with EXPAND, SAVE and
 * LOAD intents, and onStartCommand for CANCEL. It then reads the broadcasts the application
 * recorded and the stored PlaylistStatus. setUp starts a local HTTP server on the fixed port the
 * station resources name; it answers /listen.pls with a one-entry PLS playlist and can hold that
 * answer on a latch. setUp also installs an empty current playlist. Actions and broadcasts carry
 * the Radio10303 segment in their prefix, while extras do not, hence the two constants.
 */
package com.mivorio.dev137436.app215343;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    static final String MANAGER = "com.mivorio.dev137436.app215343.Radio10303.PlaylistManager.";
    static final String EXTRA = "com.mivorio.dev137436.app215343.PlaylistManager.extra.";
    /** The station list's stand-in port (res/values/strings_audio.xml). */
    static final int STATION_PORT = 8000;

    private Application app;
    private HttpServer station;
    /**
     * Volatile because the server's handler thread reads these latches while the test thread
     * replaces them.
     */
    private volatile CountDownLatch plsRequested = new CountDownLatch(1);
    /**
     * A count of 0 lets the handler answer at once; only the cancel test replaces it with a held
     * latch.
     */
    private volatile CountDownLatch plsReleased = new CountDownLatch(0);

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        station = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), STATION_PORT), 0);
        station.createContext("/listen.pls", exchange -> {
            plsRequested.countDown();
            try {
                plsReleased.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still answers.
                Thread.currentThread().interrupt();
            }
            // The single File1 entry is what the .pls item expands into, as the first expected
            // item shows.
            byte[] body = "[playlist]\nNumberOfEntries=1\nFile1=http://localhost:8000/stream\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        station.start();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.name = "Radio10303/test";
        Radio10303_PlaylistManager.setCurrentPlaylist(expander.build());
    }

    @After
    public void tearDown() {
        station.stop(0);
    }

    private Radio10303_PlaylistManager manager() {
        return Robolectric.buildService(Radio10303_PlaylistManager.class).create().get();
    }

    private Intent expand() {
        // Resource arrays give each track's fields; SAVE_AFTER_EXPANDING makes a PLAYLIST_SAVED
        // broadcast follow PLAYLIST_EXPANDED.
        return new Intent(MANAGER + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio10303_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio10303_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio10303_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio10303_track_types)
                .putExtra(EXTRA + "FILENAME", "radio.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent load(String filename, long maxAge) {
        return new Intent(MANAGER + "action.LOAD").putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** The manager's broadcasts so far, as "ACTION" or "ACTION:STATUS". */
    private List<String> broadcasts() {
        List<String> sent = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Every recorded broadcast is taken to start with the manager's broadcast prefix; for
            // example PLAYLIST_NOT_LOADED with STATUS "STALE" becomes "PLAYLIST_NOT_LOADED:STALE".
            sent.add(intent.getAction().substring((MANAGER + "broadcast.").length()) + (status != null ? ":" + status : ""));
        }
        shadowOf(app).clearBroadcastIntents();
        return sent;
    }

    @Test
    public void expandsSavesAndLoadsTheStationList() {
        manager().onHandleIntent(expand());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals(PlaylistStatus.SAVED, Radio10303_PlaylistManager.readStatus(app));
        Playlist expanded = Radio10303_PlaylistManager.getCurrentPlaylist();
        // The .pls item is replaced by its File1 URL, while the direct stream item keeps its own
        // URI; titles and descriptions come from the resource arrays.
        assertEquals(Arrays.asList(
                new AudioItem("http://localhost:8000/stream", "Mivorio Radio", "The station, through its .pls playlist",
                        null, null, null, AudioItem.MediaType.LIVE_STREAM),
                new AudioItem("http://localhost:8000/;", "Mivorio Radio Direct", "The station's stream, without a playlist",
                        null, null, null, AudioItem.MediaType.LIVE_STREAM)), expanded.items);
        assertTrue(Playlist.isExpandable(app));

        // Clears the current playlist so the loaded one must come from the file.
        Radio10303_PlaylistManager.setCurrentPlaylist(null);
        // Saved moments ago, so a 60000 ms max age reports FRESH.
        manager().onHandleIntent(load("radio.json", 60000));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts());
        assertEquals(PlaylistStatus.FRESH, Radio10303_PlaylistManager.readStatus(app));
        Playlist loaded = Radio10303_PlaylistManager.getCurrentPlaylist();
        assertEquals(expanded.items, loaded.items);
        assertTrue(loaded.isSame(expanded));
    }

    @Test
    public void loadTellsStaleAndMissingCopies() {
        Playlist old = Radio10303_PlaylistManager.getCurrentPlaylist();
        // Backdated two days (2 × 86400000 ms) before saving, so the file carries that timestamp.
        old.timestamp = System.currentTimeMillis() - 2 * 86400000L;
        manager().onHandleIntent(new Intent(MANAGER + "action.SAVE").putExtra(EXTRA + "FILENAME", "old.json"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), broadcasts());

        // Two days exceed the one-day max age, so the load reports STALE.
        manager().onHandleIntent(load("old.json", 86400000L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), broadcasts());
        manager().onHandleIntent(load("old.json", 0));
        assertEquals("no max age: never stale", Arrays.asList("PLAYLIST_LOADED"), broadcasts());
        manager().onHandleIntent(load("missing.json", 86400000L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), broadcasts());
        assertEquals(PlaylistStatus.NOT_FOUND, Radio10303_PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelEndsLoadingAndExpanding() throws Exception {
        Radio10303_PlaylistManager loading = manager();
        // CANCEL arrives through onStartCommand before any work, and the next load still ends with
        // CANCELLED_LOADING.
        loading.onStartCommand(new Intent(MANAGER + "action.CANCEL"), 0, 1);
        loading.onHandleIntent(load("missing.json", 0));
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), broadcasts());

        // Holds the .pls answer so the expansion is still running when the cancel arrives.
        plsReleased = new CountDownLatch(1);
        final Radio10303_PlaylistManager expanding = manager();
        // Runs on its own thread because the expansion blocks on the held request.
        Thread worker = new Thread(() -> expanding.onHandleIntent(expand()));
        worker.start();
        // Waits until the request reaches the server, so the cancel falls inside the expansion.
        assertTrue(plsRequested.await(10, TimeUnit.SECONDS));
        expanding.onStartCommand(new Intent(MANAGER + "action.CANCEL"), 0, 1);
        // Releases the answer only after the cancel has been sent.
        plsReleased.countDown();
        worker.join(10000);
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), broadcasts());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio10303_PlaylistManager.readStatus(app));
        // Although SAVE_AFTER_EXPANDING was set, the cancelled expansion leaves no saved file.
        assertFalse("nothing saved", app.getFileStreamPath("radio.json").exists());
    }
}
