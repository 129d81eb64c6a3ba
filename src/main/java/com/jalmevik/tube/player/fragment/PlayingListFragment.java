/*
 * Shows the player's current queue in a list and keeps the playing song highlighted. A receiver
 * registered on the hosting activity in onCreate listens for two broadcasts: one replaces the
 * whole list and its selection, the other only moves the selection and scroll position. Tapping a
 * row sends a play command with that row's position, so the rows must stay in the same order as
 * the player's queue. The receiver stays registered until onDestroy.
 */
package com.jalmevik.tube.player.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norledor.base.fragment.BaseFragment;
import com.norledor.base.utils.Logger;
import com.jalmevik.tube.mp3.player.R;
import com.jalmevik.tube.player.adapter.PlayingListAdapter;
import com.jalmevik.tube.player.entity.Song;
import com.jalmevik.tube.player.media_controller.PlaybackControl;
import com.jalmevik.tube.player.media_controller.PlayerCommands;

import java.util.ArrayList;

public class PlayingListFragment extends BaseFragment implements PlaybackControl {

    private ListView listView;

    /**
     * Filled only by the song receiver; it starts empty when the views are built.
     */
    protected PlayingListAdapter playingAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        registerActions();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_playing_list;
    }

    @Override
    protected void initViews(View view) {
        listView = view.findViewById(R.id.lvList);

        playingAdapter = new PlayingListAdapter(activity, new ArrayList<Song>());

        listView.setAdapter(playingAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position doubles as the queue index, which holds because the rows are
                // exactly the list from the last set-songs broadcast.
                PlayerCommands.playAtPosition(activity, position);
            }
        });
    }

    @Override
    protected void bindData(View view) {

    }

    private void registerActions() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.jalmevik.tube.mp3.playeraction.media.controller.set.songs");
        filter.addAction("com.jalmevik.tube.mp3.playeraction.media.song.information");

        // Registered on the activity, not the view, so it lives on across view rebuilds; onDestroy
        // holds the matching unregister.
        activity.registerReceiver(songReceiver, filter);
    }

    private BroadcastReceiver songReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Lets the Song parcelables in the extras be unpacked with the app's own class loader.
            intent.setExtrasClassLoader(this.getClass().getClassLoader());

            if ("com.jalmevik.tube.mp3.playeraction.media.controller.set.songs".equals(action)) {
                Logger.info("ACTION_CONTROLLER_SET_SONGS in activity");
                ArrayList<Song> songs = intent.getParcelableArrayListExtra("songsList");
                // A missing position extra falls back to the first song.
                int songPosition = intent.getIntExtra("songPosition", 0);

                // A broadcast that arrives before initViews has no adapter yet and is skipped, in
                // either branch.
                if (songs != null && playingAdapter != null) {
                    // The old queue is dropped first so the adapter ends up holding exactly the
                    // broadcast list, with no leftovers.
                    playingAdapter.clear();

                    for (Song s : songs) {
                        playingAdapter.add(s);
                    }

                    playingAdapter.setSelectedPosition(songPosition);

                    listView.smoothScrollToPosition(songPosition);

                    playingAdapter.notifyDataSetChanged();
                }
            } else if ("com.jalmevik.tube.mp3.playeraction.media.song.information".equals(action)) {
                Logger.info("ACTION_SONG_INFORMATION in activity");
                // Only the selection moves here; the rows stay as the last set-songs broadcast
                // left them.
                int songPosition = intent.getIntExtra("songPosition", 0);

                if (playingAdapter != null) {
                    playingAdapter.setSelectedPosition(songPosition);

                    listView.smoothScrollToPosition(songPosition);

                    playingAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; catching it keeps teardown going.
            activity.unregisterReceiver(songReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
