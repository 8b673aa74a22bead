/*
 * Passes a stream info download for one item back to its Podcast32481: a finished result goes to
 * showTrackInfo, and errors -3 and -1 record the failing url in lastBadHtml.
 */
package com.dormeren.ansheedmp3;

final class Podcast32481DownloadListener implements StreamInfoTask.DownloadListener {
    
	final Podcast32481 podcast;
    
	final AudioItem item;

	Podcast32481DownloadListener(final Podcast32481 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(final DownloadResult downloadResult) {
		podcast.showTrackInfo(this.item, downloadResult);
	}

	@Override
	public final void onError(final String url, final int errorCode) {
		// Only codes -3 and -1 keep the url; all other codes ignore it.
		if (errorCode == -3 || errorCode == -1) {
			podcast.lastBadHtml = url;
		}
	}
}
