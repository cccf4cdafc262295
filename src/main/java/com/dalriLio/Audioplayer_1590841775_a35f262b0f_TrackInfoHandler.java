package com.dalriLio;

final class Audioplayer_1590841775_a35f262b0f_TrackInfoHandler implements TrackInfoCallback {
  final Audioplayer_1590841775_a35f262b0f this$0;
  final AudioItem val$audioItem;
  
  Audioplayer_1590841775_a35f262b0f_TrackInfoHandler(Audioplayer_1590841775_a35f262b0f activity, AudioItem audioItem)
  {
    this.this$0 = activity;
    this.val$audioItem = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.this$0.removeDialog(3);
    Audioplayer_1590841775_a35f262b0f.cancelTrackInfoTimeout(this.this$0);
    this.this$0.infoTitle = this.val$audioItem.title;
    if (trackInfo != null)
    {
      this.this$0.infoArtist = trackInfo.artist;
      this.this$0.infoAlbum = trackInfo.album;
      this.this$0.infoGenre = trackInfo.genre;
    }
    else
    {
      // Without track info these fields are cleared, so values from a previously shown item do not
      // remain.
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoGenre = "";
    }
    this.this$0.infoComment = "";
    // Title and description always come from the item, never from trackInfo.
    this.this$0.infoDescription = this.val$audioItem.description;
    Audioplayer_1590841775_a35f262b0f.updateTrackInfoViews(this.this$0);
    this.this$0.showTrackInfo = true;
    Audioplayer_1590841775_a35f262b0f.cancelTrackInfoLookup(this.this$0);
    // Every info field is set before the dialog is shown, so the dialog is built from the current
    // values.
    this.this$0.showDialog(2);
  }
}
