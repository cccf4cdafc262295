/*
 * Failure step handed to the base onItemResult; when run, it removes dialog 3 and shows the
 * unable_to_get_track_info string in a long toast.
 */
package com.dalriLio;

import android.widget.Toast;

final class Audioplayer_1590841775_a35f262b0f_TrackInfoFailure
  implements Runnable
{
  final Audioplayer_1590841775_a35f262b0f activity;
  
  Audioplayer_1590841775_a35f262b0f_TrackInfoFailure(Audioplayer_1590841775_a35f262b0f activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Dialog 3 is closed before the message is shown.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
