/*
 * Receives a track-info lookup result. It closes dialog 3, cancels the pending timeout, fills the
 * activity's info fields (title and path from the item, artist, album and genre from the
 * TrackInfo), refreshes the views and opens dialog 2.
 */
package com.dalriLio;

final class Audioplayer_1590842143_ab65715dd4_TrackInfoHandler implements TrackInfoCallback {
	final Audioplayer_1590842143_ab65715dd4 activity;
	final AudioItem item;

	Audioplayer_1590842143_ab65715dd4_TrackInfoHandler(final Audioplayer_1590842143_ab65715dd4 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		Audioplayer_1590842143_ab65715dd4.cancelTrackInfoTimeout(this.activity);
		this.activity.infoTitle = this.item.title;
		// A null result still opens dialog 2, with artist, album and genre blank.
		if (trackInfo != null) {
			this.activity.infoArtist = trackInfo.artist;
			this.activity.infoAlbum = trackInfo.album;
			this.activity.infoGenre = trackInfo.genre;
		}
		else {
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoGenre = "";
		}
		// The comment field is cleared on both paths, since nothing here supplies one.
		this.activity.infoComment = "";
		this.activity.infoPath = this.item.path;
		Audioplayer_1590842143_ab65715dd4.updateTrackInfoViews(this.activity);
		this.activity.showTrackInfo = true;
		Audioplayer_1590842143_ab65715dd4.cancelTrackInfoLookup(this.activity);
		this.activity.showDialog(2);
	}
}
