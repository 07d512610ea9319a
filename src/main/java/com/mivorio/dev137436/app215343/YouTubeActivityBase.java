/*
 * Base screen that shows a cached YouTube feed in a RecyclerView and asks YouTubeService to
 * refresh it; subclasses supply the feed URL, adapter, progress display and a stop hook.
 * refreshFeed makes sure a channel row exists for the URL and decides whether a fetch is due. If
 * so, it clears the row's last_update, registers a response receiver and starts the service.
 * Broadcasts whose URL matches feedUrl drive the refreshing indicator, and the finishing broadcast
 * stamps last_update with the current time. A cursor loader with id 1 reads the channel's videos
 * into the adapter. onPause tears down both receivers and the service, and onResume starts them
 * again.
 */
package com.mivorio.dev137436.app215343;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;

public abstract class YouTubeActivityBase extends MivorioActivity implements LoaderManager.LoaderCallbacks {
    /**
     * Set from getFeedUrl in onCreate. Both receivers match broadcast URLs against this value.
     */
    private String feedUrl;
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    protected CursorRecyclerAdapter adapter;
    /**
     * Non-null while a fetch is in flight. refreshFeed returns early while it is set, so at most
     * one fetch runs per activity.
     */
    private YouTubeResponseReceiver responseReceiver;
    private YouTubeStartReceiver startReceiver;
    private MenuItem refreshItem;
    /**
     * Records a refresh request that arrived before the options menu existed.
     */
    private boolean refreshPending;
    int themeResId = -1;
    /**
     * Row id of this feed's channel, -1 until refreshFeed finds the row. The loader's selection
     * uses it.
     */
    private long channelId = -1;
    private int retryCount = 0;
    private int errorCount = 0;
    private int pageCount = 0;
    private int itemCount = 0;

    /**
     * Registering only when null keeps onCreate followed by onResume from registering a second
     * start receiver.
     */
    private void registerStartReceiver() {
        if (startReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app215343.intent.action.FEED_STARTING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            startReceiver = new YouTubeStartReceiver();
            registerReceiver(startReceiver, filter);
        }
    }

    protected abstract String getFeedUrl();

    protected abstract CursorRecyclerAdapter createAdapter();

    protected abstract void onRefreshStopped();

