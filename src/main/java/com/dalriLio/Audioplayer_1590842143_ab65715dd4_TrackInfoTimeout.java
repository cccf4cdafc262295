/*
 * Runnable for when a track-info lookup runs too long. It closes dialog 3, cancels both the
 * timeout and the lookup, and opens dialog 2 showing only the item's title and path.
 */
package com.dalriLio;

final class Audioplayer_1590842143_ab65715dd4_TrackInfoTimeout implements Runnable {
	final Audioplayer_1590842143_ab65715dd4 activity;
	final AudioItem item;

	Audioplayer_1590842143_ab65715dd4_TrackInfoTimeout(final Audioplayer_1590842143_ab65715dd4 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Audioplayer_1590842143_ab65715dd4.cancelTrackInfoTimeout(this.activity);
		Audioplayer_1590842143_ab65715dd4.cancelTrackInfoLookup(this.activity);
		// Sets the same fields, in the same order, as TrackInfoHandler's null-result path, so both
		// routes leave dialog 2 in the same state.
		this.activity.infoTitle = this.item.title;
		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoGenre = "";
		this.activity.infoComment = "";
		this.activity.infoPath = this.item.path;
		Audioplayer_1590842143_ab65715dd4.updateTrackInfoViews(this.activity);
		this.activity.showTrackInfo = true;
		this.activity.showDialog(2);
	}
}
