/*
 * Shows the songs in the song table whose download status is non-zero, keeps their progress
 * current from download broadcasts, and lets the user pick a new download folder. All setup
 * happens in initViews; bindData is empty. Each onResume registers the status receiver and reloads
 * from the database on a background thread, posting the result into the shared songs list on the
 * UI thread. Broadcasts patch that same list in place. The browse button opens
 * FolderSelectorDialog once storage permission is held, and the chosen folder is saved to
 * AppPreferences and shown in the label.
 */
package com.jalmevik.tube.player.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norledor.base.fragment.BaseFragment;
import com.norledor.base.utils.PermissionUtils;
import com.jalmevik.tube.mp3.player.R;
import com.jalmevik.tube.player.adapter.SongAdapter;
import com.jalmevik.tube.player.entity.Song;
import com.jalmevik.tube.player.entity.SongDao;
import com.jalmevik.tube.player.helper.AppPreferences;
import com.jalmevik.tube.player.helper.DatabaseManager;
import com.jalmevik.tube.player.helper.SongActions;
import com.jalmevik.tube.player.media_controller.PlaybackControl;
import com.jalmevik.tube.player.media_controller.PlayerCommands;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadFragment extends BaseFragment implements View.OnClickListener,
        FolderSelectorDialog.FolderSelectListener, PlaybackControl {
    private ListView listView;
    private ArrayList<Song> songs;
    private SongAdapter adapter;
    private TextView folderLabel;
    /**
     * DAO for the song table, taken from the shared DatabaseManager session; refreshList queries
     * it from its worker thread.
     */
    private SongDao songDao;

    @Override
    protected void initViews(View view) {
        songDao = DatabaseManager.getInstance(activity).getDaoSession().getSongDao();
        listView = view.findViewById(R.id.lvList);
        if(songs == null) songs = new ArrayList<>();
        adapter = new SongAdapter(activity, songs);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                PlayerCommands.setSongs(activity, songs, i);
                adapter.setSelectedPosition(i);
                adapter.notifyDataSetChanged();
            }
        });

        view.findViewById(R.id.browseBtn).setOnClickListener(this);

        folderLabel = view.findViewById(R.id.downloaded_location);
        // The label shows the folder SongActions reports when the view is built; onFolderSelected
        // rewrites it later.
        folderLabel.setText(getString(R.string.downloaded_folder) + " " + SongActions.getDownloadFolder(activity));
    }

    private void refreshList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Rows with download status 0 are excluded, and the rest come sorted by title,
                // ascending.
                final List<Song> list = songDao.queryBuilder()
                        .where(SongDao.Properties.DownloadStatus.notEq(0))
                        .orderAsc(SongDao.Properties.Title)
                        .list();
                List<Song> deletedList = new ArrayList<>();
                for(Song song : list) {
                    // A song with no stored local path falls back to the path SongActions derives
                    // for it.
                    String localPath = !TextUtils.isEmpty(song.getLocalPath()) ?
                            song.getLocalPath() : SongActions.getSongFilePath(song, activity);
                    // A missing file hides the song only when its status is 2; a song with any
                    // other non-zero status stays listed even without a file.
                    if(!new File(localPath).exists()) {
                        if(song.getDownloadStatus().intValue() == 2) {
                            deletedList.add(song);
                        }
                    }
                }
                if(!deletedList.isEmpty()) {
                    for(Song song : deletedList) {
                        // Removal waits until after the scan loop, because removing from list
                        // inside its for-each would throw ConcurrentModificationException.
                        list.remove(song);//not display deleted song
                    }
                }
                if(list != null) {
                    // Posting to the UI thread keeps the adapter's list from changing while it is
                    // drawn.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            songs.clear();
                            songs.addAll(list);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    protected void bindData(View view) {

    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jalmevik.tube.mp3.playeraction.download.status.update");
        activity.registerReceiver(downloadReceiver, filter);
        // Reloads on every resume, so returning to the screen replaces any broadcast-made changes
        // with what the database holds.
        refreshList();
    }

    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.setExtrasClassLoader(getClass().getClassLoader());
            String action = intent.getAction();
            if("com.jalmevik.tube.mp3.playeraction.download.status.update".equals(action)) {
                // A broadcast without this extra also reads as -3.
                int status = intent.getIntExtra("downloadStatus", -3);
                int downloadPercent = intent.getIntExtra("downloadPercent", 0);
                Song song = intent.getParcelableExtra("song");

                if(song != null) {
                    Song current = findSongById(song.getId());
                    // A song not yet listed is added only when status is -3, and any other status
                    // for it is dropped. A listed song takes the new status and percent, and
                    // status 0 removes it, just as refreshList never lists status 0.
                    if(current == null) {
                        if(status == -3) {
                            songs.add(song);
                        } else {
                            return;//ignore
                        }
                    } else {
                        current.setDownloadStatus(status);
                        current.setPercent(downloadPercent);
                        if (status == 0) {
                            songs.remove(current);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        activity.unregisterReceiver(downloadReceiver);
    }

    /**
     * Linear search by id that returns the first match, or null when none matches or songs is
     * null.
     */
    private Song findSongById(long id) {
        if(songs != null) {
            for(Song song : songs) {
                if(song.getId() == id) return song;
            }
        }

        return null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_download;
    }

    public static DownloadFragment newInstance() {
        return new DownloadFragment();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.browseBtn:
                if(PermissionUtils.hasPermissions(activity, PermissionUtils.STORAGE_PERMISSIONS)) {
                    new FolderSelectorDialog().showFor(this);
                } else {
                    // Request code 1 is handled in onRequestPermissionsResult, which only shows a
                    // toast on grant, so the user must tap browse again to open the dialog.
                    requestPermissions(PermissionUtils.STORAGE_PERMISSIONS, 1);
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode == 1) {
            if(PermissionUtils.verifyPermissions(grantResults)) {
                Toast.makeText(activity, "Please choose your folder that you want to change", Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onFolderSelected(File folder) {
        String absolutePath = folder.getAbsolutePath();
        AppPreferences.getInstance(activity).setDownloadFolder(absolutePath);
        folderLabel.setText(getString(R.string.downloaded_folder) + " " + absolutePath);
    }
}
