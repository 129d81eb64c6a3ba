/*
 * Feeds the player's queue list from a list of Song through BaseArrayAdapter's holder scheme: the
 * holder keeps the views that bindViews finds, and setPosition fills them for one song.
 * Highlighting is by index, so when the playing song changes the caller sets the new index and
 * then refreshes the list.
 */
package com.jalmevik.tube.player.adapter;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.norledor.base.adapter.BaseArrayAdapter;
import com.jalmevik.tube.mp3.player.R;
import com.jalmevik.tube.player.entity.Song;
import com.jalmevik.tube.player.helper.SongActions;

import java.util.List;

/**
 * Rows of the player's queue, highlighting the song that is playing. The rows have no menu.
 */
public class PlayingListAdapter extends BaseArrayAdapter<Song> {
	/**
	 * -1 means no row is highlighted.
	 */
	private int selectedPosition = -1;

	public PlayingListAdapter(Activity activity, List<Song> list) {
		super(activity, R.layout.item_local_song, list);
	}

	@Override
	protected ViewHolder createViewHolder() {
		return new PlayingViewHolder();
	}

	/**
	 * Set the playing position. The caller refreshes the list.
	 */
	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}

	private class PlayingViewHolder implements ViewHolder {
		TextView titleView;
		TextView durationView;

		@Override
		public void bindViews(View convertView) {
			titleView = convertView.findViewById(R.id.song_title);
			durationView = convertView
					.findViewById(R.id.song_duration);
			// item_local_song carries a menu button, and this holder gives it no listener, so
			// hiding it is what keeps queue rows without a menu.
			convertView.findViewById(R.id.popup_button).setVisibility(View.GONE);
		}

		@Override
		public void setPosition(int position) {
			Song song = getItem(position);
			titleView.setText(song.getTitle());
			// Duration is in milliseconds (see Song) and is unboxed to int for formatDuration.
			durationView.setText(SongActions.formatDuration(song.getDuration()
					.intValue()));

			// This compares indexes, so with the default -1 every row is grey, and after the list
			// is reordered the highlight stays on whatever song now sits at the old index until
			// the position is set again.
			int color = ContextCompat.getColor(activity,
					selectedPosition == position ? R.color.main_color : R.color.grey_800);
			titleView.setTextColor(color);
			durationView.setTextColor(color);
		}
	}
}
