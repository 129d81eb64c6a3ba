/*
 * Holds one song as Gson reads it from the service's JSON, as SongDao stores it, and as it passes
 * between screens as a Parcelable. The nine fields from id to downloadStatus match the SONG
 * columns and the nine-argument constructor that SongDao uses. All eleven fields, percent and
 * checked included, go through the parcel. writeToParcel and the Parcel constructor must keep the
 * same field order, because values are read back by position.
 */
package com.jalmevik.tube.player.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Entity mapped to table "SONG". Field names follow the service's JSON keys, since Gson maps by
 * field name. percent and checked are screen state only and are not stored.
 */
public class Song implements Parcelable {

    private Long id;
    private String title;
    private String username;
    /** Length in milliseconds. */
    private Integer duration;
    private String artwork_url;
    private Integer playbackCount;
    private String streamingUrl;
    private String localPath;
    /** 0 none, -3 queued, 1 downloading, 2 downloaded, -1 or -2 failed. */
    private Integer downloadStatus;
    private int percent;
    private boolean checked;

    public Song() {
    }

    /**
     * The argument order matches the SONG column order that SongDao.readEntity reads from the
     * cursor.
     */
    public Song(Long id, String title, String username, Integer duration, String artwork_url, Integer playbackCount, String streamingUrl, String localPath, Integer downloadStatus) {
        this.id = id;
        this.title = title;
        this.username = username;
        this.duration = duration;
        this.artwork_url = artwork_url;
        this.playbackCount = playbackCount;
        this.streamingUrl = streamingUrl;
        this.localPath = localPath;
        this.downloadStatus = downloadStatus;
    }

    /**
     * This reads in exactly the order writeToParcel writes. A new field must be added at the same
     * place in both, or every later field is read from the wrong slot.
     */
    protected Song(Parcel in) {
        id = (Long) in.readValue(Long.class.getClassLoader());
        title = in.readString();
        username = in.readString();
        duration = (Integer) in.readValue(Integer.class.getClassLoader());
        artwork_url = in.readString();
        playbackCount = (Integer) in.readValue(Integer.class.getClassLoader());
        streamingUrl = in.readString();
        localPath = in.readString();
        downloadStatus = (Integer) in.readValue(Integer.class.getClassLoader());
        percent = in.readInt();
        // checked travels as one byte, 1 for true and 0 for false, and any nonzero byte reads back
        // as true.
        checked = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Nullable numbers go through writeValue, which keeps null apart from 0.
        dest.writeValue(id);
        dest.writeString(title);
        dest.writeString(username);
        dest.writeValue(duration);
        dest.writeString(artwork_url);
        dest.writeValue(playbackCount);
        dest.writeString(streamingUrl);
        dest.writeString(localPath);
        dest.writeValue(downloadStatus);
        dest.writeInt(percent);
        dest.writeByte((byte) (checked ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // 0 declares no special contents such as file descriptors.
        return 0;
    }

    /**
     * The Android parcel machinery looks up this static CREATOR field to rebuild songs and arrays
     * of songs.
     */
    public static final Creator<Song> CREATOR = new Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel in) {
            return new Song(in);
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };

    public Long getId() {
        return id;
    }

    /** Takes a primitive so that callers may pass an int, such as a path's hash code. */
    public void setId(long id) {
        // The value is boxed into the Long field, so after this call getId is not null.
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public String getArtwork_url() {
        return artwork_url;
    }

    public void setArtwork_url(String artwork_url) {
        this.artwork_url = artwork_url;
    }

    public Integer getPlaybackCount() {
        return playbackCount;
    }

    public void setPlaybackCount(Integer playbackCount) {
        this.playbackCount = playbackCount;
    }

    public String getStreamingUrl() {
        return streamingUrl;
    }

    public void setStreamingUrl(String streamingUrl) {
        this.streamingUrl = streamingUrl;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public Integer getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(Integer downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    /**
     * The default is 0. SongAdapter shows it only while downloadStatus is 1.
     */
    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

}
