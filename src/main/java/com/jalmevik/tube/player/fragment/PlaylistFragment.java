/*
 * Lists the saved playlists, lets the user create one, and opens a dialog with a playlist's songs
 * to play them or remove checked ones from it. All database work goes through DAOs from the shared
 * DatabaseManager session and runs on plain background threads, each posting its UI changes back
 * with runOnUiThread. Playlists are reloaded from the database on every onResume, replacing what
 * the adapter holds, while a newly created playlist is appended to the adapter directly. The
 * nameInput field links the create dialog's view to its button callback, so it is reassigned each
 * time that dialog is built.
 */
package com.jalmevik.tube.player.fragment;

import android.support.design.widget.FloatingActionButton;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.norledor.base.fragment.BaseFragment;
import com.norledor.base.utils.Logger;
import com.jalmevik.tube.mp3.player.R;
import com.jalmevik.tube.player.adapter.DialogSongAdapter;
import com.jalmevik.tube.player.adapter.PlaylistAdapter2;
import com.jalmevik.tube.player.entity.Playlist;
import com.jalmevik.tube.player.entity.PlaylistDao;
import com.jalmevik.tube.player.entity.Song;
import com.jalmevik.tube.player.entity.SongDao;
import com.jalmevik.tube.player.entity.SongPlaylistDao;
import com.jalmevik.tube.player.helper.DatabaseManager;
import com.norledor.base.utils.KeyboardUtils;
import com.jalmevik.tube.player.media_controller.PlayerCommands;

import java.util.ArrayList;
import java.util.List;

