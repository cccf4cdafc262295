/*
 * Checks, for each of five Audioplayer screens, that tapping a track first shows a progress
 * dialog. Once the started services have run, an info dialog must show the track's title, artist,
 * album, genre and a detail line that differs per screen. Before each run, host() drops local
 * broadcast receivers left by earlier tests and clears the static playlists of the five matching
 * playlist managers. It also registers null under each screen's cache name and starts a local HTTP
 * server on the port the track URLs use. The test puts the harbour track's metadata into
 * Robolectric's retriever shadow before letting the services finish.
 */
package com.dalriLio;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioplayerTest {
    /**
     * Its port matches TestHost.PORT, so the server that host() starts answers this URL.
     */
    static final String HARBOUR = "http://127.0.0.1:47213/tracks/harbour.mp3";
    /**
     * Set by tap() and read afterwards by the test to find where the cache keeps the tapped track.
     */
    static AudioCacheService cache;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {Audioplayer_1590841212_4976de4d69.class, HARBOUR},
                {Audioplayer_1590841775_a35f262b0f.class, "Waves and gulls"},
                {Audioplayer_1590841953_3a104abc21.class, "Waves and gulls"},
                {Audioplayer_1590842037_214c6ae9fc.class, HARBOUR},
                {Audioplayer_1590842143_ab65715dd4.class, HARBOUR}});
    }

    private final Class<? extends Audioplayer> type;
    /**
     * Expected text of the fifth field, track_detail: either the track URL or a fixed string,
     * depending on the screen.
     */
    private final String detail;
    private HttpServer server;

    public AudioplayerTest(final Class<? extends Audioplayer> type, final String detail) {
        this.type = type;
        this.detail = detail;
    }

    static HttpServer host(final Map<String, byte[]> files) throws IOException, ReflectiveOperationException {
        TestHost.forgetReceivers();
        TestHost.mountStorage();
        // The playlists are static and outlive a test, so each is reset here, one manager at a
        // time. The 1775 manager names its setter setLoadedPlaylist.
        Audioplayer_1590841212_4976de4d69_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1590841775_a35f262b0f_PlaylistManager.setLoadedPlaylist(null);
        Audioplayer_1590841953_3a104abc21_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1590842037_214c6ae9fc_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1590842143_ab65715dd4_PlaylistManager.setCurrentPlaylist(null);
        for (final Object[] screen : screens())
            AudioCacheService.registerCache(((Class<?>) screen[0]).getSimpleName() + ".cache", null);
        return TestHost.serve(TestHost.PORT, files);
    }

    /** Starts the screen as the host does and taps its track number index. */
    static <T extends Audioplayer> T tap(final Class<T> type, final int index) throws Exception {
        cache = TestHost.bindableCacheService();
        final T screen = TestHost.launch(type);
        ((RecyclerView) screen.findViewById(R.id.track_list)).getChildAt(index).performClick();
        // The progress dialog must appear at the click itself, before any started service has been
        // run.
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        return screen;
    }

    static void assertTrackInfo(final String... expected) {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        final int[] ids = {R.id.track_title, R.id.track_artist, R.id.track_album, R.id.track_genre, R.id.track_detail};
        // The info dialog must be an AlertDialog that is still showing. Its five text views are
        // compared in the order of ids, so expected must hold at least five values.
        assertTrue(dialog instanceof android.app.AlertDialog && dialog.isShowing());
        for (int i = 0; i < ids.length; i++)
            assertEquals(expected[i], ((TextView) dialog.findViewById(ids[i])).getText().toString());
    }

    @Before
    public void setUp() throws IOException, ReflectiveOperationException {
        server = host(TestHost.tracks());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void tapShowsTrackInfo() throws Exception {
        // Makes AsyncTasks run on the calling thread, so their work is done by the time the call
        // that starts them returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Index 1 is the second row, which the test expects to be the harbour track.
        tap(type, 1);
        final String path = cache.getLocalPath(HARBOUR);
        // The metadata is keyed by the local cache path and added before runStartedServices, so
        // any read of that path while the services run sees it.
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ARTIST, "Gull Choir");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ALBUM, "Coast");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_GENRE, "Ambient");
        TestHost.runStartedServices();
        assertTrackInfo("Harbour", "Gull Choir", "Coast", "Ambient", detail);
    }
}
