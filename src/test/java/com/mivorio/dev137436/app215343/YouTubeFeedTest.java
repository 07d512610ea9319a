/*
 * Tests the feed screen ExampleFeedActivity, YouTubeService and the YouTubeContract provider
 * against a local HTTP server that serves an Atom feed and counts the requests it gets. Starting
 * the screen is expected to launch the service with feedUrl in its URL extra. The test then runs
 * onHandleIntent itself and waits until the list adapter shows the stored titles. Other tests
 * cover the five-minute refetch rule on the channel's last_update, a failed fetch that still
 * stamps the channel, a resumed screen that refreshes its own URL, and channel inserts that reuse
 * the row already holding a link.
 */
package com.mivorio.dev137436.app215343;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class YouTubeFeedTest {
    private static final String ENTRY = "<entry><yt:videoId>%s</yt:videoId><title>%s</title><published>%s</published>"
            + "<media:group><media:title>x</media:title><media:thumbnail url=\"http://localhost/%1$s.jpg\"/>"
            + "<media:description>about %2$s</media:description></media:group></entry>";
    private HttpServer server;
    /**
     * A new server and counter are made for each test, so the count always starts at 0.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port. feedUrl, a static field, is built from that
        // port before any activity is created.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/feed", exchange -> {
            // The first fetch holds videos a and b; later ones drop a and add c.
            boolean first = requests.incrementAndGet() == 1;
            String feed = "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\""
                    + " xmlns:media=\"http://search.yahoo.com/mrss/\"><title>Channel</title>"
                    + (first ? String.format(ENTRY, "a", "Old", "2024-01-01T10:00:00+00:00") : String.format(ENTRY, "c", "Newest", "2024-01-03T10:00:00+00:00"))
                    + String.format(ENTRY, "b", "New", "2024-01-02T10:00:00+00:00") + "</feed>";
            byte[] body = feed.getBytes("UTF-8");
            // The length sent is the exact byte count of the body. Closing the stream completes
            // the exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        ExampleFeedActivity.feedUrl = "http://localhost:" + server.getAddress().getPort() + "/feed";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void runService(Intent intent) {
        // Checks that the started intent carries the feed URL, then runs onHandleIntent directly
        // on the test thread, so the fetch is done when this returns.
        assertEquals(ExampleFeedActivity.feedUrl, intent.getStringExtra("URL"));
        Robolectric.buildService(YouTubeService.class, intent).create().get().onHandleIntent(intent);
    }

    /** Idles the main looper until the list shows the titles (newest first), or 4 s have passed. */
    private void assertRows(ExampleFeedActivity activity, String... titles) throws InterruptedException {
        // Polls up to 200 times with a 20 ms sleep each round, stopping early on a match. Each
        // round creates and binds a fresh holder for every row, so titles are read without the
        // list laying itself out.
        String expected = String.join(",", titles);
        String shown = null;
        for (int i = 0; i < 200 && !expected.equals(shown); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            StringBuilder rows = new StringBuilder();
            for (int row = 0; row < activity.adapter.getItemCount(); row++) {
                ExampleFeedActivity.RowHolder holder = (ExampleFeedActivity.RowHolder) activity.adapter.onCreateViewHolder(activity.recyclerView, 0);
                activity.adapter.onBindViewHolder(holder, row);
                rows.append(row == 0 ? "" : ",").append(holder.title.getText());
            }
            shown = rows.toString();
        }
        assertEquals(expected, shown);
    }

    @Test
    public void listsFeedFetchesOncePerFiveMinutesAndOnRefresh() throws Exception {
        ActivityController<ExampleFeedActivity> first = Robolectric.buildActivity(ExampleFeedActivity.class).setup();
        runService(shadowOf(app).getNextStartedService());
        // The newest published entry comes first: b (New) before a (Old).
        assertRows(first.get(), "New", "Old");
        // Video b's row keeps the description and thumbnail taken from its entry.
        try (Cursor video = app.getContentResolver().query(YouTubeContract.Videos.CONTENT_URI, new String[]{"description", "thumb"},
                "video_id = ?", new String[]{"b"}, null)) {
            video.moveToFirst();
            assertEquals("about New http://localhost/b.jpg", video.getString(0) + " " + video.getString(1));
        }
        first.pause().stop().destroy();

        // A second screen within five minutes starts no service and shows the stored rows, and the
        // server is still at one request.
        ExampleFeedActivity again = Robolectric.buildActivity(ExampleFeedActivity.class).setup().get();
        assertNull(shadowOf(app).getNextStartedService());
        assertRows(again, "New", "Old");
        assertEquals(1, requests.get());

        shadowOf(Looper.getMainLooper()).idle();
        // The refresh menu action forces a fetch. The second response drops a and adds c, so the
        // list becomes Newest, New.
        again.toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
        runService(shadowOf(app).getNextStartedService());
        assertRows(again, "Newest", "New");
        assertEquals(2, requests.get());
    }

    private void assertFetches(ExampleFeedActivity activity, String lastUpdate, boolean fetches) {
        ContentValues values = new ContentValues();
        values.put("last_update", lastUpdate);
        // Stamps the channel row for feedUrl, then checks whether refreshFeed(false) starts a
        // service. lastUpdate is the assertion message, so a failing round can be identified.
        app.getContentResolver().update(YouTubeContract.Channels.CONTENT_URI, values, "link = ?", new String[]{ExampleFeedActivity.feedUrl});
        shadowOf(app).clearStartedServices();
        activity.refreshFeed(false);
        assertEquals(lastUpdate, fetches, shadowOf(app).getNextStartedService() != null);
        activity.unregisterResponseReceiver();
    }

    @Test
    public void fetchesOnlyWhenLastUpdateIsOverFiveMinutesOldOrUnreadable() throws Exception {
        ExampleFeedActivity activity = Robolectric.buildActivity(ExampleFeedActivity.class).setup().get();
        activity.unregisterResponseReceiver();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Early in a second, so the clock can't tick past the exact edge before refreshFeed reads it.
        while (System.currentTimeMillis() % 1000 > 300) {
            Thread.sleep(5);
        }
        // Formatting now and parsing it back cuts the time to whole seconds, the precision of
        // last_update. Exactly 5 min old and 4 min old don't fetch; 5 min 1 s and 6 min do. So the
        // rule is strictly older than five minutes, and a value that can't be parsed also fetches.
        long now = DateUtils.parse(DateUtils.now()).getTime();
        assertFetches(activity, format.format(new Date(now - 5 * 60000)), false);
        assertFetches(activity, format.format(new Date(now - 4 * 60000)), false);
        assertFetches(activity, format.format(new Date(now - 5 * 60000 - 1000)), true);
        assertFetches(activity, format.format(new Date(now - 6 * 60000)), true);
        assertFetches(activity, "", true);
        assertFetches(activity, "not a date", true);
    }

    @Test
    public void failedFetchStillEndsTheRefresh() {
        // No context is registered for /missing, so the server answers 404 and the fetch fails.
        ExampleFeedActivity.feedUrl = ExampleFeedActivity.feedUrl.replace("/feed", "/missing");
        ExampleFeedActivity activity = Robolectric.buildActivity(ExampleFeedActivity.class).setup().get();
        runService(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        // The screen heard FEED_PROCESSED: the channel is stamped and a new refresh may start.
        try (Cursor cursor = app.getContentResolver().query(YouTubeContract.Channels.CONTENT_URI, null, "link = ?",
                new String[]{ExampleFeedActivity.feedUrl}, null)) {
            cursor.moveToFirst();
            // A parsable last_update shows the channel was stamped despite the failure.
            assertNotNull(DateUtils.parse(cursor.getString(cursor.getColumnIndexOrThrow("last_update"))));
        }
        shadowOf(app).clearStartedServices();
        // A forced refresh starts the service again, so the failed one didn't leave a refresh
        // marked as running.
        activity.refreshFeed(true);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aScreenBackInFrontRefreshesItsOwnFeed() {
        String own = ExampleFeedActivity.feedUrl;
        // The first screen is paused, then a second screen is built with a different feedUrl.
        // Resuming the first must fetch its own URL, not the static value now set.
        ActivityController<ExampleFeedActivity> first = Robolectric.buildActivity(ExampleFeedActivity.class).setup().pause();
        ExampleFeedActivity.feedUrl = own.replace("/feed", "/other");
        Robolectric.buildActivity(ExampleFeedActivity.class).setup().pause();
        shadowOf(app).clearStartedServices();
        first.resume();
        assertEquals(own, shadowOf(app).getNextStartedService().getStringExtra("URL"));
    }

    @Test
    public void channelInsertReturnsTheRowAlreadyHoldingTheLink() {
        ContentResolver cr = app.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("title", "A");
        values.put("link", "http://localhost/a");
        // A second insert with the same link is expected to return the same URI and keep the title
        // "A". A different link gets a new id.
        Uri first = cr.insert(YouTubeContract.Channels.CONTENT_URI, values);
        values.put("title", "A again");
        assertEquals(first, cr.insert(YouTubeContract.Channels.CONTENT_URI, values));
        values.put("link", "http://localhost/b");
        assertNotEquals(ContentUris.parseId(first), ContentUris.parseId(cr.insert(YouTubeContract.Channels.CONTENT_URI, values)));
        try (Cursor cursor = cr.query(YouTubeContract.Channels.CONTENT_URI, null, "link = ?", new String[]{"http://localhost/a"}, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("A", cursor.getString(cursor.getColumnIndexOrThrow("title")));
        }
    }
}