public class PlaylistFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private PlaylistAdapter2 playlistAdapter;

    private PlaylistDao playlistDao;

    private SongDao songDao;

    private SongPlaylistDao songPlaylistDao;

    /**
     * Points at the text field of the most recently built create dialog; onPositive reads it from
     * here.
     */
    private EditText nameInput;

    @Override
    protected void initViews(View view) {
        playlistDao = DatabaseManager.getInstance(activity).getDaoSession().getPlaylistDao();
        songPlaylistDao = DatabaseManager.getInstance(activity).getDaoSession().getSongPlaylistDao();
        songDao = DatabaseManager.getInstance(activity).getDaoSession().getSongDao();

        FloatingActionButton fab = view.findViewById(R.id.btnCreate);

        ListView listView = view.findViewById(R.id.lvList);

        fab.setOnClickListener(this);

        // Kept when the view is rebuilt, so the playlists already loaded stay visible until the
        // next reload replaces them.
        if (playlistAdapter == null) {
            playlistAdapter = new PlaylistAdapter2(activity, new ArrayList<Playlist>());
        }

        listView.setAdapter(playlistAdapter);

        listView.setOnItemClickListener(this);
    }

    @Override
    protected void bindData(View view) {

    }

    private void loadPlaylists() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread; a null result leaves the list as it was.
                final List<Playlist> list = playlistDao.loadAll();

                if (list != null) {
                    Logger.debug("loaded playlist: " + list.size());

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing before adding makes each resume a full replace instead of
                            // an append, so playlists are not listed twice.
                            playlistAdapter.clear();

                            for (Playlist p : list) {
                                playlistAdapter.add(p);
                            }

                            playlistAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });

        t.start();
    }

    @Override
    public void onResume() {
        super.onResume();

        loadPlaylists();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_playlist;
    }

    public static PlaylistFragment newInstance() {
        return new PlaylistFragment();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCreate:
                showCreateDialog();
                break;
        }
    }

    private void showCreateDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .title(R.string.add_new_playlist)
                .customView(R.layout.dialog_create_new_playlist, true)
                .positiveText(R.string.create)
                .negativeText(R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // Checked again on confirm: a name of only spaces trims to empty and
                        // nothing is created.
                        String name = nameInput.getEditableText().toString().trim();

                        if (!TextUtils.isEmpty(name)) {
                            KeyboardUtils.hideKeyboard(activity, nameInput);

                            createPlaylist(name);
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                    }
                });

        MaterialDialog dialog = builder.build();

        final View positiveButton = dialog.getActionButton(DialogAction.POSITIVE);

        nameInput = dialog.getCustomView().findViewById(R.id.ed_createPlayList);

        // The create button is only enabled while a name is entered
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Uses the same trim rule as onPositive, so a field holding "  " keeps the button
                // disabled.
                positiveButton.setEnabled(s.toString().trim().length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        dialog.show();

        // Set after show so the dialog opens with create disabled; the watcher turns it on with
        // the first non-blank character.
        positiveButton.setEnabled(false);
    }

    private void createPlaylist(final String name) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                final Playlist playlist = new Playlist();

                playlist.setName(name);
                // The row id returned by insert is stored on the object, so the later songs dialog
                // and deletes use the real id.
                playlist.setId(playlistDao.insert(playlist));

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Appended at the end instead of reloading, so it shows without another
                        // database read.
                        playlistAdapter.add(playlist);

                        playlistAdapter.notifyDataSetChanged();
                    }
                });
            }
        });

        t.start();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        showPlaylistSongs(playlistAdapter.getItem(position));
    }

    private void showPlaylistSongs(final Playlist playlist) {
        View dialogView = activity.getLayoutInflater().inflate(R.layout.view_dialog_list, null);
        final ListView listView = dialogView.findViewById(R.id.lvList);
        final TextView emptyView = dialogView.findViewById(R.id.tvEmptyView);

        final DialogSongAdapter dialogAdapter = new DialogSongAdapter(activity, new ArrayList<Song>());

        // The empty view shows the loading text until the query answers; if the query returns null
        // the text stays.
        emptyView.setText(R.string.loading);

        listView.setEmptyView(emptyView);

        listView.setAdapter(dialogAdapter);

        listView.setDivider(null);


        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // This runs while the dialog is already open, so rows fill in after it appears.
                final List<Song> songs = songDao.getSongs(playlist);

                if (songs != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (Song s : songs) {
                                dialogAdapter.add(s);
                            }

                            dialogAdapter.notifyDataSetChanged();

                            // Only once the query has finished does an empty result switch the
                            // text to the no-songs message.
                            if (songs.isEmpty()) {
                                emptyView.setText(getString(R.string.no_song_text));
                            }
                        }
                    });
                }
            }
        });

        t.start();

        new MaterialDialog.Builder(activity)
                .title(playlist.getName())
                .customView(dialogView, false)
                .positiveText(R.string.play)
                .negativeText(R.string.cancel)
                .neutralText(R.string.remove_song)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // Rows not loaded yet count as none, so pressing play before the query
                        // finishes gives the no-songs toast.
                        if (dialogAdapter.getCount() <= 0) {
                            Toast.makeText(activity, getString(R.string.no_song_text), Toast.LENGTH_SHORT).show();
                        } else {
                            // The whole playlist is queued, not only the checked songs; checking
                            // only picks the start.
                            ArrayList<Song> songs = new ArrayList<Song>();

                            int selectedPosition = -1;

                            // Playback starts at the first checked song
                            for (int i = 0; i < dialogAdapter.getCount(); i++) {
                                songs.add(dialogAdapter.getItem(i));

                                if (selectedPosition == -1) {
                                    if (dialogAdapter.getItem(i).isChecked()) {
                                        selectedPosition = i;
                                    }
                                }
                            }

                            // With five songs and rows 1 and 3 checked, selectedPosition is 1 and
                            // playback starts there; with none checked, -1 becomes 0.
                            PlayerCommands.setSongs(activity, songs, selectedPosition < 0 ? 0 : selectedPosition);
                        }

                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        // Read on the UI thread before the worker starts.
                        final List<Song> songs = dialogAdapter.getCheckedSongs();

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                for (Song s : songs) {
                                    // Removes the link between each checked song and this
                                    // playlist, given the song id and playlist id.
                                    songPlaylistDao.deleteSongPlaylist(s.getId(), playlist.getId());
                                }
                            }
                        }).start();

                        // Shown at once with the checked count, while the deletes may still be
                        // running.
                        Toast.makeText(activity, "delete " + songs.size() + " songs from " + playlist.getName(), Toast.LENGTH_SHORT).show();
                    }
                })
                .build()
                .show();
    }
}
