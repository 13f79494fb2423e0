/*
 * Takes the result of a track-details lookup for one audio item and copies it into the activity's
 * track-info fields, then refreshes the info view and switches from dialog 3 to dialog 2; the
 * activity and item are fixed when the handler is built.
 */
package com.IxvoTor.bestsongs;

final class Audioplayer_1588619563_9c506c6400_TrackInfoResultHandler
        implements TrackInfoCallback {

    private final AudioItem item;

    private final AudioplayerActivity activity;

    Audioplayer_1588619563_9c506c6400_TrackInfoResultHandler(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackDetails details) {
        // Dialog 3 is removed and the lookup stopped before any field changes, whether or not
        // details arrived.
        activity.removeDialog(3);
        AudioplayerActivity.stopTrackLookup(activity);
        activity.infoTitle = item.title;
        // Null details give empty artist, album and genre. Title and location always come from
        // the item, and the comment is always cleared.
        if (details != null) {
            activity.infoArtist = details.artist;
            activity.infoAlbum = details.album;
            activity.infoGenre = details.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoPath = item.path;
        AudioplayerActivity.updateTrackInfoView(activity);
        // Set after the view update but before the reset and show, so those two calls already see
        // infoLoaded as true.
        activity.infoLoaded = true;
        AudioplayerActivity.resetTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
