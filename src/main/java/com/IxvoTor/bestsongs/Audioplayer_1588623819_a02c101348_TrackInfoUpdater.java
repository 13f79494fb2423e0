/*
 * A Runnable that opens dialog 2 for one AudioItem with no tags. It removes dialog 3, stops the
 * lookup, resets the dialog, copies only the item's title and path into the activity's info
 * fields, blanks the rest, updates the view and marks the info loaded.
 */
package com.IxvoTor.bestsongs;

final class Audioplayer_1588623819_a02c101348_TrackInfoUpdater implements Runnable {
   final AudioplayerActivity audioPlayer;
   final AudioItem item;


   Audioplayer_1588623819_a02c101348_TrackInfoUpdater(AudioplayerActivity activity, AudioItem item) {
      this.audioPlayer = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      // Same result as null details in the callback, except resetTrackInfoDialog here runs
      // before infoLoaded is set.
      this.audioPlayer.removeDialog(3);
      AudioplayerActivity.stopTrackLookup(this.audioPlayer);
      AudioplayerActivity.resetTrackInfoDialog(this.audioPlayer);
      this.audioPlayer.infoTitle = this.item.title;
      this.audioPlayer.infoArtist = "";
      this.audioPlayer.infoAlbum = "";
      this.audioPlayer.infoGenre = "";
      this.audioPlayer.infoComment = "";
      this.audioPlayer.infoPath = this.item.path;
      AudioplayerActivity.updateTrackInfoView(this.audioPlayer);
      // The flag is set after updateTrackInfoView, so it turns true only once the view holds the
      // new values.
      this.audioPlayer.infoLoaded = true;
      this.audioPlayer.showDialog(2);
   }
}
