package com.dormeren.ansheedmp3;

/**
 * Passes the download result for one item to outer.
 */
final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {
	private final AudioItem item;
	private final Podcast32489 outer;

	TrackInfoDownloadListener(final Podcast32489 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(final DownloadResult result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String html, final int contentType) {
		// Only content types -3 and -1 replace outer.lastHtml. Other messages are dropped.
		if (contentType == -3 || contentType == -1) {
			outer.lastHtml = html;
		}
	}
}
