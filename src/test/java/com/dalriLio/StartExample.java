package com.dalriLio;

import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
        final Audioplayer_1590842143_ab65715dd4 screen = Robolectric.buildActivity(Audioplayer_1590842143_ab65715dd4.class).setup().get();
        TestHost.runStartedServices();
        final RecyclerView list = screen.findViewById(R.id.track_list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        System.out.println(screen.getTitle());
        for (int i = 0; i < list.getChildCount(); i++)
            System.out.println("  " + ((TextView) list.getChildAt(i)).getText());
    }
}
