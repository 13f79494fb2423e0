/*
 * Fills the activity's track info for one AudioItem from the item alone: title and path are set,
 * while artist, album, genre and comment are left empty. It then refreshes the view, marks the
 * info as loaded and shows dialog 2.
 */
package com.IxvoTor.bestsongs;

final class Audioplayer_1588617518_5058f618f5_TrackInfoUpdater implements Runnable {
   final AudioplayerActivity activity;
   final AudioItem item;

   Audioplayer_1588617518_5058f618f5_TrackInfoUpdater(AudioplayerActivity activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      AudioplayerActivity.stopTrackLookup(this.activity);
      AudioplayerActivity.resetTrackInfoDialog(this.activity);
      this.activity.infoTitle = this.item.title;
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoGenre = "";
      this.activity.infoComment = "";
      this.activity.infoPath = this.item.path;
      AudioplayerActivity.updateTrackInfoView(this.activity);
      this.activity.infoLoaded = true;
      this.activity.showDialog(2);
   }
}
