package com.dormeren.ansheedmp3;

/**
 * The tags read from a track's file: title, artist, album, year and genre ("" when absent).
 */
public final class TrackInfo {

    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String genre = "";
}
