/*
 * Receives the track lookup result for one AudioItem and passes it, with the activity, to
 * AudioplayerActivity.readTrackInfo. On a FILE_GONE or NOT_IN_CACHE error, it stores the query URI
 * in the activity's failedQueryUri and does nothing for other codes.
 */
package com.IxvoTor.bestsongs;

final class Audioplayer_1588623819_a02c101348_TrackDownloadListener implements TrackListenerHost.TrackResultListener {
   final AudioplayerActivity audioPlayer;
   final AudioItem item;


   Audioplayer_1588623819_a02c101348_TrackDownloadListener(AudioplayerActivity activity, AudioItem item) {
      this.audioPlayer = activity;
      this.item = item;
   }

   @Override
   public final void onTrackResult(TrackItem track) {
      AudioplayerActivity.readTrackInfo(this.audioPlayer, this.item, track);
   }

   @Override
   public final void onError(String queryUri, int code) {
      // Only FILE_GONE and NOT_IN_CACHE keep their query URI. All other codes are ignored.
      if(code == TrackListenerHost.FILE_GONE || code == TrackListenerHost.NOT_IN_CACHE) {
         this.audioPlayer.failedQueryUri = queryUri;
      }

   }
}
