/*
 * A Runnable that opens dialog 2 for one AudioItem without looked-up tags. It first removes dialog
 * 3, stops the lookup and resets the dialog, then fills the activity's info fields from the item.
 */
package com.IxvoTor.bestsongs;

final class Audioplayer_1588619563_9c506c6400_TrackInfoUpdater
        implements Runnable {

    private final AudioItem item;

    private final AudioplayerActivity activity;

    Audioplayer_1588619563_9c506c6400_TrackInfoUpdater(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the details dialog with only the item's own title and location. All lookup
        // fields are blank.
        activity.removeDialog(3);
        AudioplayerActivity.stopTrackLookup(activity);
        // Here the reset comes before the fields are filled, while the result handler resets only
        // after infoLoaded is set.
        AudioplayerActivity.resetTrackInfoDialog(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoPath = item.path;
        AudioplayerActivity.updateTrackInfoView(activity);
        // This is set only after the view update, just before dialog 2 opens.
        activity.infoLoaded = true;
        activity.showDialog(2);
    }
}
