package com.IxvoTor.bestsongs;

/**
 * Passes the captured item along with the ready track.
 */
final class Audioplayer_1588623819_a02c101348$16 implements TrackListenerHost.TrackResultListener {
   final AudioplayerActivity audioPlayer;
   final AudioItem val$item;


   Audioplayer_1588623819_a02c101348$16(AudioplayerActivity activity, AudioItem item) {
      this.audioPlayer = activity;
      this.val$item = item;
   }

   @Override
   public final void onTrackResult(TrackItem track) {
      AudioplayerActivity.readTrackInfo(this.audioPlayer, this.val$item, track);
   }

   @Override
   public final void onError(String message, int code) {
      // Only FILE_GONE and NOT_IN_CACHE keep their message. All other codes are ignored.
      if(code == TrackListenerHost.FILE_GONE || code == TrackListenerHost.NOT_IN_CACHE) {
         this.audioPlayer.failedQueryUri = message;
      }

   }
}
