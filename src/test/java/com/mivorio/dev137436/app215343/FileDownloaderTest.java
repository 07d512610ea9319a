package com.mivorio.dev137436.app215343;

import static com.mivorio.dev137436.app215343.CacheTestSupport.P;
import static com.mivorio.dev137436.app215343.CacheTestSupport.await;
import static com.mivorio.dev137436.app215343.CacheTestSupport.serve;
import static com.mivorio.dev137436.app215343.CacheTestSupport.url;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.mivorio.dev137436.app215343.CacheTestSupport.Recorder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Recorder recorder = new Recorder("FileDownloader.broadcast.DOWNLOADING",
            "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.DOWNLOADED",
            "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR");

    private FileDownloader run(String fromUri, String toPath, String... unacceptable) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(P + "extra.FROM_URI", fromUri);
        intent.putExtra(P + "extra.TO_PATH", toPath);
        intent.putExtra(P + "extra.AUTOPLAY", true);
        ArrayList<String> types = new ArrayList<>();
        Collections.addAll(types, unacceptable);
        intent.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", types);
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void downloadWritesBodyAndBroadcastsProgress() throws Exception {
        byte[] body = new byte[20000];
        new java.util.Random(1).nextBytes(body);
        HttpServer server = serve("audio/mpeg", body);
        File to = new File(tmp.getRoot(), "song.mp3");
        run(url(server), to.getPath(), "text/html");
        await(() -> recorder.last("FileDownloader.broadcast.DOWNLOADED") != null);
        server.stop(0);

        assertArrayEquals(body, Files.readAllBytes(to.toPath()));
        assertEquals("FileDownloader.broadcast.DOWNLOADING", recorder.actions().get(0));
        assertTrue(recorder.actions().contains("FileDownloader.broadcast.PROGRESS"));
        assertEquals((long) body.length, recorder.last("FileDownloader.broadcast.PROGRESS").getLongExtra(P + "extra.TOTAL_BYTES", 0));
        Intent done = recorder.last("FileDownloader.broadcast.DOWNLOADED");
        assertEquals(url(server), done.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(to.getAbsolutePath(), done.getStringExtra(P + "extra.TO_PATH"));
        assertTrue(done.getBooleanExtra(P + "extra.AUTOPLAY", false));
    }

    @Test
    public void unacceptableTypeAndMissingParametersBroadcastError() throws Exception {
        HttpServer server = serve("text/html; charset=utf-8", "<html></html>".getBytes());
        File to = new File(tmp.getRoot(), "page.mp3");
        run(url(server), to.getPath(), "text/html");
        await(() -> recorder.last("FileDownloader.broadcast.ERROR") != null);
        server.stop(0);
        assertFalse(to.exists());
        assertFalse(recorder.actions().contains("FileDownloader.broadcast.DOWNLOADED"));

        recorder.intents.clear();
        run("http://localhost/x.mp3", null);
        await(() -> recorder.last("FileDownloader.broadcast.ERROR") != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_invalid_parameters),
                recorder.last("FileDownloader.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        CountDownLatch sent = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[4096]);
                out.flush();
                sent.countDown();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[4096]);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        File to = new File(tmp.getRoot(), "slow.mp3");
        FileDownloader downloader = run(url(server), to.getPath());
        assertTrue(sent.await(10, TimeUnit.SECONDS));

        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL");
        cancel.putExtra(P + "extra.FROM_URI", url(server));
        downloader.onStartCommand(cancel, 0, 2);
        release.countDown();
        // One CANCELLED from the cancel request, one when the download ends.
        await(() -> Collections.frequency(recorder.actions(), "FileDownloader.broadcast.CANCELLED") == 2);
        server.stop(0);

        assertEquals(url(server), recorder.last("FileDownloader.broadcast.CANCELLED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(recorder.actions().contains("FileDownloader.broadcast.DOWNLOADED"));
        assertFalse(to.exists());
    }
}
