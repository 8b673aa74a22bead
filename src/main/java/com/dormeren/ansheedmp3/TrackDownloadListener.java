package com.dormeren.ansheedmp3;

/** Forwards the download results for a track to the podcast screen. */
final class TrackDownloadListener implements StreamInfoTask.DownloadListener {
    final Podcast32483 podcast;
    final AudioItem item;

    TrackDownloadListener(Podcast32483 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        podcast.showTrackInfo(item, result);
    }

    /**
     * Other error codes are dropped. lastBadHtml holds only the url from the latest matching
     * error.
     */
    @Override
    public final void onError(String url, int errorCode) {
        // Only these codes keep the url
        if (errorCode == -3
                || errorCode == -1) {
            podcast.lastBadHtml = url;
        }
    }
}
