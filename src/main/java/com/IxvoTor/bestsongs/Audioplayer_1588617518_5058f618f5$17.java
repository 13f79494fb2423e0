package com.IxvoTor.bestsongs;

final class Audioplayer_1588617518_5058f618f5$17 implements TrackInfoCallback {
   final Audioplayer_1588617518_5058f618f5 activity;
   final AudioItem item;

   Audioplayer_1588617518_5058f618f5$17(Audioplayer_1588617518_5058f618f5 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackDetails details) {
      // Dialog 3 is removed first, and every track field is set before showDialog(2) is called.
      this.activity.removeDialog(3);
      Audioplayer_1588617518_5058f618f5.access$5300(this.activity);
      this.activity.trackTitle = this.item.title;
      // Without details these fields become empty strings, so nothing from a previously shown
      // track remains.
      if(details != null) {
         this.activity.trackArtist = details.artist;
         this.activity.trackAlbum = details.album;
         this.activity.trackGenre = details.genre;
      } else {
         this.activity.trackArtist = "";
         this.activity.trackAlbum = "";
         this.activity.trackGenre = "";
      }

      this.activity.trackComment = "";
      this.activity.trackLocation = this.item.location;
      Audioplayer_1588617518_5058f618f5.access$5100(this.activity);
      this.activity.trackInfoReady = true;
      Audioplayer_1588617518_5058f618f5.access$5500(this.activity);
      this.activity.showDialog(2);
   }
}
