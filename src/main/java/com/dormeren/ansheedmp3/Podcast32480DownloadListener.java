/*
 * Passes a stream-info download back to the podcast: a finished result goes to onTrackInfoReady
 * with the item this listener holds, and a failure may record its url.
 */
package com.dormeren.ansheedmp3;

final class Podcast32480DownloadListener implements StreamInfoTask.DownloadListener
{
    final Podcast32480 podcast;
    final AudioItem item;

    Podcast32480DownloadListener(Podcast32480 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result)
    {
        podcast.onTrackInfoReady(item, result);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only error codes -3 and -1 record lastBadHtml; any other code keeps the previous value.
        if ((errorCode == -3) ||
            (errorCode == -1))
        {
            // Only the url is kept; the error code itself is not stored.
            podcast.lastBadHtml = url;
        }
    }
}
