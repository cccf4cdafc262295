/*
 * Runnable that removes the activity's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string, leaving the track fields untouched.
 */
package com.dalriLio;

import android.widget.Toast;

final class Audioplayer_1590841212_4976de4d69_TrackInfoFailure implements Runnable {
  final Audioplayer_1590841212_4976de4d69 activity;

  Audioplayer_1590841212_4976de4d69_TrackInfoFailure( Audioplayer_1590841212_4976de4d69 audioplayer) {
    this.activity = audioplayer;
  }

  @Override
  public final void run() {
    activity.removeDialog( 3);
    Toast.makeText( activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
