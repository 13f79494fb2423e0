package com.IxvoTor.bestsongs;

// shows the track info dialog with empty details

final class Audioplayer_1588636320_a0c8303155_TrackInfoUpdater
    implements Runnable
{

    /**
     * Unlike the TrackInfoCallback, resetTrackInfoDialog runs here before the info fields are
     * filled, not after infoLoaded is set.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        AudioplayerActivity.stopTrackLookup(owner);
        AudioplayerActivity.resetTrackInfoDialog(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoPath = item.path;
        AudioplayerActivity.updateTrackInfoView(owner);
        owner.infoLoaded = true;
        owner.showDialog(2);
    }

    final AudioplayerActivity owner;
    final AudioItem item;

    Audioplayer_1588636320_a0c8303155_TrackInfoUpdater(AudioplayerActivity audioplayer, AudioItem audioitem)
    {
        owner = audioplayer;
        item = audioitem;
    }
}
