/*
 * Checks the column counts of two grid layout managers on one screen at two screen widths: the
 * screen's own track list, and an added 2400 px wide list built with ColumnGridLayoutManager and
 * span count 3. At the default qualifiers the counts are 1 and 3. At w1200dp they become 2 and 6.
 */
package com.dalriLio;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    @Test
    public void spanCountIsKeptWhenNarrowAndRecomputedAfterLayoutWhenWide() throws ReflectiveOperationException {
        TestHost.forgetReceivers();
        assertEquals(asList(1, 3), spanCounts());
        // Only activities built after this call get the new width, so spanCounts builds a fresh
        // screen.
        RuntimeEnvironment.setQualifiers("w1200dp-h800dp");
        assertEquals(asList(2, 6), spanCounts());
    }

    /** The screen's own list, and a 2400 px wide list added to it with span count 3. */
    private static List<Integer> spanCounts() {
        // Binds the cache service before launch, so a bindService call from the screen is
        // answered.
        TestHost.bindableCacheService();
        final Activity screen = Robolectric.buildActivity(Audioplayer_1590842143_ab65715dd4.class).setup().get();
        final RecyclerView wide = new RecyclerView(screen);
        wide.setLayoutManager(new ColumnGridLayoutManager(screen, 3));
        screen.addContentView(wide, new ViewGroup.LayoutParams(2400, 800));
        // Runs the queued main-looper work, so any pending layout has happened before the counts
        // are read.
        TestHost.idle();
        final RecyclerView list = screen.findViewById(R.id.track_list);
        return asList(((GridLayoutManager) list.getLayoutManager()).getSpanCount(),
                ((GridLayoutManager) wide.getLayoutManager()).getSpanCount());
    }
}
