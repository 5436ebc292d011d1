/*
 * Shows a playlist as RecyclerView rows. getItemCount and getItem read the held playlist and treat
 * a missing one as empty, while setPlaylist swaps it and redraws all rows. onCreateViewHolder
 * attaches click and context-menu listeners once per holder, and these look up the row's position
 * when the event fires. onBindViewHolder fills the texts and picks the marker from the playlist's
 * current index and player state.
 */
package com.taltevo.awing.jaipongsunda;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: title, description, and on the current row a marker that
 * follows the playlist's player state. The screens redraw it on every player state change.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnRowClickListener {
        void onRowClick(int position);
    }

    /** Fills an ordinary View context menu, so its items reach Activity.onContextItemSelected. */
    public interface OnRowContextMenuListener {
        void onCreateRowContextMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView marker;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            marker = (TextView) row.findViewById(R.id.row_marker);
        }
    }

    private final LayoutInflater inflater;
    private final OnRowClickListener clickListener;
    private final OnRowContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * Not final because setPlaylist replaces it; it may be null, which gives zero rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnRowClickListener clickListener,
            OnRowContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new playlist can differ in size and content.
        notifyDataSetChanged();
    }

    /** The item at a row, or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.itemAt(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time rather than captured at creation, because a
                // holder is reused for other rows; while the row is leaving it can be
                // RecyclerView.NO_POSITION (-1), and that value is passed on as is.
                clickListener.onRowClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                contextMenuListener.onCreateRowContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // An empty or null description is removed from the layout instead of leaving a blank line.
        holder.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);

        // 0 means no marker, since resource ids are never 0.
        int marker = 0;
        // No null check is needed here: rows are only bound for positions below getItemCount,
        // which is 0 without a playlist.
        if (playlist.isCurrentIndex(position)) {
            switch (playlist.playerState) {
                // Preparing shows the same marker as Playing; any other state shows none.
                case Preparing:
                case Playing:
                    marker = R.string.row_playing;
                    break;
                case Paused:
                    marker = R.string.row_paused;
                    break;
                default:
                    break;
            }
        }
        // setText with resource 0 would fail the lookup, so text is set only when a marker was
        // chosen; a reused holder's old marker is still hidden on the next line.
        if (marker != 0) {
            holder.marker.setText(marker);
        }
        holder.marker.setVisibility(marker != 0 ? View.VISIBLE : View.GONE);
    }
}
