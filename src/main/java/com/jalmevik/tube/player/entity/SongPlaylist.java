/*
 * songId and playlistId hold the ids of a Song and a Playlist. SongDao.getSongs lists a playlist's
 * songs by joining SONG through these rows, matching songId to the song's _id.
 */
package com.jalmevik.tube.player.entity;

/**
 * Entity mapped to table "SONG_PLAYLIST": one row links one song to one playlist.
 */
public class SongPlaylist {

    private Long id;
    private Long songId;
    private Long playlistId;

    public SongPlaylist() {
    }

    public SongPlaylist(Long id, Long songId, Long playlistId) {
        this.id = id;
        this.songId = songId;
        this.playlistId = playlistId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSongId() {
        return songId;
    }

    public void setSongId(Long songId) {
        this.songId = songId;
    }

    public Long getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(Long playlistId) {
        this.playlistId = playlistId;
    }

}
