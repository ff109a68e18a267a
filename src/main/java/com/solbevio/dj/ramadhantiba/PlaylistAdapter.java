/*
 * Shows a Playlist's items as RecyclerView rows and passes row taps and long presses to the two
 * listeners as adapter positions. The adapter keeps no copy of the items: it reads the count and
 * each item from the playlist whenever it is asked. Rows already bound change only when they are
 * bound again, for example after setPlaylist calls notifyDataSetChanged. A null playlist gives
 * zero rows.
 */
package com.solbevio.dj.ramadhantiba;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: each shows the item's title and description, and the current track's row
 * is activated and its title bold. A tap calls onItemClick(position), a long press opens the
 * row's context menu through onCreateItemContextMenu(menu, position).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * Not final, because setPlaylist swaps it; it may be null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context ctx, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(ctx);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound because the new list may differ in size and content.
        notifyDataSetChanged();
    }

    /** The item at a position, or null. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItemAt(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.getSize() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        // A null or empty description hides its view with GONE, so the row collapses to the title
        // alone.
        boolean hasDescription = item != null && item.description != null && !item.description.isEmpty();
        holder.description.setText(hasDescription ? item.description : "");
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        // isCurrentIndex is false for -1, so no row is highlighted when there is no current track.
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        // Activation and typeface are set in both branches because recycled holders keep the
        // previous row's look; a bold title would otherwise stay on a track that is no longer
        // current.
        holder.itemView.setActivated(current);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            // Listeners are set once per holder, and the position is read when the event happens,
            // so a recycled row reports its current position.
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) during layout changes;
                // Playlist.getItemAt returns null for it.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
