/*
 * Feeds a RecyclerView from a Playlist that may be null or swapped at any time. Each bind reads
 * the track at the row's position together with the playlist's current index and playerState, so a
 * change to either reaches the screen only when rows are bound again; setPlaylist is the shown way
 * to force that. Rows come from the layout id the caller passes in. Each row's click and
 * context-menu callbacks report the position it was last bound at.
 */
package com.jalnerex.LaguCintaBikinBaper;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: each shows its track's title and description, and the
 * playlist's current track is marked with the playback state. A tap on a row goes to the
 * screen's onItemClick, and a long press opens the screen's context menu for that row.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	/**
	 * Looks up the three views once for each inflated row; the layout passed as rowLayout must
	 * hold row_title, row_description and row_indicator, or a field stays null and binding throws
	 * a NullPointerException.
	 */
	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;
		final ImageView indicator;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			indicator = (ImageView) row.findViewById(R.id.row_indicator);
		}
	}

	private final Context context;
	private final OnItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	/**
	 * May be null; getItem then gives null and getItemCount gives 0, so no row is bound.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public AudioItem getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	/**
	 * notifyDataSetChanged rebinds every row, which also refreshes the indicator after the current
	 * track or player state changes within the same playlist.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The parent is passed so the row gets its layout params, and attachToRoot is false
		// because RecyclerView adds the row itself.
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, final int position) {
		// No null check is needed here: with a null playlist getItemCount is 0, so RecyclerView
		// never asks for a bind.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// The current track shows what the player does with it; a stopped player marks no row
		AudioService.PlaybackState state = playlist.playerState;
		if (position == playlist.getCurrentIndex() && state != null && state != AudioService.PlaybackState.Stopped) {
			// Playing shows the play icon and Paused the pause icon; any other state that is not
			// Stopped shows the sync icon.
			holder.indicator.setImageResource(state == AudioService.PlaybackState.Playing ? android.R.drawable.ic_media_play
					: state == AudioService.PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_popup_sync);
			holder.indicator.setVisibility(View.VISIBLE);
		} else {
			// Reset on every bind because holders are recycled and may still show another row's
			// icon; INVISIBLE keeps the icon's space, so rows line up.
			holder.indicator.setVisibility(View.INVISIBLE);
		}
		// Set again on each bind because the captured position belongs to this bind; it stays
		// valid only until the row is bound again.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clickListener.onItemClick(position);
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				menuListener.onCreateContextMenu(menu, position);
			}
		});
	}
}
