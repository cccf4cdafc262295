/*
 * Runnable that ends a track-info lookup without data: it removes dialog 3 and cancels both the
 * timeout and the lookup. It then fills the activity's track fields with only the item's title and
 * path, blanks the rest, refreshes the views, marks the info loaded and shows dialog 2.
 */
package com.dalriLio;

final class Audioplayer_1590841212_4976de4d69_TrackInfoTimeout implements Runnable {
  final Audioplayer_1590841212_4976de4d69 activity;
  final AudioItem item;

  Audioplayer_1590841212_4976de4d69_TrackInfoTimeout( Audioplayer_1590841212_4976de4d69 audioplayer,
      AudioItem item) {
    this.activity = audioplayer;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog( 3);
    Audioplayer_1590841212_4976de4d69.cancelTrackInfoTimeout( activity);
    Audioplayer_1590841212_4976de4d69.cancelTrackInfoLookup( activity);
    activity.trackTitle = item.title;
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackGenre = "";
    activity.trackComment = "";
    activity.trackFile = item.path;
    Audioplayer_1590841212_4976de4d69.updateTrackInfoViews( activity);
    activity.trackInfoLoaded = true;
    activity.showDialog( 2);
  }

}
