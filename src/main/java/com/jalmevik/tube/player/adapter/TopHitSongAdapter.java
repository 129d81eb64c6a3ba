/*
 * Shows top-hit songs as rows, each with an image loaded from its URL by ImageLoader, the song
 * name and the artist.
 */
package com.jalmevik.tube.player.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norledor.base.adapter.BaseArrayAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalmevik.tube.mp3.player.R;
import com.jalmevik.tube.player.entity.TopHitSong;

import java.util.List;

public class TopHitSongAdapter extends BaseArrayAdapter<TopHitSong> {

	public TopHitSongAdapter(Activity activity, List<TopHitSong> list) {
		super(activity, R.layout.item_hit_song, list);
	}

	@Override
	protected ViewHolder createViewHolder() {
		return new TopHitSongViewHolder();
	}

	private class TopHitSongViewHolder implements ViewHolder {
		ImageView thumbView;
		TextView titleView;
		TextView artistView;

		@Override
		public void bindViews(View convertView) {
			thumbView = convertView.findViewById(R.id.song_thumb);
			titleView = convertView.findViewById(R.id.song_title);
			artistView = convertView.findViewById(R.id.artist);
		}

		@Override
		public void setPosition(int position) {
			// Every field of the row is set on each bind, so a recycled row shows nothing from the
			// item it held before.
			TopHitSong topHitSong = getItem(position);
			ImageLoader.getInstance().displayImage(topHitSong.getImageUrl(),
					thumbView);
			titleView.setText(topHitSong.getSongName());
			artistView.setText(topHitSong.getArtist());
		}
	}
}
