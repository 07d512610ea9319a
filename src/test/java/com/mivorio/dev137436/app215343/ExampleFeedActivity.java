/*
 * Concrete subclass of YouTubeActivityBase that answers its hooks with fixed values. These set the
 * feed URL, the layout, toolbar on, not a detail screen, analytics labels, and empty progress
 * callbacks. It also supplies a cursor adapter that binds each row's "title" and "pubdate" columns
 * into the platform's two-line list item through a small view holder.
 */
package com.mivorio.dev137436.app215343;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The README's example feed screen: one channel's videos, each row showing title and date.
 */
public class ExampleFeedActivity extends YouTubeActivityBase {
    /**
     * Static and not final, so it can be reassigned before the activity is created; getFeedUrl
     * reads it on each call.
     */
    static String feedUrl = "https://www.youtube.com/feeds/videos.xml?channel_id=YOUR_CHANNEL_ID";

    @Override protected String getFeedUrl() { return feedUrl; }
    @Override protected void setContentView() { setContentView(R.layout.youtube_feed); }
    @Override protected boolean isToolbarEnabled() { return true; }
    @Override protected boolean isParentReachable() { return false; }
    @Override protected boolean isDetailActivity() { return false; }
    @Override protected boolean getHandleCustomWindowColor() { return false; }
    @Override protected String getActivityTitleForAnalytics() { return "Videos"; }
    @Override protected String getActivityTypeForAnalytics() { return "YouTube"; }
    @Override protected void showProgress() { }
    @Override protected void onRefreshStopped() { }

    @Override
    protected CursorRecyclerAdapter createAdapter() {
        // The adapter is created with a null initial cursor.
        return new CursorRecyclerAdapter<RowHolder>(null) {
            @Override
            public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RowHolder(LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_2, parent, false));
            }

            @Override
            public void onBindViewHolder(RowHolder holder, Cursor cursor) {
                // getColumnIndexOrThrow throws if the cursor lacks the "title" or "pubdate"
                // column.
                holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
                holder.date.setText(cursor.getString(cursor.getColumnIndexOrThrow("pubdate")));
            }
        };
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView date;

        RowHolder(View row) {
            super(row);
            // text1 and text2 are the two TextViews of simple_list_item_2, found once per row and
            // reused on each bind.
            title = (TextView) row.findViewById(android.R.id.text1);
            date = (TextView) row.findViewById(android.R.id.text2);
        }
    }
}
