/*
 * Forwards the resolution result for one AudioItem to the activity's static onItemResult. For
 * status codes -3 and -1 it also keeps the message on the activity as statusMessage, and it
 * ignores every other code.
 */
package com.dalriLio;

final class Audioplayer_1590841212_4976de4d69_ResultListener implements ItemResolver.ResultListener {
  final Audioplayer_1590841212_4976de4d69 activity;
  final AudioItem item;

  Audioplayer_1590841212_4976de4d69_ResultListener( Audioplayer_1590841212_4976de4d69 audioplayer,
      AudioItem item) {
    this.activity = audioplayer;
    this.item = item;
  }

  @Override
  public final void onResult( ItemResult itemResult) {
    Audioplayer_1590841212_4976de4d69
        .onItemResult( activity, item, itemResult);
  }

  @Override
  public final void onStatus(String errorMsg, int errorCode) {
    if ((errorCode == -3) || (errorCode == -1)) {
      activity.statusMessage = errorMsg;
    }
  }

}
