/*
 * Passes an item resolver's result for one AudioItem to the activity's static onItemResult, and
 * stores some status messages as the activity's error message.
 */
package com.dalriLio;

final class Audioplayer_1590842037_214c6ae9fc_ResultListener implements ItemResolver.ResultListener
{
	final Audioplayer_1590842037_214c6ae9fc activity;
	final AudioItem item;
	Audioplayer_1590842037_214c6ae9fc_ResultListener(Audioplayer_1590842037_214c6ae9fc activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onResult(ItemResult result)
	{
		// The activity and item captured at construction go along, tying the result to that item.
		Audioplayer_1590842037_214c6ae9fc.onItemResult(activity, item, result);
	}
	@Override
	public final void onStatus(String message, int status)
	{
		// Only statuses -3 and -1 record the message; any other status is ignored.
		if (status == -3 || status == -1)
		{
			activity.errorMessage = message;
		}
	}
}
