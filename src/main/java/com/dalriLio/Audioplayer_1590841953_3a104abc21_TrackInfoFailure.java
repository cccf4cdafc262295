/*
 * Given to the base onItemResult as the failure step: running it drops dialog 3 and shows the
 * unable_to_get_track_info text as a long toast.
 */
package com.dalriLio;

import android.widget.Toast;

final class Audioplayer_1590841953_3a104abc21_TrackInfoFailure
        implements Runnable
{
    final Audioplayer_1590841953_3a104abc21 outer;

    Audioplayer_1590841953_3a104abc21_TrackInfoFailure
            (Audioplayer_1590841953_3a104abc21 player)
    {
        outer = player;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Removes dialog 3 first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
