/*
 * Forwards a StreamInfoTask's result for one AudioItem to Podcast32486.showTrackInfo. It sets
 * lastBadHtml when the url has no statistics page (-1) or is not a statistics page (-3).
 */
package com.dormeren.ansheedmp3;

final class Podcast32486DownloadListener implements StreamInfoTask.DownloadListener
{

   @Override
   public final void onDownloadComplete(DownloadResult result)
   {
       owner.showTrackInfo(item, result);
   }

   @Override
   public final void onError(String url, int errorCode)
   {
       // Remember the URL that failed with one of these two error codes
       if(errorCode == -3 || errorCode == -1)
           owner.lastBadHtml = url;
   }

   Podcast32486DownloadListener(Podcast32486 podcast32486, AudioItem audioitem)
   {
       owner = podcast32486;
       item = audioitem;
   }

   final Podcast32486 owner;
   final AudioItem item;

}
