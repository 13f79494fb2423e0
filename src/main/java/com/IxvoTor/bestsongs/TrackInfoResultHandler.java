package com.IxvoTor.bestsongs;

final class TrackInfoResultHandler implements TrackInfoCallback {
    final AudioplayerActivity outer;
    final AudioItem item;

    TrackInfoResultHandler(AudioplayerActivity activity,
            AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackDetails details) {
        this.outer.removeDialog(3);
        AudioplayerActivity.stopTrackLookup(this.outer);
        this.outer.infoTitle = this.item.title;
        // Without details, artist, album and genre are set to empty strings so a previous track's
        // values are not shown.
        if (details != null) {
            this.outer.infoArtist = details.artist;
            this.outer.infoAlbum = details.album;
            this.outer.infoGenre = details.genre;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        // The comment is always cleared, and the location always comes from the item.
        this.outer.infoComment = "";
        this.outer.infoPath = this.item.path;
        AudioplayerActivity.updateTrackInfoView(this.outer);
        // infoLoaded is set before showDialog(2) is called.
        this.outer.infoLoaded = true;
        AudioplayerActivity.resetTrackInfoDialog(this.outer);
        this.outer.showDialog(2);
    }
}
