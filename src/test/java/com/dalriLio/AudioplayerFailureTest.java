/*
 * Drives Audioplayer_1590842143_ab65715dd4 through two failures against the server built by
 * AudioplayerTest.host: a track-info lookup whose background work never runs, and a track the
 * server no longer has.
 */
package com.dalriLio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;

/** The paths all five screens share, on the launcher's. */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerFailureTest {
    private final Map<String, byte[]> files = TestHost.tracks();
    private HttpServer server;

    @Before
    public void setUp() throws IOException, ReflectiveOperationException {
        server = AudioplayerTest.host(files);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void timeOutShowsTitleAndPathOnly() throws Exception {
        // An executor that drops every task, so no AsyncTask ever runs and only the timeout can
        // end the lookup.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        AudioplayerTest.tap(Audioplayer_1590842143_ab65715dd4.class, 1);
        TestHost.runStartedServices();
        // Advancing the main looper by exactly the timeout is enough to fire it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audioplayer.TRACK_INFO_TIMEOUT_MILLIS));
        AudioplayerTest.assertTrackInfo("Harbour", "", "", "", AudioplayerTest.HARBOUR);
    }

    @Test
    public void refusedTrackShowsToastAndKeepsStatus() throws Exception {
        // files is the map handed to the server, so removing the track here makes the server
        // answer 404 for it.
        files.remove("/tracks/interview.mp3");
        final Audioplayer_1590842143_ab65715dd4 screen = AudioplayerTest.tap(Audioplayer_1590842143_ab65715dd4.class, 2);
        TestHost.runStartedServices();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The raw HTTP status text is kept as the error message, while the toast shows only the
        // generic string.
        assertEquals("HTTP 404 Not Found", screen.lastErrorMessage);
    }
}
