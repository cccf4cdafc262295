/*
 * Fills the player's track-info fields for one audio item when track info arrives, then shows
 * dialog 2. Before that it removes dialog 3 and cancels the pending timeout through
 * cancelTrackInfoTimeout. Title and description always come from the item, and notes are always
 * empty. A null track info leaves artist, album and genre empty.
 */
package com.dalriLio;

final class Audioplayer_1590841953_3a104abc21_TrackInfoHandler
        implements TrackInfoCallback
{
    final Audioplayer_1590841953_3a104abc21 outer;
    final AudioItem item;

    Audioplayer_1590841953_3a104abc21_TrackInfoHandler
            (Audioplayer_1590841953_3a104abc21 player, AudioItem audioitem)
    {
        outer = player;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audioplayer_1590841953_3a104abc21.cancelTrackInfoTimeout(outer);
        outer.infoTitle = item.title;
        if (trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoNotes = "";
        outer.infoDescription = item.description;
        Audioplayer_1590841953_3a104abc21.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        Audioplayer_1590841953_3a104abc21.cancelTrackInfoLookup(outer);
        outer.showDialog(2);
    }
}
