/*
 * Maps Playlist objects to rows of the PLAYLIST table, which has column 0 "_id" and column 1
 * "NAME". DaoMaster drives the static createTable and dropTable. The instance methods are
 * callbacks from the greenDAO base class: bindValues fills insert and update statements, readKey
 * and readEntity decode cursor rows from a given offset, and updateKeyAfterInsert writes the row
 * id SQLite assigns back into the entity. The session constructor is the one DaoSession uses; the
 * single-argument one takes no session.
 */
package com.jalmevik.tube.player.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "PLAYLIST".
*/
public class PlaylistDao extends AbstractDao<Playlist, Long> {

    public static final String TABLENAME = "PLAYLIST";

    /**
     * Properties of entity Playlist.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinals 0 and 1 match the column positions read in readEntity (offset plus ordinal)
         * and bound in bindValues (ordinal plus one). The true flag marks "_id" as the primary
         * key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
    }


    public PlaylistDao(DaoConfig config) {
        super(config);
    }
    
    public PlaylistDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same flag guards both the table and its index, so a repeated call with true is
        // harmless.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // An INTEGER PRIMARY KEY column is SQLite's rowid alias, so a row inserted with a null id
        // gets a new value assigned.
        db.execSQL("CREATE TABLE " + constraint + "'PLAYLIST' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'NAME' TEXT);"); // 1: name
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_PLAYLIST__id ON PLAYLIST" +
                " (_id);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PLAYLIST'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Playlist entity) {
        // The statement is reused, so bindings are cleared first. A null field then leaves its
        // parameter as NULL instead of keeping the value from the previous entity. Indexes are
        // one-based: id at 1, name at 2.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets the playlist columns sit anywhere in a wider cursor. With offset 3, id
        // comes from column 3 and name from column 4.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Playlist readEntity(Cursor cursor, int offset) {
        Playlist entity = new Playlist( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // name
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Playlist entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
     }
    
    @Override
    protected Long updateKeyAfterInsert(Playlist entity, long rowId) {
        // Example: a playlist inserted with a null id that receives row 5 ends up with id 5, and 5
        // is also returned as its key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Playlist entity) {
        // A null entity yields a null key rather than an exception.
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
    
}
