/*
 * Runnable that fills the activity's track-info fields for one AudioItem with only its title and
 * path, blanking artist, album, genre and comment, then refreshes the view, sets infoLoaded and
 * shows dialog 2.
 */
package com.IxvoTor.bestsongs;

final class TrackInfoUpdater implements Runnable {
    final AudioplayerActivity outer;
    final AudioItem item;

    TrackInfoUpdater(AudioplayerActivity activity,
            AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and the lookup stopped before the fields are overwritten, so nothing
        // from the lookup is shown over these values.
        outer.removeDialog(3);
        AudioplayerActivity.stopTrackLookup(this.outer);
        AudioplayerActivity.resetTrackInfoDialog(this.outer);
        this.outer.infoTitle = item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoPath = item.path;
        AudioplayerActivity.updateTrackInfoView(this.outer);
        this.outer.infoLoaded = true;
        this.outer.showDialog(2);
    }
}
