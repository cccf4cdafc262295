package com.dalriLio;

import android.widget.Toast;

final class Audioplayer_1590841775_a35f262b0f_TrackInfoFailure
  implements Runnable
{
  final Audioplayer_1590841775_a35f262b0f this$0;
  
  Audioplayer_1590841775_a35f262b0f_TrackInfoFailure(Audioplayer_1590841775_a35f262b0f activity)
  {
    this.this$0 = activity;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG; dialog 3 is closed before the message is shown.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
