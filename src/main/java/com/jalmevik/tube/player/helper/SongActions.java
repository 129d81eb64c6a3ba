/*
 * Static helpers around songs: working out where downloads go and which file a song maps to,
 * formatting durations, and showing confirmation dialogs. The dialogs queue a download, clear a
 * download, or link a song to playlists. Dialog callbacks run on the UI thread and move database
 * work onto new threads that use the shared DaoSession from DatabaseManager. Download and delete
 * update the stored song's download status and hand off to SongDownloader; download also
 * broadcasts the updated song. The add-to-playlist dialog loads playlists in the background and
 * fills its adapter back on the UI thread.
 */
package com.jalmevik.tube.player.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.norledor.base.utils.Logger;
import com.jalmevik.tube.mp3.player.R;
import com.jalmevik.tube.player.adapter.PlaylistAdapter;
import com.jalmevik.tube.player.entity.Playlist;
import com.jalmevik.tube.player.entity.PlaylistDao;
import com.jalmevik.tube.player.entity.Song;
import com.jalmevik.tube.player.entity.SongDao;
import com.jalmevik.tube.player.entity.SongPlaylist;
import com.jalmevik.tube.player.entity.SongPlaylistDao;
import com.jalmevik.tube.player.media_controller.SongDownloader;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Contains actions on song
 * download: create download path for song
 */
public class SongActions {

    /**
     * Builds <public Music directory>/<app name>, creating both levels as needed. The mkdirs and
     * mkdir results are ignored, so folders that already exist are fine. Returns an empty string
     * if an exception occurs before the path is set.
     */
    private static String getDownloadDirectory(Context context) {

        String downloadsDirectoryPath = "";

        File downloadsDirectory = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);

        try {

            downloadsDirectory.mkdirs();
            File downloadsMp3Directory = new File(
                    downloadsDirectory.getAbsoluteFile() + File.separator + context
                            .getString(R.string.app_name));
            downloadsMp3Directory.mkdir();
            downloadsDirectoryPath = downloadsMp3Directory.getAbsolutePath();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return downloadsDirectoryPath;
    }

    public static String getSongFilePath(Song song, Context context) {
        // Example: a title of "AC/DC Live" with a download folder F gives F/AC_DC Live.mp3.
        return getDownloadFolder(context) + File.separator + toFileName(song.getTitle()) + ".mp3";
    }

    private static String toFileName(String title) {
        // String.valueOf turns a null title into "null". Slash, backslash, the platform separator
        // and NUL all become underscores, so the title stays a single path segment.
        return String.valueOf(title).replace('/', '_').replace('\\', '_')
                .replace(File.separatorChar, '_').replace('\0', '_');
    }

    public static String getDownloadFolder(Context context) {

        // A stored user choice wins. An empty or missing value falls back to the default
        // directory, which is created again on every fallback call.
        String path = AppPreferences.getInstance(context).getDownloadFolder();

        if (TextUtils.isEmpty(path)) {
            path = getDownloadDirectory(context);
        }

        return path;
    }

    /**
     * Takes milliseconds. Example: 245900 ms is 245 s, which gives "04:05". Minutes are not rolled
     * into hours, so 3725000 ms gives "62:05". The "00" pattern pads to at least two digits but
     * never truncates.
     */
    public static String formatDuration(int duration) {

        DecimalFormat formatD = new DecimalFormat("00");

        int totalSeconds = duration / 1000;
        int minute = totalSeconds / 60;
        int second = totalSeconds % 60;

        return "" + formatD.format(minute) + ":" + formatD.format(second);
    }

