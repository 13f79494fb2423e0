package com.IxvoTor.bestsongs;

final class Audioplayer_1588623819_a02c101348$17 implements TrackInfoCallback {
   final Audioplayer_1588623819_a02c101348 audioPlayer;
   final AudioItem val$item;


   Audioplayer_1588623819_a02c101348$17(Audioplayer_1588623819_a02c101348 activity, AudioItem item) {
      this.audioPlayer = activity;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackDetails details) {
      // Dialog 3 is removed before dialog 2 is shown. Null details give empty strings so no field
      // keeps a value from the previous track.
      this.audioPlayer.removeDialog(3);
      Audioplayer_1588623819_a02c101348.access$5300(this.audioPlayer);
      this.audioPlayer.trackInfoTitle = this.val$item.title;
      if(details != null) {
         this.audioPlayer.trackInfoArtist = details.artist;
         this.audioPlayer.trackInfoAlbum = details.album;
         this.audioPlayer.trackInfoGenre = details.genre;
      } else {
         this.audioPlayer.trackInfoArtist = "";
         this.audioPlayer.trackInfoAlbum = "";
         this.audioPlayer.trackInfoGenre = "";
      }

      this.audioPlayer.trackInfoComment = "";
      this.audioPlayer.trackInfoPath = this.val$item.path;
      Audioplayer_1588623819_a02c101348.access$5100(this.audioPlayer);
      // Set before the last accessor call and before dialog 2 opens.
      this.audioPlayer.trackInfoReady = true;
      Audioplayer_1588623819_a02c101348.access$5500(this.audioPlayer);
      this.audioPlayer.showDialog(2);
   }
}
