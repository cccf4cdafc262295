/*
 * Runnable that fills the activity's track-info fields for one audio item from its title and
 * description alone, then swaps dialog 3 for dialog 2.
 */
package com.dalriLio;

final class Audioplayer_1590841775_a35f262b0f_TrackInfoTimeout
  implements Runnable
{
  final Audioplayer_1590841775_a35f262b0f activity;
  final AudioItem item;
  
  Audioplayer_1590841775_a35f262b0f_TrackInfoTimeout(Audioplayer_1590841775_a35f262b0f activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.item = audioItem;
  }
  
  @Override
  public final void run()
  {
    // Same result as Audioplayer_1590841775_a35f262b0f_TrackInfoHandler when trackInfo is null:
    // dialog 3 is closed and dialog 2 shows only the item's title and description.
    this.activity.removeDialog(3);
    Audioplayer_1590841775_a35f262b0f.cancelTrackInfoTimeout(this.activity);
    // Here the lookup is cancelled before the fields are filled, whereas the handler cancels it
    // only after refreshing the views.
    Audioplayer_1590841775_a35f262b0f.cancelTrackInfoLookup(this.activity);
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoGenre = "";
    this.activity.infoComment = "";
    this.activity.infoDescription = this.item.description;
    // Runs after every field is set, so the views show the cleared values.
    Audioplayer_1590841775_a35f262b0f.updateTrackInfoViews(this.activity);
    this.activity.showTrackInfo = true;
    this.activity.showDialog(2);
  }
}
