package com.dormeren.ansheedmp3;

/**
 * Passes a finished download for one item back to its Podcast32482.
 */
final class Podcast32482DownloadListener implements StreamInfoTask.DownloadListener
{
	
	Podcast32482DownloadListener(Podcast32482 podcast32482, AudioItem anAudioItem)
	{
		podcast = podcast32482;
		item = anAudioItem;
	}
	
	@Override
	public final void onDownloadComplete(DownloadResult result)
	{
		podcast.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String html, int responseCode)
	{
		// Only codes -3 and -1 keep the response body; other codes leave lastBadHtml as it was.
		if (responseCode == -3 || responseCode == -1)
		{
			podcast.lastBadHtml = html;
		}
	}
	
	final Podcast32482 podcast;
	final AudioItem item;
}
