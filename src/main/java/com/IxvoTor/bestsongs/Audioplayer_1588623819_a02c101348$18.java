package com.IxvoTor.bestsongs;

final class Audioplayer_1588623819_a02c101348$18 implements Runnable {
   final Audioplayer_1588623819_a02c101348 audioPlayer;
   final AudioItem val$item;


   Audioplayer_1588623819_a02c101348$18(Audioplayer_1588623819_a02c101348 activity, AudioItem item) {
      this.audioPlayer = activity;
      this.val$item = item;
   }

   @Override
   public final void run() {
      // Same result as null details in the callback, except the second accessor call here runs
      // before trackInfoReady is set.
      this.audioPlayer.removeDialog(3);
      Audioplayer_1588623819_a02c101348.access$5300(this.audioPlayer);
      Audioplayer_1588623819_a02c101348.access$5500(this.audioPlayer);
      this.audioPlayer.trackInfoTitle = this.val$item.title;
      this.audioPlayer.trackInfoArtist = "";
      this.audioPlayer.trackInfoAlbum = "";
      this.audioPlayer.trackInfoGenre = "";
      this.audioPlayer.trackInfoComment = "";
      this.audioPlayer.trackInfoPath = this.val$item.path;
      Audioplayer_1588623819_a02c101348.access$5100(this.audioPlayer);
      this.audioPlayer.trackInfoReady = true;
      this.audioPlayer.showDialog(2);
   }
}
