/*
 * Robolectric tests of AudioCacheService, driven by intents built by action() and followed through
 * the broadcasts Recorder collects. The service starts helper services for downloading, saving and
 * loading. runStarted takes each started intent and runs that service with it, since Robolectric
 * does not run started services itself. The tests cover a full download from a local HttpServer, a
 * cached file found without fetching, a delete that outlives the service, a saved cache reloaded
 * into a new service, and a refused download without a network.
 */
package com.mivorio.dev137436.app215343;

import static com.mivorio.dev137436.app215343.CacheTestSupport.P;
import static com.mivorio.dev137436.app215343.CacheTestSupport.await;
import static com.mivorio.dev137436.app215343.CacheTestSupport.serve;
import static com.mivorio.dev137436.app215343.CacheTestSupport.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.mivorio.dev137436.app215343.CacheItem.CacheStatus;
import com.mivorio.dev137436.app215343.CacheTestSupport.Recorder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Nothing serves this url; the tests that use it either fake the cached file or expect no
     * fetch.
     */
    private static final String A = "http://localhost/a.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests read the recorded broadcasts through last(name), names and intents.
     */
    private final Recorder recorder = new Recorder("AudioCache.broadcast.", "DOWNLOADING", "DOWNLOADED",
            "ALREADY_IN_CACHE", "DELETED", "STATUS_CHANGE", "SAVED", "LOADED");

    private static Intent action(String action, String extra, String value) {
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value);
    }

    private ServiceController<AudioCacheService> start(String action, String extra, String value) {
        // Creates the service and delivers the intent as start id 1; later commands use higher
        // ids.
        return Robolectric.buildService(AudioCacheService.class, action(action, extra, value)).create().startCommand(0, 1);
    }

    /** Does the system's part: runs the service that the cache service started. */
    private Intent runStarted(Class<? extends Service> cls) {
        Intent started = shadowOf(app).getNextStartedService();
        // Fails unless the next started service is of the expected class, which also checks the
        // order in which services were started.
        assertEquals(cls.getName(), started.getComponent().getClassName());
        Robolectric.buildService(cls, started).create().startCommand(0, 1);
        return started;
    }

    @Test
    public void downloadQueuesFetchesAndMarksTheItem() throws Exception {
        HttpServer server = serve("audio/mpeg", "mp3".getBytes(), null, null);
        String uri = url(server);
        AudioCacheService service = start("DOWNLOAD", "FROM_URI", uri).get();
        // The item is already queued when the command returns, before FileDownloader has run.
        assertEquals(CacheStatus.QUEUED, service.getStatus(uri));

        Intent download = runStarted(FileDownloader.class);
        // The downloader is told to write to the service's own path for this uri.
        assertEquals(service.getFilePath(uri), download.getStringExtra(P + "extra.TO_PATH"));
        await(() -> recorder.last("DOWNLOADED") != null);
        // The server is stopped only after DOWNLOADED arrives, so the fetch has finished with it.
        server.stop(0);

        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.getItem(uri).downloaded);
        assertEquals(6, new File(service.getFilePath(uri)).length());
        assertTrue(recorder.names.contains("DOWNLOADING"));
        ArrayList<String> statuses = new ArrayList<>();
        for (Intent intent : recorder.intents) {
            if (intent.hasExtra(P + "extra.STATUS")) {
                statuses.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        // Only broadcasts that carry STATUS count, and they must arrive in this order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
    }

    /** A's file as a finished download left it. */
    private static File cached(AudioCacheService service) throws Exception {
        service.setPath(A, service.createFilePath(A));
        service.setDownloaded(A, true);
        // The cache directory may not exist yet in a fresh test, so it is created before the file.
        new File(service.getCacheDirPath()).mkdirs();
        File file = new File(service.getFilePath(A));
        file.createNewFile();
        return file;
    }

    @Test
    public void cachedFileIsNotFetchedAgainAndDeleteRemovesIt() throws Exception {
        ServiceController<AudioCacheService> controller = start("START", "FILE", "");
        AudioCacheService service = controller.get();
        File file = cached(service);

        // Because the file is already cached, no service is started and ALREADY_IN_CACHE carries
        // the existing file path.
        assertTrue(service.startDownload(A, false, true));
        await(() -> recorder.last("ALREADY_IN_CACHE") != null);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(file.getPath(), recorder.last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CacheStatus.READY, service.getStatus(A));

        // Marked PLAYING, so the test shows that delete still removes the file and resets the
        // status to READY.
        service.setStatus(A, CacheStatus.PLAYING);
        controller.withIntent(action("DELETE", "FROM_URI", A)).startCommand(0, 2);
        await(() -> recorder.last("DELETED") != null);
        assertFalse(file.exists());
        assertEquals(CacheStatus.READY, service.getStatus(A));
        assertFalse(service.isDownloaded(A));
    }

    @Test
    public void deleteEndingAfterTheServiceIsDestroyedIsStillReported() throws Exception {
        ServiceController<AudioCacheService> controller = start("START", "FILE", "");
        File file = cached(controller.get());
        assertTrue(controller.get().deleteItem(A));
        // The service is destroyed right after the delete is accepted. The DELETED broadcast and
        // the missing file show that the delete completes without the service.
        controller.destroy();
        await(() -> recorder.last("DELETED") != null);
        assertFalse(file.exists());
    }

    @Test
    public void savedCacheLoadsIntoAFreshService() throws Exception {
        ServiceController<AudioCacheService> first = start("START", "FILE", "");
        first.get().setStatusWithProgress(A, 42, CacheStatus.PAUSED);
        first.get().setDownloaded(A, true);
        // The cache is saved through AudioCacheSaver, run by hand, and the old service is
        // destroyed only after SAVED arrives.
        first.withIntent(action("SAVE_CACHE", "FILENAME", "test_cache.dat")).startCommand(0, 2);
        runStarted(AudioCacheSaver.class);
        await(() -> recorder.last("SAVED") != null);
        first.destroy();

        // A new instance knows A only from the loaded file, so the status, progress 42 and
        // downloaded flag prove the round trip.
        AudioCacheService fresh = start("LOAD_CACHE", "FILENAME", "test_cache.dat").get();
        runStarted(AudioCacheLoader.class);
        await(() -> recorder.last("LOADED") != null);
        CacheItem item = fresh.getItem(A);
        assertEquals(CacheStatus.PAUSED, item.status);
        assertEquals(42, item.progress);
        assertTrue(item.downloaded);
        assertEquals("test_cache.dat", fresh.mLoadedFile);
    }

    @Test
    public void noNetworkStartsNoDownload() {
        AudioCacheService service = start("START", "FILE", "").get();
        // With no active network, startDownload must refuse.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        assertFalse(service.startDownload(A, false, false));
        assertNull(shadowOf(app).getNextStartedService());
        // A refused download leaves no item behind.
        assertFalse(service.hasItem(A));
    }
}