    protected abstract void showProgress();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // refreshFeed does nothing while this is null or empty.
        feedUrl = getFeedUrl();
        if (themeResId == -1)
            themeResId = ThemeResolver.resolve(this);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.adapter = createAdapter();
        if (this.adapter != null)
            this.recyclerView.setAdapter(this.adapter);
        registerStartReceiver();
        // refreshFeed runs before initLoader so channelId is already set when onCreateLoader
        // builds its selection; otherwise it would still hold -1.
        refreshFeed(false);
        if (feedUrl != null && !feedUrl.equals(""))
            getSupportLoaderManager().initLoader(1, null, this);
        AdsManager.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both receivers are dropped and the service is stopped while paused. A fetch cut off here
        // leaves last_update empty.
        if (this.startReceiver != null) {
            unregisterReceiver(startReceiver);
            this.startReceiver = null;
        }
        unregisterResponseReceiver();
        hideRefreshing();
        this.stopService(new Intent(this, YouTubeService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerStartReceiver();
        // responseReceiver was cleared in onPause, so this call can start a new fetch.
        refreshFeed(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = {
                "_id",
                "title",
                "video_id",
                "description",
                "pubdate",
                "thumb"
        };

        String selection = "channel_id = ?";
        String[] selectionArgs = {Long.toString(channelId)};

        // A date stored under the channel id's string in this preferences file narrows the query
        // to videos whose last_update is at or after it. With no entry, every video of the channel
        // is returned.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app215343.YouTubeRefreshDates", 0);
        String lastUpdate = null;
        if (prefs != null)
            lastUpdate = prefs.getString(selectionArgs[0], null);
        if (lastUpdate != null) {
            selection += " AND last_update >= ?";
            selectionArgs = new String[]{selectionArgs[0], lastUpdate};
        }
        android.support.v4.content.CursorLoader cl = new android.support.v4.content.CursorLoader(this, YouTubeContract.Videos.CONTENT_URI,
                projection, selection, selectionArgs, null);

        return cl;
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        // Only loader id 1 is started, in onCreate, so only that id updates the adapter.
        switch (loader.getId()) {
            case 1:
                this.adapter.changeCursor(cursor);
                break;
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader loader) {
        // Releasing the cursor here stops the adapter from using one the loader is about to close.
        this.adapter.changeCursor(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.youtube_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // A refresh that started before the menu was inflated is shown now that refreshItem
        // exists.
        if (refreshPending)
            showRefreshing();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                refreshFeed(true);
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * force is true only from the refresh menu item; it skips the age check and the showProgress
     * call. onCreate and onResume pass false.
     */
    public void refreshFeed(boolean force) {
        if (this.responseReceiver != null)
            return;
        if (feedUrl == null || feedUrl.equals(""))
            return;
        ContentResolver cr = getContentResolver();

        ContentValues values = new ContentValues();
        values.put("title", feedUrl);
        values.put("link", feedUrl);
        // The URI returned by insert is queried for the channel row and parsed for channelId.
        Uri uri = cr.insert(YouTubeContract.Channels.CONTENT_URI, values);
        String now = DateUtils.now();
        boolean doRefresh = false;

        Cursor channelCursor = cr.query(uri, null, null, null, null);
        if (channelCursor != null && channelCursor.moveToFirst()) {
            this.channelId = ContentUris.parseId(uri);
            if (force)
                doRefresh = true;
            else {
                int columnIndex = channelCursor.getColumnIndexOrThrow("last_update");
                String lastDate = channelCursor.getString(columnIndex);
                // An empty last_update means a previous fetch never finished, so a refresh is due.
                if (lastDate == null || lastDate.equals("")) {
                    doRefresh = true;
                } else {
                    java.util.Date date = DateUtils.parse(lastDate);
                    if (date != null) {
                        // refresh only if the last update is more than 5 minutes old
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);
                        cal.add(Calendar.MINUTE, 5);
                        Date earliestRefresh = cal.getTime();
                        Date checkDate = DateUtils.parse(now);
                        // compare starts at -1, so an unparsable current time still counts as due.
                        // Example: a last update at time t gives an earliest refresh of t+5 min.
                        // At t+3 the comparison is greater than 0, so there is no refresh; at t+6
                        // it is less than 0 and the feed refreshes; exactly t+5 gives 0 and does
                        // not refresh.
                        int compare = -1;
                        if (earliestRefresh != null && checkDate != null)
                            compare = earliestRefresh.compareTo(checkDate);
                        doRefresh = compare < 0;
                    } else {
                        // An unparsable stored date is treated as due.
                        doRefresh = true;
                    }
                }
            }
        }
        if (channelCursor != null)
            channelCursor.close();
        if (doRefresh) {
            if (!force)
                showProgress();

            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app215343.intent.action.FEED_PROCESSED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            responseReceiver = new YouTubeResponseReceiver();
            // The receiver is registered before startService, so it is in place before the service
            // can broadcast FEED_PROCESSED.
            registerReceiver(responseReceiver, filter);

            ContentValues cv = new ContentValues();
            // last_update stays empty while fetching and is stamped again only when the processed
            // broadcast for this URL arrives.
            cv.put("last_update", "");
            cr.update(YouTubeContract.Channels.CONTENT_URI, cv, "_id=?", new String[]{"" + channelId});

            Intent pollService = new Intent(this, YouTubeService.class);
            pollService.putExtra("URL", feedUrl);
            pollService.putExtra("CHANNEL_ID", channelId);
            pollService.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
            startService(pollService);
        } else {
            unregisterResponseReceiver();
        }
    }

    protected final void unregisterResponseReceiver() {
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    /**
     * Without a menu item yet, the request is kept in refreshPending for onCreateOptionsMenu.
     */
    protected final void showRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Calls the subclass hook even when no menu item exists, and clears any pending show.
     */
    protected final void hideRefreshing() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        onRefreshStopped();
        refreshPending = false;
    }

    /**
     * Registered by refreshFeed for FEED_PROCESSED and unregistered by itself once the matching
     * feed finishes. Broadcasts for other URLs are ignored.
     */
    public class YouTubeResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            boolean started = intent.getBooleanExtra("STARTING", false);
            if (intent.getAction().equals("com.mivorio.dev137436.app215343.intent.action.FEED_STARTING")) {
                showRefreshing();
            } else if (url != null && url.equals(feedUrl)) {
                if (started) {
                    showRefreshing();
                } else {
                    // On completion the receiver unregisters itself, which lets the next
                    // refreshFeed start a new fetch. It then stamps the channel with the current
                    // time, so the five-minute check measures from here.
                    hideRefreshing();
                    unregisterResponseReceiver();

                    String now = DateUtils.now();
                    ContentResolver cr = getContentResolver();
                    ContentValues cv = new ContentValues();
                    cv.put("last_update", now);
                    cr.update(YouTubeContract.Channels.CONTENT_URI, cv, "_id=?", new String[]{"" + channelId});
                }
            }
        }
    }

    /**
     * Stays registered while the activity is resumed, so a FEED_STARTING broadcast for this URL
     * shows the indicator even when no response receiver is registered.
     */
    public class YouTubeStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            if (url != null && url.equals(feedUrl))
                showRefreshing();
        }
    }

}
