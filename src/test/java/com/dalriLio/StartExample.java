package com.dalriLio;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches the launcher activity under Robolectric, does the host's
 * part for the services it starts, and prints the screen's track list.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        TestHost.mountStorage();
        TestHost.bindableCacheService();
        final Audioplayer_1590842143_ab65715dd4 screen = TestHost.launch(Audioplayer_1590842143_ab65715dd4.class);
        final RecyclerView list = screen.findViewById(R.id.track_list);
        System.out.println(screen.getTitle());
        for (int i = 0; i < list.getChildCount(); i++)
            System.out.println("  " + ((TextView) list.getChildAt(i)).getText());
    }
}
