package com.jalmevik.tube.player.entity;

/**
 * One chart row of the top hits list, filled from JSON by field name.
 */
public class TopHitSong {

    private String imageUrl;
    private String songName;
    private String artist;

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getSongName() {
        return songName;
    }

    public void setSongName(String songName) {
        this.songName = songName;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

}
