/*
 * Hands the statistics a StreamInfoTask read for one AudioItem to Podcast32485.showTrackInfo, and
 * records in lastBadHtml a url that has no statistics page.
 */
package com.dormeren.ansheedmp3;

final class Podcast32485DownloadListener implements StreamInfoTask.DownloadListener {
    final Podcast32485 outer;
    final AudioItem audioItem;
    Podcast32485DownloadListener(Podcast32485 podcast, AudioItem audioItem) {
        outer = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        outer.showTrackInfo(audioItem, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 keep the url. Other codes discard it.
        if (errorCode == -3 || errorCode == -1) {
            // A network failure (-2) does not mark the url.
            outer.lastBadHtml = url;
        }
    }
}
