/*
 * Shared helpers for the cache and download tests. They start local HTTP servers with the JDK's
 * built-in server, build the request URL, wait by driving the main looper, and record the app's
 * broadcasts. serve can hold its response halfway on two latches, so a test can act while a
 * transfer is open. await idles the main looper each round, so broadcasts posted from worker
 * threads reach a Recorder.
 */
package com.mivorio.dev137436.app215343;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Helpers of the cache and download tests: localhost servers, a broadcast recorder, waiting. */
final class CacheTestSupport {

    static final String P = "com.mivorio.dev137436.app215343.";

    /** Serves body twice; with latches, tells sent after the first and waits for release. */
    static HttpServer serve(String contentType, byte[] body, CountDownLatch sent, CountDownLatch release) throws Exception {
        // Port 0 lets the system pick a free port; url() reads it back from the server address.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The declared length is twice the body because the body is written twice; an empty
            // body gives 0, which this server API treats as a chunked response of any length.
            exchange.sendResponseHeaders(200, 2 * body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
                out.flush();
                // release must be non-null whenever sent is; if it is not counted down within ten
                // seconds, the second half is written anyway.
                if (sent != null) {
                    sent.countDown();
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(body);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        return server;
    }

    /** A server on localhost (port 0: a free one) answering path with body and counting requests. */
    static HttpServer servePage(int port, String path, String body, AtomicInteger requests) throws IOException {
        // Binds the loopback address, whereas serve resolves the name "localhost".
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(path, exchange -> {
            requests.incrementAndGet();
            // The declared length counts UTF-8 bytes, not characters.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server) {
        // The path is always /song.mp3; serve answers every path, and tests that download into a
        // directory rely on this file name.
        return "http://localhost:" + server.getAddress().getPort() + "/song.mp3";
    }

    /** Runs what the main looper holds until cond holds, for at most ten seconds. */
    static void await(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // The looper is idled before the first check and after each sleep, so a condition met by
        // posted broadcasts is seen without waiting a full round.
        for (shadowOf(Looper.getMainLooper()).idle(); !cond.getAsBoolean(); shadowOf(Looper.getMainLooper()).idle()) {
            // Fails the test once ten seconds pass without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Records the app's broadcasts prefix + name, which carry CATEGORY_DEFAULT, by name. */
    static final class Recorder extends BroadcastReceiver {
        final String prefix;
        final List<String> names = new ArrayList<>();
        final List<Intent> intents = new ArrayList<>();

        Recorder(String prefix, String... names) {
            // Stores the full prefix so onReceive can strip it from each action.
            this.prefix = P + prefix;
            IntentFilter filter = new IntentFilter();
            for (String name : names) {
                filter.addAction(this.prefix + name);
            }
            // An intent carrying a category only matches a filter that lists it, so without this
            // the app's broadcasts would not arrive.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            RuntimeEnvironment.getApplication().registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the suffix, e.g. "…FileDownloader.broadcast.PROGRESS" becomes "PROGRESS";
            // names and intents stay index-aligned.
            names.add(intent.getAction().substring(prefix.length()));
            intents.add(intent);
        }

        Intent last(String name) {
            // Takes the latest broadcast of that name, or null if none has arrived yet.
            int i = names.lastIndexOf(name);
            return i < 0 ? null : intents.get(i);
        }
    }
}
