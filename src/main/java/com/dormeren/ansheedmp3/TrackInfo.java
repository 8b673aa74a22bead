package com.dormeren.ansheedmp3;

/**
 * Tags read from an audio file or asset; every field is "" when unknown.
 */
public final class TrackInfo {

    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
}
