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
    // A duration of 1 is Toast.LENGTH_LONG; dialog 3 is closed before the message is shown.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
