package com.jalmevik.tube.player.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;

import com.norledor.base.adapter.BaseArrayAdapter;
import com.jalmevik.tube.mp3.player.R;
import com.jalmevik.tube.player.entity.Song;

import java.util.ArrayList;
import java.util.List;

/**
 * Checkable song rows for the playlist dialogs. A tap on the check box is kept in the song's
 * checked flag.
 */
public class DialogSongAdapter extends BaseArrayAdapter<Song> {

	public DialogSongAdapter(Activity activity, List<Song> list) {
		super(activity, R.layout.item_check, list);
	}

	@Override
	protected ViewHolder createViewHolder() {
		return new CheckViewHolder();
	}

	/**
	 * Songs whose row is checked, in list order.
	 */
	public List<Song> getCheckedSongs() {
		List<Song> list = new ArrayList<Song>();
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
			final Song song = getItem(position);
			checkBox.setText(song.getTitle());
			checkBox.setChecked(song.isChecked());
			checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					song.setChecked(checkBox.isChecked());
				}
			});
		}
	}
}
