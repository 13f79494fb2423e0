/*
 * Fills the activity's track-info fields when a detail lookup for one AudioItem finishes, then
 * shows dialog 2. Dialog 3 is removed and the lookup stopped before any field changes. Title and
 * path always come from the item. Artist, album and genre come from the details, or become empty
 * strings when details is null, and the comment is always cleared.
 */
package com.IxvoTor.bestsongs;

final class Audioplayer_1588623819_a02c101348_TrackInfoResultHandler implements TrackInfoCallback {
   final AudioplayerActivity audioPlayer;
   final AudioItem item;


   Audioplayer_1588623819_a02c101348_TrackInfoResultHandler(AudioplayerActivity activity, AudioItem item) {
      this.audioPlayer = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackDetails details) {
      this.audioPlayer.removeDialog(3);
      AudioplayerActivity.stopTrackLookup(this.audioPlayer);
      this.audioPlayer.infoTitle = this.item.title;
      if(details != null) {
         this.audioPlayer.infoArtist = details.artist;
         this.audioPlayer.infoAlbum = details.album;
         this.audioPlayer.infoGenre = details.genre;
      } else {
         this.audioPlayer.infoArtist = "";
         this.audioPlayer.infoAlbum = "";
         this.audioPlayer.infoGenre = "";
      }

      this.audioPlayer.infoComment = "";
      this.audioPlayer.infoPath = this.item.path;
      AudioplayerActivity.updateTrackInfoView(this.audioPlayer);
      // Set before resetTrackInfoDialog and before dialog 2 opens.
      this.audioPlayer.infoLoaded = true;
      AudioplayerActivity.resetTrackInfoDialog(this.audioPlayer);
      this.audioPlayer.showDialog(2);
   }
}
