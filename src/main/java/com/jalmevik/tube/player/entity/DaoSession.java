/*
 * Gives one DAO per entity type for a single session over the shared database. Each DAO config is
 * cloned from the master's map and given its own identity scope of the requested type, so separate
 * sessions don't share cached entities. The DAOs are then registered with the base session under
 * their entity class. clear empties those three caches.
 */
package com.jalmevik.tube.player.entity;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig songDaoConfig;
    private final DaoConfig playlistDaoConfig;
    private final DaoConfig songPlaylistDaoConfig;

    private final SongDao songDao;
    private final PlaylistDao playlistDao;
    private final SongPlaylistDao songPlaylistDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps the identity scope set up here private to this session. If a class was
        // never registered in DaoMaster, get returns null and this line throws.
        songDaoConfig = daoConfigMap.get(SongDao.class).clone();
        songDaoConfig.initIdentityScope(type);

        playlistDaoConfig = daoConfigMap.get(PlaylistDao.class).clone();
        playlistDaoConfig.initIdentityScope(type);

        songPlaylistDaoConfig = daoConfigMap.get(SongPlaylistDao.class).clone();
        songPlaylistDaoConfig.initIdentityScope(type);

        songDao = new SongDao(songDaoConfig, this);
        playlistDao = new PlaylistDao(playlistDaoConfig, this);
        songPlaylistDao = new SongPlaylistDao(songPlaylistDaoConfig, this);

        registerDao(Song.class, songDao);
        registerDao(Playlist.class, playlistDao);
        registerDao(SongPlaylist.class, songPlaylistDao);
    }
    
    /**
     * Only cached entity objects are dropped; database rows stay untouched.
     */
    public void clear() {
        songDaoConfig.getIdentityScope().clear();
        playlistDaoConfig.getIdentityScope().clear();
        songPlaylistDaoConfig.getIdentityScope().clear();
    }

    public SongDao getSongDao() {
        return songDao;
    }

    public PlaylistDao getPlaylistDao() {
        return playlistDao;
    }

    public SongPlaylistDao getSongPlaylistDao() {
        return songPlaylistDao;
    }

}
