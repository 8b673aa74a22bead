package com.dormeren.ansheedmp3;

final class Podcast32481DownloadListener implements StreamInfoTask.DownloadListener {
    
	final Podcast32481 podcast;
    
	final AudioItem item;

	Podcast32481DownloadListener(final Podcast32481 param1, final AudioItem item) {
		podcast = param1;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(final DownloadResult downloadResult) {
		podcast.showTrackInfo(this.item, downloadResult);
	}

	@Override
	public final void onError(final String lastBadHtml, final int n) {
		// Only codes -3 and -1 keep the text; all other codes ignore it.
		if (n == -3 || n == -1) {
			podcast.lastBadHtml = lastBadHtml;
		}
	}
}
