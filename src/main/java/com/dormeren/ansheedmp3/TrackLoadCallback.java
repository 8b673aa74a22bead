package com.dormeren.ansheedmp3;

final class TrackLoadCallback implements StreamInfoTask.DownloadListener {

    final Podcast32479 podcast;
    final AudioItem item;

    TrackLoadCallback(Podcast32479 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult dr) {
        podcast.showTrackInfo(item, dr);
    }

    @Override
    public final void onError(String badHtml, int errCode) {
        // Only error codes -3 and -1 record the returned HTML. Any other code leaves lastBadHtml
        // unchanged and does nothing else.
        if (errCode == -3 || errCode == -1) {
            podcast.lastBadHtml = badHtml;
        }
    }
}
