/*
 * Binds each track of a Playlist to an inflated playlist_item row, showing the current track's
 * title bold, in the accent colour and with the row activated. Taps and context-menu requests are
 * passed on to the two listeners with the row's adapter position. setPlaylist swaps the list and
 * redraws every row. While the playlist is null, getItemCount is 0, so RecyclerView binds no rows.
 */
package com.dranelix.LaguRepublikOffline;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, with the current track marked.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Receives the adapter position of the tapped row.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Called while the long-pressed row's context menu is being built; the implementer adds the
     * menu items and gets the row's position.
     */
    public interface ItemLongClickListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemLongClickListener longClickListener;
    /**
     * Resolved once in the constructor, so a later theme change does not reach rows bound
     * afterwards.
     */
    private final int currentColor;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemLongClickListener longClickListener,
                           Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.playlist = playlist;

        // The current track's title takes the theme's accent colour.
        TypedValue value = new TypedValue();
        // Only a plain colour int in the theme is used. An unset attribute, or a value whose type
        // lies outside the colour int range, falls back to holo_blue_dark.
        if (context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
            && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            currentColor = value.data;
        } else {
            currentColor = ContextCompat.getColor(context, android.R.color.holo_blue_dark);
        }
    }

    /**
     * The old and new lists are not compared, so every row is rebound. Null is accepted and leaves
     * the list empty.
     */
    public void setPlaylist(Playlist p) {
        playlist = p;
        notifyDataSetChanged();
    }

    /**
     * Returns null without a playlist; otherwise returns whatever Playlist.getItem gives for the
     * position.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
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
        // RecyclerView binds only positions below getItemCount, so the playlist is non-null
        // whenever this runs.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);

        holder.title.setText(item.title);
        // A null typeface with a style picks the default family in bold or normal.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Rows are recycled, so both branches must set the colour; otherwise a row that once
        // showed the current track would keep the accent colour.
        if (current) {
            holder.title.setTextColor(currentColor);
        } else {
            holder.title.setTextColor(holder.titleColors);
        }

        // A null or empty description is hidden with GONE, which also removes the space it would
        // take in the row.
        if (item.description != null && item.description.length() > 0) {
            holder.description.setText(item.description);
            holder.description.setVisibility(View.VISIBLE);
        } else {
            holder.description.setVisibility(View.GONE);
        }

        // Activation is reset on every bind for the same recycling reason as the colour.
        holder.itemView.setActivated(current);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
        View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        /**
         * Captured from the freshly inflated title before any bind recolours it, so non-current
         * rows get back the layout's own colours.
         */
        final ColorStateList titleColors;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.item_title);
            description = view.findViewById(R.id.item_description);
            titleColors = title.getTextColors();
            view.setOnClickListener(this);
            // A long press shows the row's context menu, whose choices reach the activity's
            // onContextItemSelected.
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time and may be RecyclerView.NO_POSITION while the row
            // is being removed; the listener gets it as is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Only the row's position is added; what the menu holds is up to the listener.
            longClickListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
