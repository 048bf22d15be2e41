/*
 * Binds a Playlist to a RecyclerView. The item count and rows come straight from the playlist, and
 * each row's activated state marks the playlist's current index. Each ViewHolder listens for taps
 * and context-menu creation on its row and forwards the adapter position to the listeners given to
 * the constructor. setPlaylist swaps the playlist and redraws every row. The adapter does not
 * observe the playlist, so after the current index changes its owner must notify the adapter for
 * the highlight to move.
 */
package com.mivorio.dev137436.app445421;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each, with the current track marked. A tap on a row
 * goes to the TrackClickListener; a long press opens the context menu that the TrackMenuListener
 * fills.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

	public interface TrackClickListener {
		void onTrackClick(int position);
	}

	public interface TrackMenuListener {
		void onCreateTrackMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final TrackMenuListener menuListener;
	/**
	 * The layout resource inflated for each row; it must contain views with ids row_title and
	 * row_description.
	 */
	private final int rowLayout;
	private Playlist playlist;

	public AudioListAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
			Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/** Shows another playlist (or none). */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// notifyDataSetChanged rebinds every row, and it is the only refresh this class starts on
		// its own.
		notifyDataSetChanged();
	}

	/** @return the track at the position, or null without a playlist or for a position outside it */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// With attachToRoot false, RecyclerView adds the row itself, while parent still supplies
		// the layout params.
		return new ViewHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = getItem(position);
		// A null item shows empty text, so a recycled row does not keep its earlier text.
		holder.title.setText(item != null ? item.title : "");
		holder.description.setText(item != null ? item.description : "");
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}

	final class ViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		ViewHolder(View row) {
			super(row);
			title = row.findViewById(R.id.row_title);
			description = row.findViewById(R.id.row_description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition can be NO_POSITION (-1) while the adapter is updating; the
			// listener receives it as it is.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			// The menu listener fills the menu for this position, which can also be NO_POSITION
			// during an update.
			menuListener.onCreateTrackMenu(menu, getAdapterPosition());
		}
	}
}
