/*
 * Fills the activity's track-info fields for one audio item when its track info arrives, then
 * closes dialog 3 and shows dialog 2.
 */
package com.dalriLio;

final class Audioplayer_1590841775_a35f262b0f_TrackInfoHandler implements TrackInfoCallback {
  final Audioplayer_1590841775_a35f262b0f activity;
  final AudioItem item;
  
  Audioplayer_1590841775_a35f262b0f_TrackInfoHandler(Audioplayer_1590841775_a35f262b0f activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    Audioplayer_1590841775_a35f262b0f.cancelTrackInfoTimeout(this.activity);
    // Title and description always come from the item, not from trackInfo.
    this.activity.infoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.activity.infoArtist = trackInfo.artist;
      this.activity.infoAlbum = trackInfo.album;
      this.activity.infoGenre = trackInfo.genre;
    }
    else
    {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoGenre = "";
    }
    this.activity.infoComment = "";
    this.activity.infoDescription = this.item.description;
    // Views are refreshed only after every field is set, so they show the new values.
    Audioplayer_1590841775_a35f262b0f.updateTrackInfoViews(this.activity);
    this.activity.showTrackInfo = true;
    Audioplayer_1590841775_a35f262b0f.cancelTrackInfoLookup(this.activity);
    this.activity.showDialog(2);
  }
}
