package com.IxvoTor.bestsongs;

final class Audioplayer_1588619563_9c506c6400$18
        implements Runnable {

    private final AudioItem item;

    private final Audioplayer_1588619563_9c506c6400 activity;

    Audioplayer_1588619563_9c506c6400$18(Audioplayer_1588619563_9c506c6400 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the details dialog with only the item's own title and description. All lookup
        // fields are blank.
        activity.removeDialog(3);
        Audioplayer_1588619563_9c506c6400.stopTrackInfoLookup(activity);
        Audioplayer_1588619563_9c506c6400.prepareDetailsDialog(activity);
        activity.detailsTitle = item.title;
        activity.detailsArtist = "";
        activity.detailsAlbum = "";
        activity.detailsGenre = "";
        activity.detailsComment = "";
        activity.detailsDescription = item.description;
        Audioplayer_1588619563_9c506c6400.updateDetails(activity);
        activity.showingDetails = true;
        activity.showDialog(2);
    }
}
