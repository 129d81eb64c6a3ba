/*
 * Downloads queued songs one at a time on a background thread and records each result in the song
 * database. run keeps asking the DAO for a song whose download status is -2 or -3. It writes that
 * song to a temporary file, renames the file to its final path and stores status 2 with the local
 * path. A failure stores -1 or -2, depending on whether the network is up. Progress and results go
 * out as status broadcasts within the package. A static instance and the volatile isDownloading
 * flag let startDownloading start a thread only when none is running; run clears both when it
 * ends. deleteLocalSong sets currentSong to tell the download loop to stop fetching a song.
 */
package com.jalmevik.tube.player.media_controller;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;

import com.norledor.base.utils.Logger;
import com.jalmevik.tube.player.entity.Song;
import com.jalmevik.tube.player.entity.SongDao;
import com.jalmevik.tube.player.helper.DatabaseManager;
import com.jalmevik.tube.player.helper.InputUtils;
import com.jalmevik.tube.player.helper.SongActions;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class SongDownloader extends Thread implements PlaybackControl {

    // Variable
    private Context context;
    private DatabaseManager databaseHelper;
    private SongDao songDao;

    /**
     * True from startDownloading until run ends; stops a second thread from starting.
     */
    public static volatile boolean isDownloading = false;

    /**
     * A Thread can be started only once, so run sets this to null at the end and the next
     * startDownloading makes a new one.
     */
    private static SongDownloader instance;

    /**
     * deleteLocalSong writes it on the caller's thread and the download loop reads it; volatile
     * makes the write visible to the loop.
     */
    private volatile Song currentSong;

    public static SongDownloader getInstance(Context cxt) {
        if (instance == null) {
            instance = new SongDownloader(cxt);
        }
        return instance;
    }

    /**
     * Synchronized on the class, the same lock run takes to reset instance and isDownloading, so a
     * start cannot interleave with that reset.
     */
    public static synchronized SongDownloader startDownloading(Context cxt) {
        if (instance == null)
            instance = new SongDownloader(cxt);
        if (!isDownloading) {
            isDownloading = true;
            instance.start();
        }
        return instance;
    }

    private SongDownloader(Context cxt) {
        context = cxt.getApplicationContext();
        databaseHelper = DatabaseManager.getInstance(context);
        songDao = databaseHelper.getDaoSession().getSongDao();
    }

    @Override
    public void run() {
        super.run();
        isDownloading = true;
        while (true) {
            Song nextSong = findPendingSong();
            if (nextSong == null) {
                // no next song to download
                break;
            } else {
                // download song
                downloadSong(nextSong);
            }
            // A download that fails while offline is stored as -2, which findPendingSong selects
            // again. Without this check, the loop could pick the same song over and over.
            if (!InputUtils.isNetworkConnected(context)) {
                break;
            }
        }
        // Resetting under the class lock means a concurrent startDownloading sees either the
        // running thread or the cleared state, never a mix.
        synchronized (SongDownloader.class) {
            instance = null;
            isDownloading = false;
        }
    }

    public void deleteLocalSong(Song song) {
        currentSong = song;
        // A null song is only logged; nothing changes and no broadcast is sent.
        if (currentSong == null) {
            Logger.info("Can't find cancel song in db");
            return;
        }
        // dung dang tai, xoa muc tieu dang
        try {
            String fileLocalPath;
            // Uses the stored local path if there is one, otherwise builds the path the same way
            // downloadSong does, so both find the same file.
            if (!TextUtils.isEmpty(song.getLocalPath())) {
                fileLocalPath = song.getLocalPath();
            } else {
                fileLocalPath = SongActions.getSongFilePath(song, context);
            }

            //xoa file
            File sourceFile = new File(fileLocalPath);
            if (sourceFile.exists()) {
                sourceFile.delete();
                Logger.info("delete song in sdcard: " + song.getTitle());
                // After deleting, the path is rescanned so the media store reflects the removal,
                // and a scan-completed broadcast goes out when the scan finishes.
                MediaScannerConnection.scanFile(context,
                        new String[]{fileLocalPath}, new String[]{"audio/mp3",
                                "*/*"},
                        new MediaScannerConnection.MediaScannerConnectionClient() {
                            @Override
                            public void onMediaScannerConnected() {
                            }

                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                Intent scanCompleted = new Intent("com.jalmevik.tube.mp3.playeraction.media.scan.completed");
                                scanCompleted.setPackage(context.getPackageName());
                                context.sendBroadcast(scanCompleted);
                            }
                        });

                currentSong = null;
            }

            //xoa du lieu trong db
            song.setLocalPath("");
            // The empty path and status 0 are stored even when no file existed. The status
            // broadcast after the try goes out even if this update throws.
            song.setDownloadStatus(0);
            songDao.update(song);

        } catch (Exception e) {
            e.printStackTrace();
        }
        broadcastStatus(song, 0, 0);

    }

    /**
     * There are four outcomes. If the file already exists, it gets status 2 without using the
     * network. A finished download renames the temp file and sets status 2. A failure sets -1 or
     * -2. If deleteLocalSong names this song during the transfer, the method returns without
     * changing the status.
     */
    private void downloadSong(Song song) {

        int totalBytes = 0;
        String fileLocalPath;
        if (!TextUtils.isEmpty(song.getLocalPath())) {
            fileLocalPath = song.getLocalPath();
        } else {
            fileLocalPath = SongActions.getSongFilePath(song, context);
        }

        File sourceFile = new File(fileLocalPath);
        // An existing final file counts as downloaded; it is recorded and reported at 100 percent.
        if (sourceFile.exists()) {
            song.setLocalPath(fileLocalPath);
            song.setDownloadStatus(2);
            songDao.update(song);
            broadcastStatus(song, 100, 2);
            return;
        } else {
            // check temp file
            String filePath = SongActions.getDownloadFolder(context) + File.separator + "Temp";
            // Every download uses one temp path in the download folder, and any leftover file is
            // deleted first.
            File tempFile = new File(filePath);
            if (tempFile.exists()) {
                tempFile.delete();
            }
            FileOutputStream fileOutputstream = null;
            InputStream is = null;
            try {
                URL url = new URL(song.getStreamingUrl());
                URLConnection urlConnection = url.openConnection();
                urlConnection.setDoInput(true);

                // Without a positive Content-Length, 10 MiB is assumed only for the percentage, so
                // percent is an estimate and can pass 100 for larger files.
                if (urlConnection.getContentLength() > 0) {
                    totalBytes = urlConnection.getContentLength();
                } else {
                    totalBytes = 10 * 1024 * 1024; //10M
                }
                fileOutputstream = new FileOutputStream(tempFile);


                byte[] buffer = new byte[1024 * 4];
                is = urlConnection.getInputStream();
                int bytesRead = 0;
                int downloadedBytes = 0;

                int percent = 0, lastPercent = 0;
                broadcastStatus(song, percent, 1);
                while ((bytesRead = is.read(buffer)) > 0) {
                    // Checked before each chunk of up to 4 KiB is written. If this song was named,
                    // the partial temp file is closed and left in place, and the method returns. A
                    // request naming another song is cleared and ignored.
                    if (currentSong != null) {
                        if (currentSong.getId().equals(song.getId())) {
                            fileOutputstream.flush();
                            fileOutputstream.close();
                            currentSong = null;
                            return;
                        } else {
                            currentSong = null;
                        }
                    }

                    fileOutputstream.write(buffer, 0, bytesRead);
                    downloadedBytes = downloadedBytes + bytesRead;
                    // 100L makes the math use long, so 100 * downloadedBytes cannot overflow int;
                    // 3,000,000 of 6,000,000 bytes gives 300,000,000 / 6,000,000 = 50.
                    percent = (int) (100L * downloadedBytes / totalBytes);

                    // A broadcast goes out only when percent has grown by more than 5 since the
                    // last one, for example 0, then 6, then 12.
                    if (percent > lastPercent + 5) {
                        broadcastStatus(song, percent, 1);
                        lastPercent = percent;
                    }

                }

                fileOutputstream.flush();
                fileOutputstream.close();
                // The final path appears only after the whole stream is written, so the existence
                // check at the top never finds a partial download.
                tempFile.renameTo(sourceFile);
                song.setDownloadStatus(2);
                song.setLocalPath(fileLocalPath);
                songDao.update(song);

                broadcastStatus(song, 100, 2);

                MediaScannerConnection.scanFile(context,
                        new String[]{fileLocalPath}, new String[]{"audio/mp3",
                                "*/*"},
                        null);
                Logger.debug("Download success!");

            } catch (Exception e) {
                Logger.debug("Download failed!!");

                // update song status to fail
                if (InputUtils.isNetworkConnected(context)) {
                    // loi download khong phai la loi mang
                    song.setDownloadStatus(-1);
                } else {
                    // -2 is one of the statuses findPendingSong queues, so a download that failed
                    // offline is tried again on a later run; -1 is not queued.
                    song.setDownloadStatus(-2);
                }

                // A failed database write is ignored, so the broadcast below still reports the
                // status held in memory.
                try {
                    songDao.update(song);
                } catch (Exception e1) {
                }

                broadcastStatus(song, 0, song.getDownloadStatus());

            } finally {
                // closeQuietly ignores nulls and close errors, covering streams that an exception
                // left open; closing an already closed FileOutputStream does nothing.
                IOUtils.closeQuietly(is);
                IOUtils.closeQuietly(fileOutputstream);
            }
        }
    }

    /**
     * Each status report uses one action and carries the song, its percent and its status under
     * fixed keys.
     */
    private void broadcastStatus(Song song, int downloadPercent, int status) {
        Intent intentSend = new Intent("com.jalmevik.tube.mp3.playeraction.download.status.update");
        intentSend.setPackage(context.getPackageName());
        intentSend.putExtra("song", song);
        intentSend.putExtra("downloadPercent", downloadPercent);
        intentSend.putExtra("downloadStatus", status);
        context.sendBroadcast(intentSend);
    }

    private Song findPendingSong() {
        Song resultSong = null;
        // load from db
        List<Song> queueDownloads = songDao
                .queryBuilder()
                .whereOr(SongDao.Properties.DownloadStatus
                                .eq(-2),
                        SongDao.Properties.DownloadStatus
                                .eq(-3)).list();

        // Takes the first row of the result; the query sets no order, so when several songs are
        // queued the database decides which goes first.
        if (queueDownloads != null && queueDownloads.size() > 0) {
            resultSong = queueDownloads.get(0);
        } else {
            Logger.error("No next video to download");
        }

        return resultSong;
    }
}
