package com.dormeren.ansheedmp3;

final class Podcast32477DownloadListener implements StreamInfoTask.DownloadListener {
    final Podcast32477 podcast;
    final AudioItem item;

    Podcast32477DownloadListener(Podcast32477 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(final DownloadResult result) {
        this.podcast.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(final String url, final int errorCode) {
        // Only error codes -3 and -1 keep the url in lastBadHtml; all other codes are
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.podcast.lastBadHtml = url;
        }
    }
}
