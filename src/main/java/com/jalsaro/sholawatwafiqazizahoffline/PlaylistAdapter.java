/*
 * Binds a Playlist to a RecyclerView: getItemCount and onBindViewHolder read the playlist held in
 * the public field, and each row made in onCreateViewHolder passes taps and long-press menus on to
 * the two listeners with the row's adapter position at that moment. Replacing the playlist through
 * setPlaylist redraws every row; assigning the field directly sends the view no change notice.
 */
package com.jalsaro.sholawatwafiqazizahoffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with title and description, and marks the
 * playlist's current track.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Told when a row is tapped.
     */
    public interface PlaylistItemListener {
        /**
         * Receives the row's adapter position as it is when the tap happens, so a recycled row
         * reports the track it shows now.
         */
        void onTrackSelected(int position);
    }

    /**
     * Builds the context menu of a long-pressed row.
     */
    public interface PlaylistMenuListener {
        void onCreateContextMenu(ContextMenu contextMenu, int position);
    }

    /**
     * Keeps the row's two text views so that each bind does not search the row layout again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
        }
    }

    /**
     * May be null, in which case getItemCount reports 0 rows and RecyclerView asks for no binds.
     */
    public Playlist playlist;

    private final LayoutInflater inflater;
    private final PlaylistItemListener itemListener;
    private final PlaylistMenuListener menuListener;

    public PlaylistAdapter(Context context, PlaylistItemListener itemListener,
                           PlaylistMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemListener = itemListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    /**
     * notifyDataSetChanged rebinds every row, which also moves the current-track mark to its new
     * row.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return ((playlist != null) ? playlist.getItemCount() : 0);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the row layout's layout params apply.
        final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.audio_playlist_row, parent, false));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens rather than captured here, because
                // one holder is reused for different tracks.
                itemListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return (holder);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Only reached for positions below getItemCount, so the playlist is non-null here.
        AudioItem item = playlist.getItem(position);

        holder.title.setText(item.title);
        holder.description.setText(item.description);

        // The status mark's tint shows on the current track's row only.
        holder.itemView.setActivated(playlist.isCurrent(position));
    }
}
