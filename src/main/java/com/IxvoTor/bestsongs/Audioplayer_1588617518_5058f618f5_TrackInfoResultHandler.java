/*
 * Receives track details for one AudioItem and copies them into the activity's info fields, along
 * with the item's title and path. It then refreshes the info view, marks the info as loaded,
 * resets the info dialog and shows dialog 2.
 */
package com.IxvoTor.bestsongs;

final class Audioplayer_1588617518_5058f618f5_TrackInfoResultHandler implements TrackInfoCallback {
   final AudioplayerActivity activity;
   final AudioItem item;

   Audioplayer_1588617518_5058f618f5_TrackInfoResultHandler(AudioplayerActivity activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackDetails details) {
      this.activity.removeDialog(3);
      AudioplayerActivity.stopTrackLookup(this.activity);
      this.activity.infoTitle = this.item.title;
      // A null result still reaches the dialog, with artist, album and genre left as empty
      // strings.
      if(details != null) {
         this.activity.infoArtist = details.artist;
         this.activity.infoAlbum = details.album;
         this.activity.infoGenre = details.genre;
      } else {
         this.activity.infoArtist = "";
         this.activity.infoAlbum = "";
         this.activity.infoGenre = "";
      }

      this.activity.infoComment = "";
      this.activity.infoPath = this.item.path;
      AudioplayerActivity.updateTrackInfoView(this.activity);
      this.activity.infoLoaded = true;
      AudioplayerActivity.resetTrackInfoDialog(this.activity);
      this.activity.showDialog(2);
   }
}