    public static void confirmDownload(final Context context, final Song song) {
        new MaterialDialog.Builder(context).title(context.getString(R.string.download)).content(
                context.getString(R.string.download_song_confirm_message) + ": " + song.getTitle())
                .positiveText(context.getString(R.string.yes))
                .negativeText(context.getString(R.string.no))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        // The toast shows the target folder before the background work starts.
                        Toast.makeText(context, context
                                .getString(R.string.downloaded_folder) + ": " + getDownloadFolder(context), Toast.LENGTH_SHORT).show();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                // The stored copy is looked up first so an existing row is updated
                                // in place instead of being inserted again.
                                SongDao songDao = DatabaseManager.getInstance(context).getDaoSession().getSongDao();
                                Song tmp = songDao.loadByRowId(song.getId());
                                // Receivers of this action get the song, with its new status, as
                                // the "song" extra.
                                Intent updateStatusIntent = new Intent("com.jalmevik.tube.mp3.playeraction.download.status.update");
                                // -3 marks the song as waiting to be downloaded
                                if(tmp !=null) {
                                    tmp.setDownloadStatus(-3);
                                    songDao.update(tmp);
                                    updateStatusIntent.putExtra("song", tmp);
                                } else {
                                    song.setDownloadStatus(-3);
                                    try {
                                        // An insert failure is swallowed; the broadcast and the
                                        // downloader start still go ahead.
                                        songDao.insert(song);
                                    } catch (Exception ex){

                                    }

                                    updateStatusIntent.putExtra("song", song);
                                }
                                context.sendBroadcast(updateStatusIntent);
                                // Runs after the row has been written, so the download starts with
                                // the waiting status already saved.
                                SongDownloader.startDownloading(context);
                            }
                        }).start();
                    }
                }).show();

    }

    public static void confirmDelete(final Context context, final Song song) {
        new MaterialDialog.Builder(context).title(context.getString(R.string.delete))
                .cancelable(true).content(
                context.getString(R.string.delete_song_confirm_message) + ": " + song.getTitle())
                .positiveText(context.getString(R.string.yes))
                .negativeText(context.getString(R.string.no))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                SongDao songDao = DatabaseManager.getInstance(context).getDaoSession().getSongDao();
                                // For a stored song the row is updated before its local file is
                                // deleted.
                                Song tmp = songDao.loadByRowId(song.getId());
                                // 0 marks the song as not downloaded
                                if(tmp!=null) {
                                    tmp.setDownloadStatus(0);
                                    songDao.update(tmp);
                                    SongDownloader.getInstance(context).deleteLocalSong(tmp);
                                } else {
                                    song.setDownloadStatus(0);
                                    // For a song with no row, only the in-memory object's status
                                    // changes; nothing is written to the database.
                                    SongDownloader.getInstance(context).deleteLocalSong(song);
                                }
                            }
                        }).start();
                    }
                }).show();
    }

    public static void showAddToPlaylistDialog(final Activity activity, final Song song) {
        // All three DAOs come from the one shared session, so they share its identity scopes.
        final PlaylistDao playlistDao = DatabaseManager.getInstance(activity).getDaoSession().getPlaylistDao();
        final SongPlaylistDao songPlaylistDao = DatabaseManager.getInstance(activity).getDaoSession().getSongPlaylistDao();
        final SongDao songDao = DatabaseManager.getInstance(activity).getDaoSession().getSongDao();

        View contentView = activity.getLayoutInflater().inflate(R.layout.view_dialog_list, null);
        final ListView lvList = contentView.findViewById(R.id.lvList);
        final TextView emptyView = contentView.findViewById(R.id.tvEmptyView);
        final PlaylistAdapter adapter = new PlaylistAdapter(activity, new ArrayList<Playlist>());
        // The loading text stays until the background load finishes; it is replaced by the
        // no-playlist message only when the list is empty.
        emptyView.setText(activity.getString(R.string.loading));
// Set the empty view
        lvList.setEmptyView(emptyView);
        lvList.setAdapter(adapter);
        lvList.setDivider(null);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // loadAll runs off the UI thread, and the adapter is touched only inside
                // runOnUiThread.
                final List<Playlist> list = playlistDao.loadAll();
                Logger.info("all song: " + list.size());
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.clear();
                        if(list!=null) {
                            for(Playlist s : list){
                                // Loaded entities can be the same cached instances from earlier
                                // loads in the shared session, so earlier ticks are reset and
                                // every box starts unchecked.
                                s.setChecked(false);
                                adapter.add(s);
                            }
                            adapter.notifyDataSetChanged();
                            if(list.isEmpty()) {
                                emptyView.setText(activity
                                        .getString(R.string.no_playlist_message));
                            }
                        }

                    }
                });

            }
        }).start();
        new MaterialDialog.Builder(activity).title(activity.getString(R.string.add_to_playlist))
                .positiveText(activity.getString(R.string.add))
                .negativeText(activity.getString(R.string.cancel)).customView(contentView, false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // The checked playlists are read on the UI thread before the worker
                        // starts, so the worker uses this snapshot.
                        final List<Playlist> list = adapter.getCheckedPlaylists();

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Song tmp = songDao.loadByRowId(song.getId());
                                // A song with no row is inserted first, so the link rows below
                                // refer to a stored song.
                                if(tmp==null){
                                    songDao.insert(song);
                                }

                                // Each checked playlist gets its own SongPlaylist row. Existing
                                // links are not checked, so adding the same song to a playlist
                                // twice stores a second row.
                                for (Playlist p : list){
                                    SongPlaylist songPlaylist = new SongPlaylist();
                                    songPlaylist.setPlaylistId(p.getId());
                                    songPlaylist.setSongId(song.getId());
                                    long pkId = songPlaylistDao.insert(songPlaylist);
                                    songPlaylist.setId(pkId);
                                }
                            }
                        }).start();

                        // The toast appears right away whenever at least one playlist was checked,
                        // without waiting for the inserts to finish.
                        if(list!=null && !list.isEmpty()){
                            Toast.makeText(activity, activity.getString(R.string.song_added_to_playlist_message), Toast.LENGTH_SHORT).show();
                        }

                    }
                }).show();
    }

}
