package com.brameria.mplayer.model;

/**
 * One row of the song_list table, as MusicManager.getAllSongList reads it.
 */
public class SongList {

    private int id;
    private String songListName;
    private String createTime;

    public SongList(int id, String songListName, String createTime) {
        this.id = id;
        this.songListName = songListName;
        this.createTime = createTime;
    }

    public int getId() {
        return id;
    }

    public String getSongListName() {
        return songListName;
    }
}
