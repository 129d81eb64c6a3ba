/*
 * Lists the .mp3 files found under the folder of a file the user picks, and can hand the player
 * the list positioned at that picked file. The browse button opens FilePickerActivity once storage
 * permission is held; the returned path is saved in AppPreferences and pendingSelect is raised.
 * scanFolder walks that file's parent folder recursively on a background thread and reads
 * durations with MediaMetadataRetriever. It then swaps the result into songs on the UI thread,
 * where a raised pendingSelect picks the matching row and passes the list to PlayerCommands. A
 * scan runs on every resume and whenever a download broadcast carries status 0.
 */
package com.jalmevik.tube.player.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norledor.base.fragment.BaseFragment;
import com.norledor.base.utils.Logger;
import com.norledor.base.utils.PermissionUtils;
import com.jalmevik.tube.mp3.player.R;
import com.jalmevik.tube.player.adapter.SongAdapter;
import com.jalmevik.tube.player.entity.Song;
import com.jalmevik.tube.player.helper.AppPreferences;
import com.jalmevik.tube.player.media_controller.PlaybackControl;
import com.jalmevik.tube.player.media_controller.PlayerCommands;
import com.nbsp.materialfilepicker.ui.FilePickerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class MyDirectoryFragment extends BaseFragment implements View.OnClickListener, PlaybackControl {
    private ListView listView;
    private SongAdapter adapter;
    private ArrayList<Song> songs;
    private AppPreferences storage;
    /**
     * Set when a file has just been picked and cleared by the first scan that finishes afterwards.
     * Only that scan selects a row and passes the list to the player.
     */
    private boolean pendingSelect = false;

    @Override
    protected void initViews(View view) {
        listView = view.findViewById(R.id.listView);
        view.findViewById(R.id.browseBtn).setOnClickListener(this);
    }

    @Override
    protected void bindData(View view) {
        // storage is created here and read by onResume, the receiver and onActivityResult, so
        // those rely on bindData having run first.
        storage = new AppPreferences(activity);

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
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_my_directory;
    }

    public static MyDirectoryFragment newInstance() {
        return new MyDirectoryFragment();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.browseBtn:
                if(PermissionUtils.hasPermissions(activity, PermissionUtils.STORAGE_PERMISSIONS)) {
                    launchFilePicker();
                } else {
                    requestPermissions(PermissionUtils.STORAGE_PERMISSIONS, 1);
                }
                break;
        }
    }

    private void launchFilePicker() {
        try {
            // Request code 1 is matched in onActivityResult; a missing picker activity is only
            // logged.
            startActivityForResult(new Intent(activity, FilePickerActivity.class),
                    1);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode == 1) {
            if(PermissionUtils.verifyPermissions(grantResults)) {
                // On grant the picker opens at once, with no second tap on browse.
                launchFilePicker();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void scanFolder(final File folder) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The saved path is the picked file, so its parent folder is what gets
                    // scanned. The picked file is among the results when it ends in .mp3.
                    List<File> files = findMp3Files(folder.getParentFile());
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    final List<Song> list = new ArrayList<Song>();
                    for (File f : files) {
                        try {
                            Song song = new Song();
                            // The id is the path's String.hashCode widened to long, so it can be
                            // negative, and two paths can share one.
                            song.setId(f.getAbsolutePath().hashCode());

                            mmr.setDataSource(f.getAbsolutePath());
                            String durationStr = mmr
                                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            // The duration is in milliseconds, and a missing value becomes 0. A
                            // file whose metadata cannot be read throws, the empty catch skips it,
                            // and the loop goes on.
                            song.setDuration(TextUtils.isEmpty(durationStr) ? 0 : Integer.parseInt(durationStr));

                            song.setTitle(FilenameUtils.removeExtension(f.getName()));
                            song.setLocalPath(f.getAbsolutePath());
                            list.add(song);
                        } catch (Exception ex) {

                        }
                    }
                    try {
                        // One retriever serves every file and is released once, at the end.
                        mmr.release();
                    } catch (Exception ex) {

                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            songs.clear();
                            songs.addAll(list);
                            if(pendingSelect) {
                                pendingSelect = false;

                                // Song titles are file names without their extension, so the
                                // picked file is found by its own name stripped the same way. For
                                // example, picking /music/a/Song.mp3 looks for the title "Song".
                                // The first match wins, and no match falls back to row 0.
                                String name = FilenameUtils.removeExtension(folder.getName());
                                int selectedPosition = 0;
                                for(int i=0; i<list.size(); i++) {
                                    if(name.equals(list.get(i).getTitle())) {
                                        selectedPosition = i;
                                        break;
                                    }
                                }
                                adapter.setSelectedPosition(selectedPosition);

                                // The full new list goes to the player with the chosen index, just
                                // as a tap on that row would send it.
                                PlayerCommands.setSongs(activity, songs, selectedPosition);
                            }

                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }).start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.error("onActivityResult");
        switch (requestCode) {
            case 1:
                Logger.error("Same request code");
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Logger.error("onActivityResult request ok");
                    // For a missing extra, String.valueOf gives the text "null" rather than a null
                    // reference.
                    String filePath = String.valueOf(data.getStringExtra("result_file_path"));
                    File folder = new File(filePath);
                    if(folder != null) storage.setFolder(folder);

                    // No scan starts here. onResume, which follows the activity result, reads the
                    // saved folder and scans, and that scan consumes pendingSelect.
                    pendingSelect = true;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Searches subfolders depth-first, and unreadable folders add nothing. The suffix test is
     * case-sensitive, so "a.MP3" is not found.
     */
    private List<File> findMp3Files(File folder) {
        List<File> result = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    result.addAll(findMp3Files(f));
                } else if (f.getName().endsWith(".mp3")) {
                    result.add(f);
                }
            }
        }

        return result;
    }

    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            intent.setExtrasClassLoader(getClass().getClassLoader());
            if("com.jalmevik.tube.mp3.playeraction.download.status.update".equals(action)) {
                Song song = intent.getParcelableExtra("song");

                int status = intent.getIntExtra("downloadStatus", -3);
                // Only status 0 triggers a rescan of the saved folder, which picks up newly
                // finished files; other statuses are ignored.
                if(status == 0) {
                    File folder = storage.getFolder();
                    if (folder != null) {
                        scanFolder(folder);
                    }
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jalmevik.tube.mp3.playeraction.download.status.update");
        // Paired with unregisterReceiver in onPause, and the two must stay balanced.
        activity.registerReceiver(downloadReceiver, filter);

        File folder = storage.getFolder();
        if(folder != null) {
            // Rescans on every resume, so files added or removed while the screen was away show
            // up.
            scanFolder(folder);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        activity.unregisterReceiver(downloadReceiver);
    }
}
