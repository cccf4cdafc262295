/*
 * When run, closes dialog 3 and cancels the pending timeout and lookup. It then fills the
 * activity's fields with the captured item's title and path plus blank metadata, and shows dialog
 * 2.
 */
package com.dalriLio;

final class Audioplayer_1590842037_214c6ae9fc_TrackInfoTimeout implements Runnable
{
	final Audioplayer_1590842037_214c6ae9fc activity;
	final AudioItem item;
	Audioplayer_1590842037_214c6ae9fc_TrackInfoTimeout(Audioplayer_1590842037_214c6ae9fc activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void run()
	{
		// This shows the title and path only. Unlike the TrackInfoCallback path, cancelTrackInfoLookup runs
		// before the fields are set.
		activity.removeDialog(3);
		Audioplayer_1590842037_214c6ae9fc.cancelTrackInfoTimeout(activity);
		Audioplayer_1590842037_214c6ae9fc.cancelTrackInfoLookup(activity);
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackGenre = "";
		activity.trackComment = "";
		activity.trackPath = item.path;
		// The views are refreshed from the values just set, so dialog 2 opens with this item's
		// title and path.
		Audioplayer_1590842037_214c6ae9fc.updateTrackInfoViews(activity);
		activity.showTrackInfo = true;
		activity.showDialog(2);
	}
}
