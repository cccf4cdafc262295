package com.dalriLio;

/**
 * Passes a resolver result for the captured item on to the outer activity.
 */
final class Audioplayer_1590842143_ab65715dd4_ResultListener implements ItemResolver.ResultListener {
	final Audioplayer_1590842143_ab65715dd4 this$0;
	final AudioItem val$a;

	Audioplayer_1590842143_ab65715dd4_ResultListener(final Audioplayer_1590842143_ab65715dd4 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.val$a = item;
	}

	@Override
	public final void onResult(final ItemResult itemResult) {
		Audioplayer_1590842143_ab65715dd4.onItemResult(this.this$0, this.val$a, itemResult);
	}

	@Override
	public final void onStatus(final String s, final int n) {
		// Only statuses -3 and -1 keep their message as lastErrorMessage. Other statuses are
		// ignored.
		if (n == -3 || n == -1) {
			this.this$0.lastErrorMessage = s;
		}
	}
}
