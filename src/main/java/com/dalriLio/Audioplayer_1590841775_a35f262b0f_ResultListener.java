/*
 * Passes resolver results for one audio item to the activity's static onItemResult handler. Only
 * status codes -3 and -1 record their message in the activity's errorMessage.
 */
package com.dalriLio;

final class Audioplayer_1590841775_a35f262b0f_ResultListener implements ItemResolver.ResultListener {
  final Audioplayer_1590841775_a35f262b0f activity;
  final AudioItem item;
  
  Audioplayer_1590841775_a35f262b0f_ResultListener(Audioplayer_1590841775_a35f262b0f activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.item = audioItem;
  }
  
  @Override
  public final void onResult(ItemResult result)
  {
    Audioplayer_1590841775_a35f262b0f.onItemResult(this.activity, this.item, result);
  }
  
  @Override
  public final void onStatus(String message, int code)
  {
    // Other codes are ignored, and a later matching message replaces an earlier one.
    if ((code == -3) || (code == -1)) {
      this.activity.errorMessage = message;
    }
  }
}
