/*
 * Fills the device song list. Each row shows a title, a duration and, when getStatusText gives
 * text, a download state line. Its menu button opens a popup whose two items pass the song to
 * SongActions. Highlighting follows selectedPosition, which setPosition reads on each bind, so the
 * caller sets the position and then refreshes the list.
 */
package com.jalmevik.tube.player.adapter;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.norledor.base.adapter.BaseArrayAdapter;
import com.jalmevik.tube.mp3.player.R;
import com.jalmevik.tube.player.entity.Song;
import com.jalmevik.tube.player.helper.SongActions;

import java.util.List;

/**
 * Rows of songs kept on the device, each with the state of its download when it has one. The row
 * menu adds the song to playlists or deletes its file.
 */
public class SongAdapter extends BaseArrayAdapter<Song> {
	/**
	 * -1 means no row is highlighted.
	 */
	private int selectedPosition = -1;

	public SongAdapter(Activity activity, List<Song> list) {
		super(activity, R.layout.item_local_song, list);
	}

	@Override
	protected ViewHolder createViewHolder() {
		return new SongViewHolder();
	}

	/**
	 * Set item position as selected. The caller refreshes the list.
	 */
	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}

	/**
	 * Text for the download state: -3 queued, 1 downloading with its percent, 2 downloaded, -1 and
	 * -2 failed. No state or 0 gives null.
	 */
	private String getStatusText(Song song) {
		// A null status hides the status line in setPosition, and so does 0 or any code not
		// matched below.
		Integer status = song.getDownloadStatus();
		if (status == null) {
			return null;
		}
		switch (status) {
		case -3:
			return activity.getString(R.string.download_queued);
		case 1:
			// The song's percent fills the string's format argument, so a song at 42 shows the
			// downloading text with 42 in it.
			return activity.getString(R.string.downloading_percent, song.getPercent());
		case 2:
			return activity.getString(R.string.downloaded);
		case -1:
		case -2:
			return activity.getString(R.string.download_failed);
		default:
			return null;
		}
	}

	private class SongViewHolder implements ViewHolder {
		TextView titleView;
		TextView durationView;
		TextView statusView;
		View popupButton;

		@Override
		public void bindViews(View convertView) {
			titleView = convertView.findViewById(R.id.song_title);
			durationView = convertView
					.findViewById(R.id.song_duration);
			statusView = convertView.findViewById(R.id.song_status);
			popupButton = convertView.findViewById(R.id.popup_button);
		}

		@Override
		public void setPosition(int position) {
			final Song song = getItem(position);
			titleView.setText(song.getTitle());
			durationView.setText(SongActions.formatDuration(song.getDuration()
					.intValue()));

			String status = getStatusText(song);
			// The text is set even when it is null, so a recycled row drops the status of the song
			// it showed before. Visibility then follows the same null test.
			statusView.setText(status);
			statusView.setVisibility(status == null ? View.GONE : View.VISIBLE);

			int color = ContextCompat.getColor(activity,
					selectedPosition == position ? R.color.main_color : R.color.grey_800);
			titleView.setTextColor(color);
			durationView.setTextColor(color);

			// The listener is bound again on each bind, which ties the button to the song now at
			// this position and not to one the recycled row showed earlier.
			popupButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showPopupMenu(v, song);
				}
			});
		}

		private void showPopupMenu(View v, final Song song) {
			PopupMenu popupMenu = new PopupMenu(activity, v);
			popupMenu.inflate(R.menu.local_song_menu);
			popupMenu
					.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// The two known items return true to mark the click handled, and any
							// other id returns false.
							switch (item.getItemId()) {
							case R.id.item_add_playlist:
								SongActions.showAddToPlaylistDialog(activity, song);
								break;
							case R.id.item_delete:
								SongActions.confirmDelete(activity, song);
								break;
							default:
								return false;
							}
							return true;
						}
					});

			popupMenu.show();
		}
	}
}
