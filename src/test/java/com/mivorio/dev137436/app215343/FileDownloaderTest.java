/*
 * Runs FileDownloader as a Robolectric service against localhost servers from CacheTestSupport and
 * watches its broadcasts through a Recorder registered for the five downloader broadcast names.
 * Requests carry FROM_URI, TO_PATH, AUTOPLAY and a list of unacceptable MIME types. Each test
 * waits with await, which idles the main looper until the expected broadcast arrives. It then
 * stops the server and checks the file on disk and the broadcast extras. The cases are a full
 * download, a directory target with an unrelated cancel, a rejected type, missing parameters, and
 * a cancel during the transfer.
 */
package com.mivorio.dev137436.app215343;

import static com.mivorio.dev137436.app215343.CacheTestSupport.P;
import static com.mivorio.dev137436.app215343.CacheTestSupport.await;
import static com.mivorio.dev137436.app215343.CacheTestSupport.serve;
import static com.mivorio.dev137436.app215343.CacheTestSupport.url;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Built with each test instance, so each test registers its own receiver.
     */
    private final Recorder recorder = new Recorder("FileDownloader.broadcast.",
            "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR");

    private static Intent download(String fromUri, String toPath) {
        return new Intent().putExtra(P + "extra.FROM_URI", fromUri).putExtra(P + "extra.TO_PATH", toPath)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singleton("text/html")));
    }

    private FileDownloader run(String fromUri, String toPath) {
        // startCommand delivers the request as start id 1; the returned service can take later
        // commands through onStartCommand.
        return Robolectric.buildService(FileDownloader.class, download(fromUri, toPath)).create().startCommand(0, 1).get();
    }

    @Test
    public void downloadWritesBodyAndBroadcastsProgress() throws Exception {
        HttpServer server = serve("audio/mpeg", new byte[10000], null, null);
        File to = new File(tmp.getRoot(), "song.mp3");
        run(url(server), to.getPath());
        await(() -> recorder.last("DOWNLOADED") != null);
        server.stop(0);

        // serve writes the body twice, so a 10000-byte body gives 20000 bytes.
        assertEquals(20000, to.length());
        assertEquals("DOWNLOADING", recorder.names.get(0));
        // The last PROGRESS reports 20000 total bytes, the length the server declared.
        assertEquals(20000L, recorder.last("PROGRESS").getLongExtra(P + "extra.TOTAL_BYTES", 0));
        Intent done = recorder.last("DOWNLOADED");
        assertEquals(url(server), done.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(to.getAbsolutePath(), done.getStringExtra(P + "extra.TO_PATH"));
        assertTrue(done.getBooleanExtra(P + "extra.AUTOPLAY", false));
    }

    @Test
    public void aDirectoryTargetTakesTheUrlsFileNameAndACancelOfAnotherUriChangesNothing() throws Exception {
        HttpServer server = serve("audio/mpeg", new byte[10], null, null);
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", "http://localhost/other.mp3");
        // A CANCEL for a URI nothing is downloading is the service's first command; the real
        // download follows as start id 2.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, cancel).create().startCommand(0, 1).get();
        // The target is a directory, so the file name comes from the URL path, song.mp3.
        downloader.onStartCommand(download(url(server), tmp.getRoot().getPath()), 0, 2);
        await(() -> recorder.last("DOWNLOADED") != null);
        server.stop(0);

        assertFalse(recorder.names.contains("ERROR"));
        File to = new File(tmp.getRoot(), "song.mp3");
        assertEquals(to.getAbsolutePath(), recorder.last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        // 10 bytes written twice give 20.
        assertEquals(20, to.length());
    }

    @Test
    public void unacceptableTypeAndMissingParametersBroadcastError() throws Exception {
        // The charset parameter does not keep the type from matching text/html.
        HttpServer server = serve("text/html; charset=utf-8", "<html>".getBytes(), null, null);
        File to = new File(tmp.getRoot(), "page.mp3");
        run(url(server), to.getPath());
        await(() -> recorder.last("ERROR") != null);
        server.stop(0);
        // A rejected download leaves no file behind.
        assertFalse(to.exists());
        assertFalse(recorder.names.contains("DOWNLOADED"));

        // Both lists are cleared together because last() relies on their indices matching.
        recorder.names.clear();
        recorder.intents.clear();
        // A missing TO_PATH is reported with the invalid-parameters message.
        run("http://localhost/x.mp3", null);
        await(() -> recorder.last("ERROR") != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_invalid_parameters),
                recorder.last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        CountDownLatch sent = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = serve("audio/mpeg", new byte[4096], sent, release);
        File to = new File(tmp.getRoot(), "slow.mp3");
        FileDownloader downloader = run(url(server), to.getPath());
        // Waits until the first half is sent, so the cancel arrives while the transfer is open.
        assertTrue(sent.await(10, TimeUnit.SECONDS));

        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", url(server)), 0, 2);
        // The server finishes only after the cancel has been sent.
        release.countDown();
        // One CANCELLED from the cancel request, one when the download ends.
        await(() -> Collections.frequency(recorder.names, "CANCELLED") == 2);
        server.stop(0);

        assertEquals(url(server), recorder.last("CANCELLED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(recorder.names.contains("DOWNLOADED"));
        // The partly written file is removed.
        assertFalse(to.exists());
    }
}
