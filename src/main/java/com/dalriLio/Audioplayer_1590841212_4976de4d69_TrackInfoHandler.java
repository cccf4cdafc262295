/*
 * Receives the looked-up TrackInfo for one AudioItem: it removes dialog 3, cancels the pending
 * timeout, and fills the activity's track fields from the item and the info. It then refreshes the
 * views, marks the info loaded, cancels the lookup and shows dialog 2.
 */
package com.dalriLio;

final class Audioplayer_1590841212_4976de4d69_TrackInfoHandler implements TrackInfoCallback {
  final Audioplayer_1590841212_4976de4d69 activity;
  final AudioItem item;

  Audioplayer_1590841212_4976de4d69_TrackInfoHandler( Audioplayer_1590841212_4976de4d69 audioplayer,
      AudioItem item) {
    this.activity = audioplayer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo( TrackInfo trackInfo) {
    activity.removeDialog( 3);
    Audioplayer_1590841212_4976de4d69.cancelTrackInfoTimeout( activity);
    activity.trackTitle = item.title;
    // A null result still reaches dialog 2, with artist, album and genre left blank.
    if ( trackInfo != null) {
      activity.trackArtist = trackInfo.artist;
      activity.trackAlbum = trackInfo.album;
      activity.trackGenre = trackInfo.genre;
    } else {
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackGenre = "";
    }
    activity.trackComment = "";
    activity.trackFile = item.path;
    Audioplayer_1590841212_4976de4d69.updateTrackInfoViews( activity);
    activity.trackInfoLoaded = true;
    Audioplayer_1590841212_4976de4d69.cancelTrackInfoLookup( activity);
    activity.showDialog( 2);
  }

}
