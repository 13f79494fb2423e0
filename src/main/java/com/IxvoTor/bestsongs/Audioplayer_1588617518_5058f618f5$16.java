package com.IxvoTor.bestsongs;

final class Audioplayer_1588617518_5058f618f5$16 implements TrackListenerHost.TrackResultListener {
   final Audioplayer_1588617518_5058f618f5 activity;
   final AudioItem item;

   Audioplayer_1588617518_5058f618f5$16(Audioplayer_1588617518_5058f618f5 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackResult(TrackItem track) {
      Audioplayer_1588617518_5058f618f5.access$3300(this.activity, this.item, track);
   }

   @Override
   public final void onTrackError(String message, int code) {
      // Only codes -3 and -1 store the message on the activity. Any other code is ignored.
      if(code == -3 || code == -1) {
         this.activity.trackErrorMessage = message;
      }

   }
}
