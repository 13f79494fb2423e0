package com.IxvoTor.bestsongs;

final class Audioplayer_1588617518_5058f618f5_TrackDownloadListener implements TrackListenerHost.TrackResultListener {
   final AudioplayerActivity activity;
   final AudioItem item;

   Audioplayer_1588617518_5058f618f5_TrackDownloadListener(AudioplayerActivity activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackResult(TrackItem track) {
      AudioplayerActivity.readTrackInfo(this.activity, this.item, track);
   }

   @Override
   public final void onError(String queryUri, int code) {
      // Only FILE_GONE and NOT_IN_CACHE store the query URI on the activity. Any other code is
      // ignored.
      if(code == TrackListenerHost.FILE_GONE || code == TrackListenerHost.NOT_IN_CACHE) {
         this.activity.failedQueryUri = queryUri;
      }

   }
}
