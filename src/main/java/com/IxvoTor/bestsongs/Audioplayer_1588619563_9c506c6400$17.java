package com.IxvoTor.bestsongs;

final class Audioplayer_1588619563_9c506c6400$17
        implements TrackDetailsListener {

    private final AudioItem item;

    private final Audioplayer_1588619563_9c506c6400 activity;

    Audioplayer_1588619563_9c506c6400$17(Audioplayer_1588619563_9c506c6400 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackDetailsReceived(TrackDetails other) {
        // Dialog 3 is removed and the lookup stopped before the details are filled in.
        activity.removeDialog(3);
        Audioplayer_1588619563_9c506c6400.stopTrackInfoLookup(activity);
        activity.detailsTitle = item.title;
        // Null details give empty artist, album and genre. Title and description always come from
        // the item, and the comment is always cleared.
        if (other != null) {
            activity.detailsArtist = other.artist;
            activity.detailsAlbum = other.album;
            activity.detailsGenre = other.genre;
        } else {
            activity.detailsArtist = "";
            activity.detailsAlbum = "";
            activity.detailsGenre = "";
        }
        activity.detailsComment = "";
        activity.detailsDescription = item.description;
        Audioplayer_1588619563_9c506c6400.updateDetails(activity);
        activity.showingDetails = true;
        Audioplayer_1588619563_9c506c6400.prepareDetailsDialog(activity);
        activity.showDialog(2);
    }
}
