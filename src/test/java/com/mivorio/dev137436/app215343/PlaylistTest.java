/*
 * Checks Playlist's navigation, identity, saving and loading, and expansion, using playlists built
 * through PlaylistExpander with the fixed id "id". The navigation test walks one three-track list
 * through the repeat and shuffle modes by setting public fields between calls, so each assertion
 * depends on the state the earlier steps left behind. The loader test writes a list with
 * PlaylistLoader.write into app-private files, reads it back through load and the Playlist
 * constructor, and then feeds the loader text it cannot parse. The expansion test serves a .pls
 * file from a local HttpServer and checks which entries reach the built list.
 */
package com.mivorio.dev137436.app215343;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds a list whose i-th item points at localhost:8000/i.mp3, so items differ by uri; size 0
     * gives an empty list rather than a null one.
     */
    private static Playlist playlist(String name, String owner, int size) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", name);
        expander.ownerClassName = owner;
        expander.items = new ArrayList<AudioItem>();
        for (int i = 0; i < size; i++) {
            expander.items.add(AudioServiceTest.item("http://localhost:8000/" + i + ".mp3"));
        }
        return expander.build();
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowRepeatAndShuffle() {
        Playlist list = playlist("radio", "owner", 3);
        // No current track is set yet, so an automatic advance lands on index 0 and returns true.
        assertTrue(list.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals("no current track: the first", 0, list.getCurrentIndex());
        list.setCurrentIndex(2);
        // At the last index (2 of 3) with repeat OFF, an automatic advance returns false and
        // leaves the index at 2.
        assertFalse("OFF ends after the last", list.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());
        // A manual advance from index 2 wraps to 0 even with repeat OFF.
        assertTrue("a manual skip wraps", list.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals("previous wraps to the last", 2, list.getCurrentIndex());
        // With ONE_TRACK, an automatic advance keeps the index at 2.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());

        // With the shuffle order [2, 0, 1], index 2 is followed by 0. Index 1 comes last in that
        // order, so ALL_TRACKS wraps to 2, the first, and OFF stops there.
        list.mode = Playlist.Mode.SHUFFLE;
        list.shuffleOrder = new ArrayList<Integer>(Arrays.asList(2, 0, 1));
        list.setCurrentIndex(2);
        list.next(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals("shuffle order", 0, list.getCurrentIndex());
        list.setCurrentIndex(1);
        list.next(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals("ALL_TRACKS wraps to the first in shuffle order", 2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.setCurrentIndex(1);
        assertFalse(list.next(Playlist.AdvanceMode.AUTOMATIC));
        list.setCurrentIndex(2);
        // previous walks the same shuffle order backwards: 1 comes just before 2 in [2, 0, 1].
        list.previous();
        assertEquals(1, list.getCurrentIndex());

        // No shuffleOrder is set here, so next has to build one itself. The loop ends when OFF
        // stops after the last shuffled track, and the set proves that all 20 indexes came up
        // exactly once.
        Playlist big = playlist("big", "owner", 20);
        big.mode = Playlist.Mode.SHUFFLE;
        java.util.Set<Integer> played = new java.util.HashSet<Integer>();
        while (big.next(Playlist.AdvanceMode.AUTOMATIC)) {
            assertTrue("each track once", played.add(big.getCurrentIndex()));
        }
        assertEquals(20, played.size());
        // An empty list cannot advance, not even manually.
        assertFalse(playlist("empty", "owner", 0).next(Playlist.AdvanceMode.MANUAL));
    }

    @Test
    public void isSameComparesNameAndOwner() {
        Playlist list = playlist("radio", "owner", 3);
        // The item count is not compared: a one-item list with the same name and owner counts as
        // the same.
        assertTrue(list.isSame(playlist("radio", "owner", 1)));
        assertFalse(list.isSame(playlist("radio", "other", 3)));
        assertFalse(list.isSame(playlist("tv", "owner", 3)));
        assertFalse(list.isSame(null));
    }

    @Test
    public void loaderReadsBackWhatItWrote() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        Playlist list = playlist("radio", "owner", 2);
        // An AUDIO_FILE item with album, artist and year set, so the round trip covers more fields
        // than the generated live-stream items do.
        list.items.add(new AudioItem("song.mp3", "Song", "A song", "Album", "Artist", "1999", AudioItem.MediaType.AUDIO_FILE));
        list.assetFolder = "audio";
        list.mode = Playlist.Mode.SHUFFLE;
        list.shuffleOrder = new ArrayList<Integer>(Arrays.asList(1, 2, 0));
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.timestamp = 1234567L;
        DataOutputStream out = new DataOutputStream(app.openFileOutput("list.json", Context.MODE_PRIVATE));
        new Playlist.PlaylistLoader(list).write(out);
        out.close();

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "list.json");
        assertEquals(Playlist.PlaylistLoader.LoaderStatus.DONE, loader.status);
        assertEquals(1234567L, loader.timestamp);
        // Built from the loader's parsed state; the list comparisons below rely on AudioItem's
        // equals.
        Playlist read = new Playlist(loader, app, (byte) 0);
        assertEquals(list.items, read.items);
        assertEquals(list.shuffleOrder, read.shuffleOrder);
        assertEquals(Arrays.asList("id", "radio", "owner", "audio", Playlist.Mode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS, 1234567L),
                Arrays.asList(read.id, read.name, read.ownerClassName, read.assetFolder, read.mode, read.repeatMode, read.timestamp));

        // Text the loader cannot parse must make load throw IOException and leave status at ERROR;
        // fail() catches a load that returns normally.
        DataOutputStream bad = new DataOutputStream(app.openFileOutput("bad.json", Context.MODE_PRIVATE));
        bad.writeBytes("not json");
        bad.close();
        Playlist.PlaylistLoader badLoader = new Playlist.PlaylistLoader();
        try {
            badLoader.load(app, "bad.json");
            fail();
        } catch (IOException expected) {
            assertEquals(Playlist.PlaylistLoader.LoaderStatus.ERROR, badLoader.status);
        }
    }

    @Test
    public void expansionLeavesOutStationsItCannotFetch() throws IOException {
        // The second entry uses a lowercase "file2" key and has no title, so the test also covers
        // the key's case and a missing title.
        HttpServer server = CacheTestSupport.servePage(0, "/ok.pls",
                "[playlist]\r\nFile1=http://localhost/one\r\nTitle1=One\r\nfile2=http://localhost/two\r\n", new AtomicInteger());
        try {
            String base = "http://localhost:" + server.getAddress().getPort();
            // One playlist the server resolves, one path the server was not given, and one
            // LIVE_STREAM uri used directly. The unreachable one is left out, yet status still
            // ends at DONE.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "radio").expand(
                    new String[] {base + "/ok.pls", base + "/missing.pls", "http://localhost/direct"},
                    new String[] {"A", "B", "C"}, new String[] {"a", "b", "c"},
                    new String[] {"PLAYLIST", "PLAYLIST", "LIVE_STREAM"});
            assertEquals(Playlist.PlaylistExpander.ExpanderStatus.DONE, expander.status);
            Playlist list = expander.getPlaylist();
            assertEquals(Arrays.asList("http://localhost/one", "http://localhost/two", "http://localhost/direct"),
                    Arrays.asList(list.getUri(0), list.getUri(1), list.getUri(2)));
            assertEquals(3, list.size());
            // The second item came from the .pls without a title, so it takes the source's title
            // "A" and the LIVE_STREAM type, not PLAYLIST.
            assertEquals(AudioItem.MediaType.LIVE_STREAM, list.getItem(1).mediaType);
            assertEquals("A", list.getItem(1).title);
        } finally {
            server.stop(0);
        }
    }
}
