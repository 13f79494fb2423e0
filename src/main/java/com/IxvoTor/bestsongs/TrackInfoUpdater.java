package com.IxvoTor.bestsongs;

final class TrackInfoUpdater implements Runnable {
    final Audioplayer_1588634579_ec09f3acc5 outer;
    final AudioItem item;

    TrackInfoUpdater(Audioplayer_1588634579_ec09f3acc5 activity,
            AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        // This fills the same fields as TrackInfoResultHandler, but with no details: only title
        // and location come from the item, and the rest are blanked so earlier values never show.
        outer.removeDialog(3);
        Audioplayer_1588634579_ec09f3acc5.access$5300(this.outer);
        Audioplayer_1588634579_ec09f3acc5.access$5500(this.outer);
        this.outer.infoTitle = item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoComment = "";
        this.outer.infoLocation = item.location;
        Audioplayer_1588634579_ec09f3acc5.access$5100(this.outer);
        this.outer.infoDialogRequested = true;
        this.outer.showDialog(2);
    }
}
