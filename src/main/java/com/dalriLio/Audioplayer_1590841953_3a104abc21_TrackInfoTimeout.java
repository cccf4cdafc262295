package com.dalriLio;

final class Audioplayer_1590841953_3a104abc21_TrackInfoTimeout
        implements Runnable
{
    final Audioplayer_1590841953_3a104abc21 outer;
    final AudioItem item;

    Audioplayer_1590841953_3a104abc21_TrackInfoTimeout
            (Audioplayer_1590841953_3a104abc21 player, AudioItem audioitem)
    {
        outer = player;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same steps as the track-info callback but without track info, so artist, album and genre
        // are always empty. Here cancelTrackInfoLookup runs before the fields are set.
        outer.removeDialog(3);
        Audioplayer_1590841953_3a104abc21.cancelTrackInfoTimeout(outer);
        Audioplayer_1590841953_3a104abc21.cancelTrackInfoLookup(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoNotes = "";
        outer.infoDescription = item.description;
        Audioplayer_1590841953_3a104abc21.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
