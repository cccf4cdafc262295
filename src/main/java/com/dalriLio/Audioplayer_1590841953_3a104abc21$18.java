package com.dalriLio;

final class Audioplayer_1590841953_3a104abc21$18
        implements Runnable
{
    final Audioplayer_1590841953_3a104abc21 outer;
    final AudioItem item;

    Audioplayer_1590841953_3a104abc21$18
            (Audioplayer_1590841953_3a104abc21 player, AudioItem audioitem)
    {
        outer = player;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same steps as the track-info callback but without track info, so artist, album and genre
        // are always empty. Here access$4700 runs before the fields are set.
        outer.removeDialog(3);
        Audioplayer_1590841953_3a104abc21.access$4500(outer);
        Audioplayer_1590841953_3a104abc21.access$4700(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoNotes = "";
        outer.infoDescription = item.description;
        Audioplayer_1590841953_3a104abc21.access$4300(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
