package com.IxvoTor.bestsongs;

final class Audioplayer_1588617518_5058f618f5$18 implements Runnable {
   final Audioplayer_1588617518_5058f618f5 activity;
   final AudioItem item;

   Audioplayer_1588617518_5058f618f5$18(Audioplayer_1588617518_5058f618f5 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Audioplayer_1588617518_5058f618f5.access$5300(this.activity);
      Audioplayer_1588617518_5058f618f5.access$5500(this.activity);
      this.activity.trackTitle = this.item.title;
      // This gives the same result as a callback with null details: only the title and location
      // are filled and the rest are empty before dialog 2 is shown.
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackGenre = "";
      this.activity.trackComment = "";
      this.activity.trackLocation = this.item.location;
      Audioplayer_1588617518_5058f618f5.access$5100(this.activity);
      this.activity.trackInfoReady = true;
      this.activity.showDialog(2);
   }
}
