package com.IxvoTor.bestsongs;

final class Audioplayer_1588623819_a02c101348$18 implements Runnable {
   final AudioplayerActivity audioPlayer;
   final AudioItem val$item;


   Audioplayer_1588623819_a02c101348$18(AudioplayerActivity activity, AudioItem item) {
      this.audioPlayer = activity;
      this.val$item = item;
   }

   @Override
   public final void run() {
      // Same result as null details in the callback, except the second accessor call here runs
      // before infoLoaded is set.
      this.audioPlayer.removeDialog(3);
      AudioplayerActivity.access$5300(this.audioPlayer);
      AudioplayerActivity.access$5500(this.audioPlayer);
      this.audioPlayer.infoTitle = this.val$item.title;
      this.audioPlayer.infoArtist = "";
      this.audioPlayer.infoAlbum = "";
      this.audioPlayer.infoGenre = "";
      this.audioPlayer.infoComment = "";
      this.audioPlayer.infoPath = this.val$item.path;
      AudioplayerActivity.access$5100(this.audioPlayer);
      this.audioPlayer.infoLoaded = true;
      this.audioPlayer.showDialog(2);
   }
}
