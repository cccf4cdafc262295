/*
 * Passes ItemResolver callbacks on to the activity: a result goes to the activity's static
 * onItemResult with the item captured at construction, while status messages with code -3 or -1
 * are only stored as lastErrorMessage.
 */
package com.dalriLio;

final class Audioplayer_1590842143_ab65715dd4_ResultListener implements ItemResolver.ResultListener {
	final Audioplayer_1590842143_ab65715dd4 activity;
	final AudioItem item;

	Audioplayer_1590842143_ab65715dd4_ResultListener(final Audioplayer_1590842143_ab65715dd4 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(final ItemResult itemResult) {
		Audioplayer_1590842143_ab65715dd4.onItemResult(this.activity, this.item, itemResult);
	}

	@Override
	public final void onStatus(final String message, final int code) {
		// Messages with any other code are dropped.
		if (code == -3 || code == -1) {
			this.activity.lastErrorMessage = message;
		}
	}
}
