/*
 * Lists the device's audio tracks from the MediaStore and, on a tap, hands the whole list and the
 * tapped position to PlayerCommands. bindData builds the adapter over the shared songs list. It
 * then either loads at once or asks for storage permission with request code 1, and a grant in
 * onRequestPermissionsResult triggers the same load. loadSongs runs the query on a background
 * thread into a local list and swaps it into songs on the UI thread, so the adapter's backing list
 * only changes there. While the fragment is resumed, a broadcast receiver reloads the list
 * whenever the scan-completed action arrives.
 */
package com.jalmevik.tube.player.fragment;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norledor.base.fragment.BaseFragment;
import com.norledor.base.utils.PermissionUtils;
import com.jalmevik.tube.mp3.player.R;
import com.jalmevik.tube.player.adapter.SongAdapter;
import com.jalmevik.tube.player.entity.Song;
import com.jalmevik.tube.player.media_controller.PlaybackControl;
import com.jalmevik.tube.player.media_controller.PlayerCommands;

import java.util.ArrayList;

public class AllMusicFragment extends BaseFragment implements PlaybackControl {
    private ListView listView;
    /**
     * Backing list shared with the adapter by reference, so it is cleared and refilled in place
     * rather than replaced. It is created only when null, so it survives the view being rebuilt.
     */
    private ArrayList<Song> songs;
    private SongAdapter adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_all_music;
    }

    @Override
    protected void initViews(View rootView) {
        listView = rootView.findViewById(R.id.lvList);
    }

    @Override
    protected void bindData(View rootView) {
        if (songs == null) songs = new ArrayList<>();
        adapter = new SongAdapter(activity, songs);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The full current list and the tapped index go to the player, and the adapter
                // then highlights that same row.
                PlayerCommands.setSongs(activity, songs, i);
                adapter.setSelectedPosition(i);
                adapter.notifyDataSetChanged();
            }
        });
        if(PermissionUtils.hasPermissions(activity, PermissionUtils.STORAGE_PERMISSIONS)) {
            loadSongs();
        } else {
            // Request code 1 is matched in onRequestPermissionsResult; if the user denies, the
            // list stays empty.
            requestPermissions(PermissionUtils.STORAGE_PERMISSIONS, 1);
        }
    }

    /**
     * Builds the result off the UI thread. A null cursor or an empty result leaves list empty,
     * which still clears songs when posted.
     */
    public void loadSongs() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Song> list = new ArrayList<>();
                ContentResolver musicResolver = activity.getContentResolver();
                Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                // A null projection, selection and sort order return every column of every
                // external audio row, in the provider's default order.
                Cursor musicCursor = musicResolver.query(musicUri, null, null, null, null);
                if (musicCursor != null && musicCursor.moveToFirst()) {
                    //get columns
                    int titleColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                    int idColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media._ID);
                    int artistColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                    int albumIdColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                    int durationColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                    //add songs to list
                    do {
                        // DATA holds the file path, which becomes the song's local path.
                        String data = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                        long thisId = musicCursor.getLong(idColumn);
                        long album = musicCursor.getLong(albumIdColumn);
                        String thisTitle = musicCursor.getString(titleColumn);
                        String thisArtist = musicCursor.getString(artistColumn);

                        int duration = musicCursor.getInt(durationColumn);
                        // DURATION is in milliseconds, so only tracks longer than five seconds are
                        // kept. A 4,500 ms or exactly 5,000 ms clip is skipped, while a 5,001 ms
                        // one is added.
                        if(duration > 5*1000) {
                            Song song = new Song();

                            song.setId(thisId);
                            song.setTitle(thisTitle);
                            song.setUsername(thisArtist);
                            song.setLocalPath(data);
                            song.setDuration(duration);

                            list.add(song);
                        }
                    }
                    while (musicCursor.moveToNext());
                }
                // The cursor is closed on both the filled and the empty path before results are
                // posted.
                if (musicCursor != null) musicCursor.close();

                // songs and the adapter are changed only here, on the UI thread, because the
                // adapter reads songs while drawing.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        songs.clear();
                        songs.addAll(list);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }



    /**
     * Attaches an empty arguments Bundle; nothing is read from it.
     */
    public static AllMusicFragment newInstance() {
        Bundle args = new Bundle();
        AllMusicFragment fragment = new AllMusicFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            intent.setExtrasClassLoader(getClass().getClassLoader());
            // The action string must match the one registered in onResume exactly.
            if("com.jalmevik.tube.mp3.playeraction.media.scan.completed".equals(action)) {
                loadSongs();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jalmevik.tube.mp3.playeraction.media.scan.completed");
        // Registered only while resumed. Each register here pairs with the unregister in onPause,
        // and unregistering a receiver that is not registered throws.
        activity.registerReceiver(scanReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        activity.unregisterReceiver(scanReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 1, the one bindData uses, is handled here; any other code goes to the
        // superclass.
        if(requestCode == 1) {
            if(PermissionUtils.verifyPermissions(grantResults)) {
                loadSongs();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
