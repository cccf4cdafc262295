package com.dalriLio;

final class Audioplayer_1590841775_a35f262b0f_TrackInfoTimeout
  implements Runnable
{
  final Audioplayer_1590841775_a35f262b0f this$0;
  final AudioItem val$audioItem;
  
  Audioplayer_1590841775_a35f262b0f_TrackInfoTimeout(Audioplayer_1590841775_a35f262b0f activity, AudioItem audioItem)
  {
    this.this$0 = activity;
    this.val$audioItem = audioItem;
  }
  
  @Override
  public final void run()
  {
    // Same result as Audioplayer_1590841775_a35f262b0f_TrackInfoHandler when trackInfo is null:
    // dialog 3 is closed and dialog 2 shows only the item's title and description.
    this.this$0.removeDialog(3);
    Audioplayer_1590841775_a35f262b0f.cancelTrackInfoTimeout(this.this$0);
    Audioplayer_1590841775_a35f262b0f.cancelTrackInfoLookup(this.this$0);
    this.this$0.infoTitle = this.val$audioItem.title;
    // Artist, album, genre and comment are cleared so values from a previously shown item do not
    // remain.
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoGenre = "";
    this.this$0.infoComment = "";
    this.this$0.infoDescription = this.val$audioItem.description;
    Audioplayer_1590841775_a35f262b0f.updateTrackInfoViews(this.this$0);
    this.this$0.showTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
