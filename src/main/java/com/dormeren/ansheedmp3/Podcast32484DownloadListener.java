package com.dormeren.ansheedmp3;

final class Podcast32484DownloadListener implements StreamInfoTask.DownloadListener {
	final 
	Podcast32484 podcast;
	final 
	AudioItem item;

	Podcast32484DownloadListener(Podcast32484 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onDownloadComplete(DownloadResult result) {
		this.podcast.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only these two codes keep the url in lastBadHtml; other errors are dropped without
		// any action.
		if (errorCode == -3 || errorCode == -1) {
			this.podcast.lastBadHtml = url;
		}
	}
}
