/*
 * Binds a shared Playlist to RecyclerView rows and passes taps and long presses to the listeners
 * with the row's adapter position. Each row's activated state mirrors the playlist cursor but is
 * set only at bind time, so a cursor move shows only after the adapter is notified. The row count
 * comes from the playlist, and a null playlist shows no rows.
 */
package com.mivorio.dev137436.app215343;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows the item's title and description, the list's current item
 * marked. A tap goes to TrackClickListener; a long press opens the row's context menu, which
 * TrackContextMenuListener fills and the activity's onContextItemSelected handles.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface TrackClickListener {
        void onTrackClick(int pos);
    }

    public interface TrackContextMenuListener {
        void onTrackContextMenu(ContextMenu contextMenu, int pos);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    /**
     * Read at every bind; assigning it directly skips the refresh that setPlaylist() does.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener,
            TrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since both the size and the current item may have changed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // getItem() returns null for positions out of range, so such rows show empty text instead
        // of throwing.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        // Only the row at the cursor is activated and every other row is cleared, which matters
        // because holders are recycled between positions.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.item_title);
            description = (TextView) itemView.findViewById(R.id.item_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition() can be RecyclerView.NO_POSITION (-1) while an update is
                // pending, and the listener receives that value as it is.
                clickListener.onTrackClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onTrackContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
