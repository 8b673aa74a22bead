/*
 * Listener for one item's StreamInfoTask: a finished download goes to outer.showTrackInfo together
 * with that item, and certain errors store the failing url in outer.lastHtml.
 */
package com.dormeren.ansheedmp3;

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
	public final void onError(final String url, final int errorCode) {
		// Only error codes -3 and -1 replace outer.lastHtml. Other errors are dropped.
		if (errorCode == -3 || errorCode == -1) {
			outer.lastHtml = url;
		}
	}
}
