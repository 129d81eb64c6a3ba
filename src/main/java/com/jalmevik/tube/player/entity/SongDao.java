/*
 * Maps Song to the SONG table for greenDAO's AbstractDao. Properties gives each field's column
 * index and name, createTable builds the matching schema, bindValues writes a Song into a
 * statement, and readKey and the two readEntity methods read a cursor row back. Every mapping uses
 * one column order, from _id at 0 to DOWNLOAD_STATUS at 8, counted from the start column passed in
 * as offset. getSongs adds a playlist lookup that joins through SongPlaylistDao's table.
 */
package com.jalmevik.tube.player.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import com.jalmevik.tube.player.helper.DatabaseManager;

import java.util.List;

/** 
 * DAO for table "SONG".
*/
public class SongDao extends AbstractDao<Song, Long> {

    public static final String TABLENAME = "SONG";

    /**
     * Properties of entity Song.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property's ordinal is its column index and must agree with createTable, bindValues
         * and the readEntity offsets. Only Id is the primary key, stored in the _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Title = new Property(1, String.class, "title", false, "TITLE");
        public final static Property Username = new Property(2, String.class, "username", false, "USERNAME");
        public final static Property Duration = new Property(3, Integer.class, "duration", false, "DURATION");
        public final static Property Artwork_url = new Property(4, String.class, "artwork_url", false, "ARTWORK_URL");
        public final static Property PlaybackCount = new Property(5, Integer.class, "playbackCount", false, "PLAYBACK_COUNT");
        public final static Property StreamingUrl = new Property(6, String.class, "streamingUrl", false, "STREAMING_URL");
        public final static Property LocalPath = new Property(7, String.class, "localPath", false, "LOCAL_PATH");
        public final static Property DownloadStatus = new Property(8, Integer.class, "downloadStatus", false, "DOWNLOAD_STATUS");
    }


    public SongDao(DaoConfig config) {
        super(config);
    }
    
    public SongDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists the statement reads CREATE TABLE IF NOT EXISTS 'SONG', which does
        // nothing when the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'SONG' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'TITLE' TEXT," + // 1: title
                "'USERNAME' TEXT," + // 2: username
                "'DURATION' INTEGER," + // 3: duration
                "'ARTWORK_URL' TEXT," + // 4: artwork_url
                "'PLAYBACK_COUNT' INTEGER," + // 5: playbackCount
                "'STREAMING_URL' TEXT," + // 6: streamingUrl
                "'LOCAL_PATH' TEXT," + // 7: localPath
                "'DOWNLOAD_STATUS' INTEGER);"); // 8: downloadStatus
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SONG'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Song entity) {
        // A reused statement keeps earlier bindings. Because a null field below skips its bind,
        // clearing first is what makes that column NULL and not the previous song's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Bind indices are 1-based, one above the Property ordinals: id, at ordinal 0, binds
            // at 1, and downloadStatus, at 8, binds at 9.
            stmt.bindLong(1, id);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(2, title);
        }
 
        String username = entity.getUsername();
        if (username != null) {
            stmt.bindString(3, username);
        }
 
        Integer duration = entity.getDuration();
        if (duration != null) {
            stmt.bindLong(4, duration);
        }
 
        String artwork_url = entity.getArtwork_url();
        if (artwork_url != null) {
            stmt.bindString(5, artwork_url);
        }
 
        Integer playbackCount = entity.getPlaybackCount();
        if (playbackCount != null) {
            stmt.bindLong(6, playbackCount);
        }
 
        String streamingUrl = entity.getStreamingUrl();
        if (streamingUrl != null) {
            stmt.bindString(7, streamingUrl);
        }
 
        String localPath = entity.getLocalPath();
        if (localPath != null) {
            stmt.bindString(8, localPath);
        }
 
        Integer downloadStatus = entity.getDownloadStatus();
        if (downloadStatus != null) {
            stmt.bindLong(9, downloadStatus);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is this entity's first column in the row. For a plain select it is 0, so _id is
        // read from column 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Song readEntity(Cursor cursor, int offset) {
        // Each column is tested with isNull first because getLong and getInt return primitives and
        // cannot give the null that the boxed fields allow.
        Song entity = new Song( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // title
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // username
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // duration
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // artwork_url
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // playbackCount
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // streamingUrl
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // localPath
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8) // downloadStatus
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Song entity, int offset) {
        // A stored row always has its _id, so the primitive setter gets no null.
        entity.setId(cursor.getLong(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUsername(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDuration(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setArtwork_url(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPlaybackCount(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setStreamingUrl(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setLocalPath(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setDownloadStatus(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
     }
    
    @Override
    protected Long updateKeyAfterInsert(Song entity, long rowId) {
        // After an insert, the SQLite row id becomes the entity's key. In this table that row id
        // is the _id value.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Song entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }

    /**
     * Loads the songs linked to the playlist through SONG_PLAYLIST. A song linked twice is
     * returned once.
     */
    public List<Song> getSongs(Playlist playlist) {
        // The last argument is the placeholder that the selection argument below fills with the
        // playlist's id.
        String sql = DatabaseManager.buildJoinQuery(TABLENAME, SongPlaylistDao.TABLENAME,
                Properties.Id.columnName, SongPlaylistDao.Properties.SongId.columnName,
                SongPlaylistDao.Properties.PlaylistId.columnName, "?");
        // rawQuery takes its arguments only as strings, so the id is passed as text.
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(playlist.getId())});
        // loadAllAndCloseCursor turns each row into a Song through readEntity and closes the
        // cursor afterwards, so the caller keeps no open cursor.
        return loadAllAndCloseCursor(cursor);
    }
    
}
