/*
 * Stores and reads the rows that link a song id to a playlist id, through greenDAO's AbstractDao.
 * The base class calls bindValues to write an entity into its insert or update statement, readKey
 * and readEntity to turn cursor rows back into entities, and updateKeyAfterInsert to hand the new
 * row id to the entity. Column positions must agree in three places: the Property ordinals, the
 * CREATE TABLE column order and the 1-based bind indexes. Two query-builder deletes remove links
 * by song and playlist, or by playlist alone.
 */
package com.jalmevik.tube.player.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "SONG_PLAYLIST".
*/
public class SongPlaylistDao extends AbstractDao<SongPlaylist, Long> {

    /**
     * The same literal appears in createTable and dropTable, so a rename has to change all three.
     */
    public static final String TABLENAME = "SONG_PLAYLIST";

    /**
     * Properties of entity SongPlaylist.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column's position in a row, which readKey and readEntity add
         * to the cursor offset; true marks "_id" as the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property SongId = new Property(1, Long.class, "songId", false, "SONG_ID");
        public final static Property PlaylistId = new Property(2, Long.class, "playlistId", false, "PLAYLIST_ID");
    }


    public SongPlaylistDao(DaoConfig config) {
        super(config);
    }
    
    public SongPlaylistDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With IF NOT EXISTS, running this on a database that already has the table does nothing
        // instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // There is no unique or foreign key constraint, so the same song and playlist pair can be
        // stored more than once. '_id' INTEGER PRIMARY KEY is SQLite's rowid, so inserting with a
        // null id makes SQLite choose the id.
        db.execSQL("CREATE TABLE " + constraint + "'SONG_PLAYLIST' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'SONG_ID' INTEGER," + // 1: songId
                "'PLAYLIST_ID' INTEGER);"); // 2: playlistId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SONG_PLAYLIST'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, SongPlaylist entity) {
        // The statement is reused, and a null field is simply not bound, so clearing first makes a
        // null field go in as NULL rather than as the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Bind indexes are 1-based, one above the Property ordinal: id 1, songId 2, playlistId
            // 3.
            stmt.bindLong(1, id);
        }
 
        Long songId = entity.getSongId();
        if (songId != null) {
            stmt.bindLong(2, songId);
        }
 
        Long playlistId = entity.getPlaylistId();
        if (playlistId != null) {
            stmt.bindLong(3, playlistId);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets this entity's columns start after other columns in a joined cursor; a
        // NULL _id gives null, not 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public SongPlaylist readEntity(Cursor cursor, int offset) {
        // Each column is checked for NULL before getLong, since getLong would turn NULL into 0.
        SongPlaylist entity = new SongPlaylist( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // songId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2) // playlistId
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, SongPlaylist entity, int offset) {
        // Fills an existing entity in place, in the same column order as the constructor form.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSongId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setPlaylistId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
     }
    
    @Override
    protected Long updateKeyAfterInsert(SongPlaylist entity, long rowId) {
        // Gives the entity the id SQLite chose. For example, inserting an entity with a null id
        // that gets rowid 5 sets its id to 5, so a later update or delete by key finds the row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(SongPlaylist entity) {
        // A null entity yields a null key rather than a NullPointerException.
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

    /** Removes every link of the song to the playlist. */
    public void deleteSongPlaylist(Long songId, Long playlistId) {
        // Both conditions must hold, and every matching row is deleted, duplicates included. The
        // rows' cached entities are not detached from the DAO's identity scope.
        queryBuilder().where(Properties.SongId.eq(songId), Properties.PlaylistId.eq(playlistId))
                .buildDelete().executeDeleteWithoutDetachingEntities();
    }

    /** Removes all song links of the playlist. */
    public void deleteSongPlaylistBaseOnPlaylist(Long playlistId) {
        // Matches on the playlist alone, so every song's link to it goes; the songs' own rows are
        // not touched.
        queryBuilder().where(Properties.PlaylistId.eq(playlistId))
                .buildDelete().executeDeleteWithoutDetachingEntities();
    }
    
}
