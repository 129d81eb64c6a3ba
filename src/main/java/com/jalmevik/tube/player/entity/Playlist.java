package com.jalmevik.tube.player.entity;

/**
 * Entity mapped to table "PLAYLIST". checked is dialog state only and is not stored.
 */
public class Playlist {

    private Long id;
    private String name;
    private boolean checked;

    public Playlist() {
    }

    public Playlist(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

}
