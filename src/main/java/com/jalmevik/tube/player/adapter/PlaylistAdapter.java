/*
 * Lists playlists as check boxes and keeps each box's state on its Playlist, so
 * getCheckedPlaylists can read the choice back without the views. setPosition sets the box from
 * the playlist, and a click listener copies the box back to that same playlist.
 */
package com.jalmevik.tube.player.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;

import com.norledor.base.adapter.BaseArrayAdapter;
import com.jalmevik.tube.mp3.player.R;
import com.jalmevik.tube.player.entity.Playlist;

import java.util.ArrayList;
import java.util.List;

/**
 * Checkable playlist rows for the add-to-playlist dialog. A tap on the check box is kept in the
 * playlist's checked flag.
 */
public class PlaylistAdapter extends BaseArrayAdapter<Playlist> {

	public PlaylistAdapter(Activity activity, List<Playlist> list) {
		super(activity, R.layout.item_check, list);
	}

	@Override
	protected ViewHolder createViewHolder() {
		return new CheckViewHolder();
	}

	/**
	 * Playlists whose row is checked, in list order.
	 */
	public List<Playlist> getCheckedPlaylists() {
		// This reads every item, not just the rows on screen, so checked rows scrolled out of view
		// still count, and an empty adapter gives an empty list.
		List<Playlist> list = new ArrayList<Playlist>();
		for (int i = 0; i < getCount(); i++) {
			if (getItem(i).isChecked()) {
				list.add(getItem(i));
			}
		}
		return list;
	}

	private class CheckViewHolder implements ViewHolder {
		CheckBox checkBox;

		@Override
		public void bindViews(View convertView) {
			checkBox = convertView.findViewById(R.id.cbItem);
		}

		@Override
		public void setPosition(int position) {
			final Playlist playlist = getItem(position);
			checkBox.setText(playlist.getName());
			checkBox.setChecked(playlist.isChecked());
			// A new listener on each bind replaces the one a recycled row held, so a click updates
			// the playlist now shown.
			checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					playlist.setChecked(checkBox.isChecked());
				}
			});
		}
	}
}
