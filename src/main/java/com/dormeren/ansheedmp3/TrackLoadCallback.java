package com.dormeren.ansheedmp3;

final class TrackLoadCallback implements StreamInfoTask.DownloadListener {

    final Podcast32479 podcast;
    final AudioItem item;

    TrackLoadCallback(Podcast32479 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        podcast.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 record the url. Any other code leaves lastBadHtml
        // unchanged and does nothing else.
        if (errorCode == -3 || errorCode == -1) {
            podcast.lastBadHtml = url;
        }
    }
}
