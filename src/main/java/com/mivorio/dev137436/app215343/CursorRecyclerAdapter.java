/*
 * Adapts a Cursor to RecyclerView: the item count follows the cursor's row count, each bind moves
 * the cursor to the row's position before handing it to the subclass, and changeCursor swaps
 * cursors and closes the old one.
 */
package com.mivorio.dev137436.app215343;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * A RecyclerView adapter over the rows of a Cursor. Subclasses bind
 * a row in onBindViewHolder(holder, cursor) with the cursor moved to it.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private Cursor cursor;

    public CursorRecyclerAdapter(Cursor cursor) {
        this.cursor = cursor;
    }

    public abstract void onBindViewHolder(VH holder, Cursor cursor);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // A position the cursor cannot move to leaves the holder as it was.
        if (cursor != null && cursor.moveToPosition(position)) {
            onBindViewHolder(holder, cursor);
        }
    }

    @Override
    public int getItemCount() {
        // A null or closed cursor counts as empty, so the list shows nothing instead of failing in
        // getCount.
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    /** Shows newCursor's rows and closes the cursor shown before. */
    public void changeCursor(Cursor newCursor) {
        if (newCursor == cursor) {
            return;
        }
        Cursor old = cursor;
        cursor = newCursor;
        notifyDataSetChanged();
        if (old != null) {
            old.close();
        }
    }
}
