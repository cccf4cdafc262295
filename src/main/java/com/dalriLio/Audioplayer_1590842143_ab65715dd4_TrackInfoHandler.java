package com.dalriLio;

/**
 * Fills the info fields for the captured item and shows dialog 2 after removing dialog 3.
 */
final class Audioplayer_1590842143_ab65715dd4_TrackInfoHandler implements TrackInfoCallback {
	final Audioplayer_1590842143_ab65715dd4 this$0;
	final AudioItem val$a;

	Audioplayer_1590842143_ab65715dd4_TrackInfoHandler(final Audioplayer_1590842143_ab65715dd4 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.val$a = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		Audioplayer_1590842143_ab65715dd4.cancelTrackInfoTimeout(this.this$0);
		this.this$0.infoTitle = this.val$a.title;
		// With no track info, artist, album and genre are blanked, so values from an item shown
		// earlier do not remain.
		if (trackInfo != null) {
			this.this$0.infoArtist = trackInfo.artist;
			this.this$0.infoAlbum = trackInfo.album;
			this.this$0.infoGenre = trackInfo.genre;
		}
		else {
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoGenre = "";
		}
		this.this$0.infoComment = "";
		this.this$0.infoPath = this.val$a.path;
		Audioplayer_1590842143_ab65715dd4.updateTrackInfoViews(this.this$0);
		this.this$0.showTrackInfo = true;
		Audioplayer_1590842143_ab65715dd4.cancelTrackInfoLookup(this.this$0);
		this.this$0.showDialog(2);
	}
}
