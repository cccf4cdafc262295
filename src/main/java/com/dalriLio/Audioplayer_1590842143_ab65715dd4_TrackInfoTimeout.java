package com.dalriLio;

/**
 * Same display as the track-info callback, but only title and path are known. The other fields are
 * blanked so earlier values do not remain.
 */
final class Audioplayer_1590842143_ab65715dd4_TrackInfoTimeout implements Runnable {
	final Audioplayer_1590842143_ab65715dd4 this$0;
	final AudioItem val$a;

	Audioplayer_1590842143_ab65715dd4_TrackInfoTimeout(final Audioplayer_1590842143_ab65715dd4 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.val$a = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audioplayer_1590842143_ab65715dd4.cancelTrackInfoTimeout(this.this$0);
		Audioplayer_1590842143_ab65715dd4.cancelTrackInfoLookup(this.this$0);
		this.this$0.infoTitle = this.val$a.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoGenre = "";
		this.this$0.infoComment = "";
		this.this$0.infoPath = this.val$a.path;
		Audioplayer_1590842143_ab65715dd4.updateTrackInfoViews(this.this$0);
		this.this$0.showTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
