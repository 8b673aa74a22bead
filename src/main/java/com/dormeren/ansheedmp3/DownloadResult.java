package com.dormeren.ansheedmp3;

/**
 * The statistics a live stream's server reports on its 7.html page.
 * {@link #empty()} is the one "no statistics" result; callers compare it by identity.
 */
public final class DownloadResult {

    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 0 = the stream is offline. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    DownloadResult(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The shared empty result. */
    public static DownloadResult empty() {
        return EMPTY;
    }

    /** The title of the song on air, never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
