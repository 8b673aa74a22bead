package com.dormeren.ansheedmp3;

/**
 * Statistics of a live stream as its server's statistics page reports them.
 * {@link #empty()} is the shared "no result" instance, compared with {@code ==}.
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

    /** The values in the order of the statistics line. */
    public DownloadResult(final int currentListeners, final int status, final int peakListeners,
            final int maxListeners, final int uniqueListeners, final int bitrate, final String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle == null ? "" : songTitle;
    }

    public static DownloadResult empty() {
        return EMPTY;
    }

    /** The title of the song on air, never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
