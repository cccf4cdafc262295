/*
 * Copies track details for one AudioItem into the activity when info arrives, refreshes the track
 * views, and swaps dialog 3 for dialog 2.
 */
package com.dalriLio;

final class Audioplayer_1590842037_214c6ae9fc_TrackInfoHandler implements TrackInfoCallback
{
	final Audioplayer_1590842037_214c6ae9fc activity;
	final AudioItem item;
	Audioplayer_1590842037_214c6ae9fc_TrackInfoHandler(Audioplayer_1590842037_214c6ae9fc activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		Audioplayer_1590842037_214c6ae9fc.cancelTrackInfoTimeout(activity);
		activity.trackTitle = item.title;
		// A null trackInfo still leads to the dialog, with artist, album and genre set to empty
		// strings rather than null.
		if (trackInfo != null)
		{
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackGenre = trackInfo.genre;
		}
		else
		{
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";
		}
		// Nothing here supplies a comment, so it is always cleared.
		activity.trackComment = "";
		activity.trackPath = item.path;
		Audioplayer_1590842037_214c6ae9fc.updateTrackInfoViews(activity);
		activity.showTrackInfo = true;
		Audioplayer_1590842037_214c6ae9fc.cancelTrackInfoLookup(activity);
		activity.showDialog(2);
	}
}
