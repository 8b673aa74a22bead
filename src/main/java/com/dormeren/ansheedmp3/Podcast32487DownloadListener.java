/*
 * Passes the statistics a StreamInfoTask read for one AudioItem on to Podcast32487.showTrackInfo,
 * and keeps in lastBadHtml a url that gave no statistics page.
 */
package com.dormeren.ansheedmp3;

final class Podcast32487DownloadListener implements StreamInfoTask.DownloadListener {
    final Podcast32487 podcast;
    final AudioItem item;
    
    Podcast32487DownloadListener(final Podcast32487 podcast, final AudioItem audioItem) {
        super();
        this.podcast = podcast;
        this.item = audioItem;
    }
    
    @Override
    public final void onDownloadComplete(final DownloadResult downloadResult) {
        this.podcast.showTrackInfo(this.item, downloadResult);
    }
    
    @Override
    public final void onError(final String url, final int errorCode) {
        // Only codes -3 and -1 keep the url in lastBadHtml; other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            // Codes are -1 for no page and -3 for not a statistics page; a network failure (-2)
            // leaves the field unchanged.
            this.podcast.lastBadHtml = url;
        }
    }
}
