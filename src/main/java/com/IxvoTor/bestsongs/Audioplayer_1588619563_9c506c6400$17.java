package com.IxvoTor.bestsongs;

final class Audioplayer_1588619563_9c506c6400$17
        implements TrackInfoCallback {

    private final AudioItem item;

    private final AudioplayerActivity activity;

    Audioplayer_1588619563_9c506c6400$17(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackDetails other) {
        // Dialog 3 is removed and the lookup stopped before the details are filled in.
        activity.removeDialog(3);
        AudioplayerActivity.stopTrackLookup(activity);
        activity.infoTitle = item.title;
        // Null details give empty artist, album and genre. Title and location always come from
        // the item, and the comment is always cleared.
        if (other != null) {
            activity.infoArtist = other.artist;
            activity.infoAlbum = other.album;
            activity.infoGenre = other.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoPath = item.path;
        AudioplayerActivity.updateTrackInfoView(activity);
        activity.infoLoaded = true;
        AudioplayerActivity.resetTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
