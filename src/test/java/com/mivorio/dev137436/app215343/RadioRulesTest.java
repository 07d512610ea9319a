/*
 * Checks StreamInfoTask against pages served by a loopback HttpServer, TimeFormatter on a few
 * millisecond values, and BlinkTimer under the main looper's simulated clock. serve replaces any
 * earlier server before starting a new one. lookUp clears both result fields, runs the task and
 * polls until one of its two callbacks fires. The After method stops whichever server is left. The
 * lookups pass a stream uri, and the task must fetch /7.html from that stream's host.
 */
package com.mivorio.dev137436.app215343;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** The rules the radio screen rests on: 7.html parsing, time format, the blink timer. */
@RunWith(RobolectricTestRunner.class)
public class RadioRulesTest {
    private HttpServer server;
    private StreamInfo info;
    /**
     * Set by badRadioHtml. The bad-page test expects it to hold the stream uri that was looked up.
     */
    private String badHtml;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves page at /7.html (404 when null) and returns the uri of a stream on that server. */
    private String serve(final String page) throws Exception {
        // Stops the previous server first, so a loop that calls serve repeatedly leaves only one
        // running.
        stopServer();
        // Port 0 takes a free loopback port, and the returned uri carries that port, so the task
        // reaches only this server.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            if (page == null || !"/7.html".equals(exchange.getRequestURI().getPath())) {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = page.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        // /stream itself is never served; only the host and port matter to the lookup, which asks
        // for /7.html.
        return "http://localhost:" + server.getAddress().getPort() + "/stream";
    }

    private void lookUp(String streamUri) throws InterruptedException {
        info = null;
        badHtml = null;
        new StreamInfoTask(new TrackInfoTask.Callback() {
            @Override
            public void onTrackInfoAvailable(StreamInfo streamInfo) {
                info = streamInfo;
            }

            @Override
            public void badRadioHtml(String html) {
                badHtml = html;
            }
        }).execute(streamUri);
        // Up to 200 rounds of 25 ms. Idling the main looper delivers the callback the task posts
        // after its background work. If neither callback arrives, both fields stay null and the
        // assertions fail.
        for (int i = 0; i < 200 && info == null && badHtml == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void streamInfoTaskReadsSevenHtml() throws Exception {
        // Six integers, then the title. The title itself holds a comma, so everything after the
        // sixth comma must stay one title.
        lookUp(serve("<html><body>12,1,40,100,9,128,Clara Voss - Paper, Lanterns</body></html>"));
        assertNull(badHtml);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Clara Voss - Paper, Lanterns", info.getSongTitle());
    }

    @Test
    public void streamInfoTaskReportsBadPagesWithTheStreamUri() throws Exception {
        // Pages without the figures, with a non-numeric field ("forty"), with no html at all, and
        // null for a 404. Each must call badRadioHtml with the stream uri and give no info.
        String[] badPages = {"<html><body>Welcome to the station</body></html>",
                "<html><body>12,1,forty,100,9,128,Song</body></html>", "no html at all", null};
        for (String page : badPages) {
            String stream = serve(page);
            lookUp(stream);
            assertNull(page, info);
            assertEquals(page, stream, badHtml);
        }
    }

    @Test
    public void timeFormatterGivesMinutesAndTwoDigitSeconds() {
        assertEquals("0:00", TimeFormatter.format(0));
        // 9999 ms gives 0:09, so seconds are truncated, not rounded.
        assertEquals("0:09", TimeFormatter.format(9999));
        assertEquals("1:05", TimeFormatter.format(65000));
        // Minutes are not folded into hours: 75 minutes print as 75:00.
        assertEquals("75:00", TimeFormatter.format(75 * 60000));
    }

    @Test
    public void blinkTimerRunsEveryDelayUntilStopped() {
        final AtomicInteger runs = new AtomicInteger();
        BlinkTimer timer = new BlinkTimer(runs::incrementAndGet);
        // Started and stopped the way Radio10303's startBlinking and stopBlinking do
        timer.blinkHandler.postDelayed(timer.blinkRunnable, timer.delayMilliSeconds);
        timer.blinking = true;
        // Three delays of simulated time run the runnable three times, so it re-posts itself while
        // blinking is true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(timer.delayMilliSeconds * 3));
        assertEquals(3, runs.get());
        // After removeCallbacks and blinking=false, three more delays pass with no further runs.
        timer.blinkHandler.removeCallbacks(timer.blinkRunnable);
        timer.blinking = false;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(timer.delayMilliSeconds * 3));
        assertEquals(3, runs.get());
    }
}
