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

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Helpers of the cache and download tests: a localhost server, a broadcast recorder, waiting. */
final class CacheTestSupport {

    static final String P = "com.mivorio.dev137436.app215343.";

    /** Serves body with contentType at /song.mp3; the caller stops it. */
    static HttpServer serve(String contentType, byte[] body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server) {
        return "http://localhost:" + server.getAddress().getPort() + "/song.mp3";
    }

    /** Runs what the main looper holds until cond holds, for at most ten seconds. */
    static void await(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Records the app's broadcasts of the given actions, which carry CATEGORY_DEFAULT. */
    static final class Recorder extends BroadcastReceiver {
        final List<Intent> intents = new ArrayList<>();

        Recorder(String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(P + action);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            RuntimeEnvironment.getApplication().registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            intents.add(intent);
        }

        List<String> actions() {
            List<String> actions = new ArrayList<>();
            for (Intent intent : intents) {
                actions.add(intent.getAction().substring(P.length()));
            }
            return actions;
        }

        Intent last(String action) {
            Intent found = null;
            for (Intent intent : intents) {
                if ((P + action).equals(intent.getAction())) {
                    found = intent;
                }
            }
            return found;
        }
    }
}
