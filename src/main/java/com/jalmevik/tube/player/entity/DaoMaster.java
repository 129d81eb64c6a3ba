/*
 * Builds and tears down the SQLite schema for the song, playlist and song-playlist tables, and
 * hands out sessions over that database. createAllTables and dropAllTables pass the same flag to
 * each DAO's static table method in a fixed order. OpenHelper creates the tables when the database
 * file is first made. DevOpenHelper answers any version change by dropping and recreating every
 * table, so stored rows are lost. The DaoMaster constructor registers the three DAO classes so the
 * base class can build one config per DAO in daoConfigMap, which each new DaoSession then copies.
 */
package com.jalmevik.tube.player.entity;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {
    /**
     * Given both to SQLiteOpenHelper and to the base class; raising it makes existing databases go
     * through onUpgrade.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        SongDao.createTable(db, ifNotExists);
        PlaylistDao.createTable(db, ifNotExists);
        SongPlaylistDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        SongDao.dropTable(db, ifExists);
        PlaylistDao.dropTable(db, ifExists);
        SongPlaylistDao.dropTable(db, ifExists);
    }
    
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Plain CREATE TABLE without IF NOT EXISTS is enough because SQLiteOpenHelper calls
            // onCreate only when the database is first created.
            createAllTables(db, false);
        }
    }
    
    /** WARNING: Drops all tables on upgrade! */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // With ifExists set to true, the drop still succeeds when a table is absent; onCreate
            // then rebuilds all three tables.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        // Registration has to come before newSession, because DaoSession looks up each of these
        // classes in daoConfigMap.
        registerDaoClass(SongDao.class);
        registerDaoClass(PlaylistDao.class);
        registerDaoClass(SongPlaylistDao.class);
    }

    @Override
    public DaoSession newSession() {
        // The default session uses a Session identity scope, so entities loaded by key are cached
        // for the life of the session.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
