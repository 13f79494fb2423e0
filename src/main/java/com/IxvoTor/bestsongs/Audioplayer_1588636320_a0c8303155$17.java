package com.IxvoTor.bestsongs;

final class Audioplayer_1588636320_a0c8303155$17
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackDetails trackdetails)
    {
        // Dialog 3 is removed first. When details are null, artist, album and genre become empty
        // strings, and infoReady is set before dialog 2 is shown.
        owner.removeDialog(3);
        Audioplayer_1588636320_a0c8303155.access$5300(owner);
        owner.infoTitle = item.title;
        if (trackdetails != null)
        {
            owner.infoArtist = trackdetails.artist;
            owner.infoAlbum = trackdetails.album;
            owner.infoGenre = trackdetails.genre;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoFile = item.file;
        Audioplayer_1588636320_a0c8303155.access$5100(owner);
        owner.infoReady = true;
        Audioplayer_1588636320_a0c8303155.access$5500(owner);
        owner.showDialog(2);
    }

    final Audioplayer_1588636320_a0c8303155 owner;
    final AudioItem item;

    Audioplayer_1588636320_a0c8303155$17(Audioplayer_1588636320_a0c8303155 audioplayer_1588636320_a0c8303155, AudioItem audioitem)
    {
        owner = audioplayer_1588636320_a0c8303155;
        item = audioitem;
    }
}
