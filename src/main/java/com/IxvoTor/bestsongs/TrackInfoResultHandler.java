package com.IxvoTor.bestsongs;

final class TrackInfoResultHandler implements TrackInfoCallback {
    final Audioplayer_1588634579_ec09f3acc5 outer;
    final AudioItem item;

    TrackInfoResultHandler(Audioplayer_1588634579_ec09f3acc5 activity,
            AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackDetails details) {
        this.outer.removeDialog(3);
        Audioplayer_1588634579_ec09f3acc5.access$5300(this.outer);
        this.outer.infoTitle = this.item.title;
        // Without details, artist, album and year are set to empty strings so a previous track's
        // values are not shown.
        if (details != null) {
            this.outer.infoArtist = details.artist;
            this.outer.infoAlbum = details.album;
            this.outer.infoYear = details.year;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
        }
        // The comment is always cleared, and the location always comes from the item.
        this.outer.infoComment = "";
        this.outer.infoLocation = this.item.location;
        Audioplayer_1588634579_ec09f3acc5.access$5100(this.outer);
        // infoDialogRequested is set before showDialog(2) is called.
        this.outer.infoDialogRequested = true;
        Audioplayer_1588634579_ec09f3acc5.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
