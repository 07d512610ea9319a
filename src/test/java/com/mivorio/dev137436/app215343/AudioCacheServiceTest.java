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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Recorder recorder = new Recorder("AudioCache.broadcast.DOWNLOADING",
            "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED",
            "AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED");

    private ServiceController<AudioCacheService> start(String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value);
        return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
    }

    /** Does the system's part: runs the service that the cache service started. */
    private Intent runStarted(Class<? extends android.app.Service> cls) {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(cls.getName(), started.getComponent().getClassName());
        Robolectric.buildService(cls, started).create().startCommand(0, 1);
        return started;
    }

    @Test
    public void downloadQueuesFetchesAndMarksTheItem() throws Exception {
        HttpServer server = serve("audio/mpeg", "mp3 data".getBytes());
        String uri = url(server);
        AudioCacheService service = start("DOWNLOAD", "FROM_URI", uri).get();
        assertEquals(CacheStatus.QUEUED, service.getStatus(uri));

        Intent download = runStarted(FileDownloader.class);
        assertEquals(service.getFilePath(uri), download.getStringExtra(P + "extra.TO_PATH"));
        assertTrue(service.getFilePath(uri).startsWith(service.getCacheDirPath()));
        await(() -> recorder.last("AudioCache.broadcast.DOWNLOADED") != null);
        server.stop(0);

        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.getItem(uri).downloaded);
        assertEquals("mp3 data", new String(Files.readAllBytes(new File(service.getFilePath(uri)).toPath())));
        assertTrue(recorder.actions().contains("AudioCache.broadcast.DOWNLOADING"));
        ArrayList<String> statuses = new ArrayList<>();
        for (Intent intent : recorder.intents) {
            if (intent.getAction().endsWith("STATUS_CHANGE")) {
                statuses.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
    }

    private String cachedFile(AudioCacheService service, String uri) throws Exception {
        service.setPath(uri, service.createFilePath(uri));
        service.setDownloaded(uri, true);
        new File(service.getCacheDirPath()).mkdirs();
        Files.write(new File(service.getFilePath(uri)).toPath(), new byte[] {1});
        return service.getFilePath(uri);
    }

    @Test
    public void cachedFileIsNotFetchedAgain() throws Exception {
        AudioCacheService service = start("START", "FILE", "").get();
        String path = cachedFile(service, "http://localhost/a.mp3");

        assertTrue(service.startDownload("http://localhost/a.mp3", false, true));
        await(() -> recorder.last("AudioCache.broadcast.ALREADY_IN_CACHE") != null);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(path, recorder.last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CacheStatus.READY, service.getStatus("http://localhost/a.mp3"));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        ServiceController<AudioCacheService> controller = start("START", "FILE", "");
        String path = cachedFile(controller.get(), "http://localhost/a.mp3");

        controller.withIntent(new Intent(P + "AudioCache.action.DELETE")
                .putExtra(P + "extra.FROM_URI", "http://localhost/a.mp3")).startCommand(0, 2);
        await(() -> recorder.last("AudioCache.broadcast.DELETED") != null);
        assertFalse(new File(path).exists());
        assertEquals(CacheStatus.READY, controller.get().getStatus("http://localhost/a.mp3"));
        assertFalse(controller.get().isDownloaded("http://localhost/a.mp3"));
    }

    @Test
    public void savedCacheLoadsIntoAFreshService() throws Exception {
        ServiceController<AudioCacheService> first = start("START", "FILE", "");
        first.get().setStatusWithProgress("http://localhost/a.mp3", 42, CacheStatus.PAUSED);
        first.get().setDownloaded("http://localhost/a.mp3", true);
        first.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE")
                .putExtra(P + "extra.FILENAME", "test_cache.dat")).startCommand(0, 2);
        runStarted(AudioCacheSaver.class);
        await(() -> recorder.last("AudioCache.broadcast.SAVED") != null);
        first.destroy();

        AudioCacheService fresh = start("LOAD_CACHE", "FILENAME", "test_cache.dat").get();
        runStarted(AudioCacheLoader.class);
        await(() -> recorder.last("AudioCache.broadcast.LOADED") != null);
        CacheItem item = fresh.getItem("http://localhost/a.mp3");
        assertEquals(CacheStatus.PAUSED, item.status);
        assertEquals(42, item.progress);
        assertTrue(item.downloaded);
        assertEquals("test_cache.dat", fresh.mLoadedFile);
    }

    @Test
    public void noNetworkStartsNoDownload() {
        AudioCacheService service = start("START", "FILE", "").get();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);

        assertFalse(service.startDownload("http://localhost/a.mp3", false, false));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.hasItem("http://localhost/a.mp3"));
    }
}
