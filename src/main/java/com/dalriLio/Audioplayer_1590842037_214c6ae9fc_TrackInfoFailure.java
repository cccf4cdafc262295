/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.dalriLio;

import android.widget.Toast;

final class Audioplayer_1590842037_214c6ae9fc_TrackInfoFailure implements Runnable
{
	final Audioplayer_1590842037_214c6ae9fc activity;
	Audioplayer_1590842037_214c6ae9fc_TrackInfoFailure(Audioplayer_1590842037_214c6ae9fc activity)
	{
		this.activity = activity;
	}
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
