/*
 * Checks cache rules outside any service. AudioCacheMap must place file paths under the external
 * "cache" files dir, notify its listener only on status changes, and survive a Parcel round trip.
 * HttpDownloader's content-type filter is tested against live localhost servers from
 * CacheTestSupport.
 */
package com.mivorio.dev137436.app215343;

import static com.mivorio.dev137436.app215343.CacheTestSupport.serve;
import static com.mivorio.dev137436.app215343.CacheTestSupport.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.mivorio.dev137436.app215343.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {

    @Test
    public void mapPathsLieInTheExternalCacheDir() {
        // The static context must be set before createFilePath or getCacheDirPath is called.
        AudioCacheMap.appContext = RuntimeEnvironment.getApplication();
        AudioCacheMap map = new AudioCacheMap();
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir("cache");
        String a = map.createFilePath("http://one.localhost/music/song.mp3");
        String b = map.createFilePath("http://two.localhost/song.mp3");

        assertEquals(dir.getAbsolutePath(), map.getCacheDirPath());
        assertEquals(dir.getAbsolutePath(), new File(a).getParent());
        assertTrue(a.endsWith("song.mp3"));
        // Same file name on different hosts still gives distinct paths, both ending in the URL's
        // file name.
        assertNotEquals(a, b);
    }

    @Test
    public void mapSurvivesAParcelAndTellsOnlyStatusChanges() {
        AudioCacheMap map = new AudioCacheMap();
        List<String> told = new ArrayList<>();
        map.setListener((uri, status) -> told.add(uri + " " + status));
        map.setStatusWithProgress("u1", 7, CacheStatus.PAUSED);
        // Repeats u1's current status, so the listener is not called again; setDownloaded and
        // setPath below do not notify either.
        map.setStatus("u1", CacheStatus.PAUSED);
        map.setDownloaded("u1", true);
        map.setPath("u1", "/p/u1.mp3");
        map.setStatus("u2", CacheStatus.ERROR);
        assertEquals(Arrays.asList("u1 PAUSED", "u2 ERROR"), told);

        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // The parcel must be rewound before CREATOR reads what was just written.
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        CacheItem item = copy.getItem("u1");
        assertTrue(item.downloaded);
        assertEquals(CacheStatus.PAUSED, item.status);
        assertEquals("/p/u1.mp3", item.path);
        assertEquals(7, item.progress);
        assertEquals(CacheStatus.ERROR, copy.getStatus("u2"));
        assertFalse(copy.hasItem("u3"));
        // An unknown URI reports NONE rather than failing.
        assertEquals(CacheStatus.NONE, copy.getStatus("u3"));
    }

    /**
     * Serves an empty body with the given type and opens it with 5-second timeouts; the finally
     * stops the server even if opening throws.
     */
    private static boolean unacceptable(String contentType) throws Exception {
        HttpServer server = serve(contentType, new byte[0], null, null);
        try {
            HttpURLConnection connection = HttpDownloader.open(url(server), null, null, 5000, 5000);
            return HttpDownloader.isUnacceptableContentType(connection, Arrays.asList("text/html", "text/plain"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void contentTypeCheckIgnoresParametersAndCase() throws Exception {
        assertTrue(unacceptable("text/html"));
        assertTrue(unacceptable("Text/HTML; charset=UTF-8"));
        assertFalse(unacceptable("audio/mpeg"));
        // The whole media type is compared, not a prefix, so "text/htmlx" is accepted.
        assertFalse(unacceptable("text/htmlx"));
    }
}
