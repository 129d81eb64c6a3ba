/*
 * Shows songs as rows with artwork, title, formatted duration and playback count. The row whose
 * position equals selectedPosition is drawn in the main colour and every other row in grey. Each
 * row's popup button opens a menu that passes "add to playlist" or "download" to SongActions, but
 * only while storage permissions are held; otherwise the click requests those permissions and
 * shows no menu.
 */
package com.jalmevik.tube.player.adapter;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norledor.base.adapter.BaseArrayAdapter;
import com.norledor.base.utils.PermissionUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalmevik.tube.mp3.player.R;
import com.jalmevik.tube.player.entity.Song;
import com.jalmevik.tube.player.helper.SongActions;

import java.util.List;

public class SongAdapter2 extends BaseArrayAdapter<Song> {
	/**
	 * Positions start at 0, so the initial -1 means no row is highlighted.
	 */
	private int selectedPosition = -1;
	public SongAdapter2(Activity activity, List<Song> list) {
		super(activity, R.layout.item_song, list);
	}

	@Override
	protected ViewHolder createViewHolder() {
		return new SongViewHolder();
	}
	
	/**
	 * Set item position as selected.
	 * 
	 * @param selectedPosition
	 *            selected position.
	 */
	public void setSelectedPosition(int selectedPosition) {
		// Only stores the value; rows change colour when they are next bound through setPosition.
		this.selectedPosition = selectedPosition;
	}

	private class SongViewHolder implements ViewHolder {
		ImageView thumbView;
		TextView titleView;
		TextView durationView;
		TextView playbackCountView;
		View popupButton;
		ImageView durationIcon;
		ImageView playbackIcon;
		@Override
		public void bindViews(View convertView) {
			thumbView = convertView.findViewById(R.id.song_thumb);
			titleView = convertView.findViewById(R.id.song_title);
			durationView = convertView
					.findViewById(R.id.song_duration);
			playbackCountView = convertView
					.findViewById(R.id.playback_count);
			popupButton = convertView.findViewById(R.id.popup_button);
			durationIcon = convertView.findViewById(R.id.ic_duration);
			playbackIcon = convertView.findViewById(R.id.ic_playback);
		}

		@Override
		public void setPosition(int position) {
			final Song song = getItem(position);
			titleView.setText(song.getTitle());
			durationView.setText(SongActions.formatDuration(song.getDuration()
					.intValue()));
			ImageLoader.getInstance().displayImage(song.getArtwork_url(),
					thumbView);
			// A null playback count shows as "0". Otherwise "%,d" adds the default locale's
			// grouping separators, so 12345 becomes "12,345" in an English locale.
			if (song.getPlaybackCount() == null) {
				playbackCountView.setText(String.valueOf(0));
			} else {
				playbackCountView.setText(String.format("%,d",
						song.getPlaybackCount()));
			}

			// Both branches set all five colours, so a recycled row that was highlighted before is
			// reset to grey.
			if (selectedPosition == position) {
				titleView.setTextColor(ContextCompat.getColor(activity, R.color.main_color));
				durationView.setTextColor(ContextCompat.getColor(activity, R.color.main_color));
				playbackCountView.setTextColor(ContextCompat.getColor(activity, R.color.main_color));
				durationIcon.setColorFilter(ContextCompat.getColor(activity, R.color.main_color));
				playbackIcon.setColorFilter(ContextCompat.getColor(activity, R.color.main_color));
			} else {
				titleView.setTextColor(ContextCompat.getColor(activity, R.color.grey_800));
				durationView.setTextColor(ContextCompat.getColor(activity, R.color.grey_800));
				playbackCountView.setTextColor(ContextCompat.getColor(activity, R.color.grey_800));
				durationIcon.setColorFilter(ContextCompat.getColor(activity, R.color.grey_800));
				playbackIcon.setColorFilter(ContextCompat.getColor(activity, R.color.grey_800));
			}

			popupButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without storage permissions the menu is not shown; the permissions are
					// requested with request code 1, and the user has to tap the button again once
					// they are granted.
					if (PermissionUtils.hasPermissions(activity,
							PermissionUtils.STORAGE_PERMISSIONS)) {
						showPopupMenu(v, song);
					} else {
						ActivityCompat.requestPermissions(activity,
								PermissionUtils.STORAGE_PERMISSIONS,
								1);
					}
				}
			});
		}

		private void showPopupMenu(View v, final Song song) {
			PopupMenu popupMenu = new PopupMenu(activity,v);
			popupMenu.inflate(R.menu.music_search_fragment_menu);
			popupMenu
					.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// Only the add-to-playlist and download ids are handled and consume
							// the click; any other id returns false.
							switch (item.getItemId()) {
							case R.id.item_add_playlist:
								SongActions
										.showAddToPlaylistDialog(activity, song);
								break;
							case R.id.item_download:
								SongActions.confirmDownload( activity, song);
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
