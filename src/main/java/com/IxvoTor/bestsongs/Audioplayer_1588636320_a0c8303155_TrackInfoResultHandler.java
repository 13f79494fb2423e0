/*
 * Shows the tags looked up for one AudioItem. It closes dialog 3, stops the lookup, and fills the
 * activity's info fields from the item's title and path plus the tags. Then it updates the view,
 * marks the info loaded, resets the dialog and opens dialog 2.
 */
package com.IxvoTor.bestsongs;

final class Audioplayer_1588636320_a0c8303155_TrackInfoResultHandler
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackDetails trackdetails)
    {
        // Dialog 3 is removed first. When details are null, artist, album and genre become empty
        // strings, and infoLoaded is set before dialog 2 is shown.
        owner.removeDialog(3);
        AudioplayerActivity.stopTrackLookup(owner);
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
        // TrackDetails has no comment field, so this is blanked on both branches.
        owner.infoComment = "";
        owner.infoPath = item.path;
        AudioplayerActivity.updateTrackInfoView(owner);
        owner.infoLoaded = true;
        // This reset runs after the fields are filled and infoLoaded is set, unlike the Runnable
        // variant, which resets before filling them.
        AudioplayerActivity.resetTrackInfoDialog(owner);
        owner.showDialog(2);
    }

    final AudioplayerActivity owner;
    final AudioItem item;

    Audioplayer_1588636320_a0c8303155_TrackInfoResultHandler(AudioplayerActivity audioplayer, AudioItem audioitem)
    {
        owner = audioplayer;
        item = audioitem;
    }
}
