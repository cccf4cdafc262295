/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched; it
 * touches the activity's UI, so it must run on the UI thread.
 */
package com.dalriLio;

import android.widget.Toast;

final class Audioplayer_1590842143_ab65715dd4_TrackInfoFailure implements Runnable {
	final Audioplayer_1590842143_ab65715dd4 activity;

	Audioplayer_1590842143_ab65715dd4_TrackInfoFailure(final Audioplayer_1590842143_ab65715dd4 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
