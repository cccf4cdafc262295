/*
 * Runs the same four scenarios against each of six playlist manager IntentServices whose static
 * accessors differ by name, so every call to them goes through reflection by method name. Each
 * test starts intents as a client would and lets TestHost run the started services on this thread.
 * Two records are then compared. The first holds the local broadcasts the manager sent, reduced to
 * the action name plus the STATUS and PLAYLIST_ID extras. The second is a trace of the status
 * reader and three flag helpers, taken on each change to the manager's shared preferences.
 */
package com.dalriLio;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys use this fixed prefix for all six managers, unlike action names, which start with
     * each class's getActionPrefix().
     */
    private static final String X = "com.dalriLio.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return asList(new Object[][]{
                {Audioplayer_1590840813_dbb3e754c5_PlaylistManager.class, "Playlist", "getStatus"},
                {Audioplayer_1590841212_4976de4d69_PlaylistManager.class, "CurrentPlaylist", "getStatus"},
                {Audioplayer_1590841775_a35f262b0f_PlaylistManager.class, "LoadedPlaylist", "getStatus"},
                {Audioplayer_1590841953_3a104abc21_PlaylistManager.class, "CurrentPlaylist", "readStatus"},
                {Audioplayer_1590842037_214c6ae9fc_PlaylistManager.class, "CurrentPlaylist", "getStatus"},
                {Audioplayer_1590842143_ab65715dd4_PlaylistManager.class, "CurrentPlaylist", "readStatus"}});
    }

    private final Class<? extends IntentService> cls;
    private final String playlist;
    private final String status;
    private Application app;
    private String prefix;
    private final List<String> got = new ArrayList<>();
    /**
     * One entry per preference change: the status, a space, then "e", "l" and "s" or "-" for the
     * three helpers, for example "SAVING --s".
     */
    private final List<String> trace = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // "broadcast." is 10 characters, so prefix plus "broadcast.PLAYLIST_EXPANDED" with
            // PLAYLIST_ID pl-7 is recorded as "PLAYLIST_EXPANDED pl-7".
            got.add(intent.getAction().substring(prefix.length() + 10) + extra(intent, "STATUS") + extra(intent, "PLAYLIST_ID"));
        }
    };
    /**
     * Held in a field because SharedPreferences keeps its change listeners only weakly, so a
     * lambda held nowhere else could be collected and stop recording.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener statusListener;

    public PlaylistManagerTest(Class<? extends IntentService> cls, String playlist, String status) {
        this.cls = cls;
        this.playlist = playlist;
        this.status = status;
    }

    @Before
    public void setUp() throws ReflectiveOperationException {
        TestHost.forgetReceivers();
        app = RuntimeEnvironment.getApplication();
        prefix = (String) call("getActionPrefix");
        // The cast passes one null argument; an uncast null would be taken as the varargs array
        // itself and call the setter with no arguments.
        call("set" + playlist, (Object) null);
        final IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix + "broadcast." + action);
        // A filter matches an intent only if it lists every category the intent has, so broadcasts
        // that carry CATEGORY_DEFAULT are still received.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        statusListener = (prefs, key) -> trace.add(call(status, app) + " " + flag("isExpanding", "e")
                + flag("isLoadingOrExpanding", "l") + flag("isSavingOrExpanding", "s"));
        // The preferences file is named by the action prefix without its last character.
        app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).registerOnSharedPreferenceChangeListener(statusListener);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void expandSavesTheTracksAndLoadReadsThemBack() throws Exception {
        final Playlist seed = new Playlist("pl-7", "Walks");
        seed.subtitle = "By the sea";
        seed.author = "Ann";
        seed.artwork = "art.png";
        seed.category = "outdoor";
        call("set" + playlist, seed);
        assertEquals(asList("PLAYLIST_EXPANDED pl-7", "PLAYLIST_SAVED"), send(expand("walks.json")));
        // While expanding, all three helpers report true; while saving, only isSavingOrExpanding
        // does.
        assertEquals(asList("EXPANDING els", "EXPANDED ---", "SAVING --s", "SAVED ---"), trace);
        assertTrue(new File(app.getFilesDir(), "walks.json").exists());
        final Resources res = app.getResources();
        final String[] files = res.getStringArray(R.array.track_files), titles = res.getStringArray(R.array.track_titles),
                descriptions = res.getStringArray(R.array.track_descriptions), types = res.getStringArray(R.array.track_types);
        // The header line joins the seed's fields. Each track then adds one line of title, file,
        // description and type, taken from the same index of the four resource arrays.
        final StringBuilder expected = new StringBuilder("pl-7|Walks|By the sea|Ann|art.png|outdoor");
        for (int i = 0; i < files.length; i++)
            expected.append('\n').append(titles[i]).append('|').append(files[i]).append('|').append(descriptions[i]).append('|').append(types[i]);
        assertEquals(expected.toString(), describe(current()));
        // AudioService's private static playlist must hold the very instance the manager returns
        // after expanding.
        final Field held = AudioService.class.getDeclaredField("playlist");
        held.setAccessible(true);
        assertSame(current(), held.get(null));

        call("set" + playlist, (Object) null);
        // The playlist was cleared just before, so the load must rebuild the same content from
        // walks.json.
        assertEquals(asList("PLAYLIST_LOADED pl-7"), send((Intent) call("createLoadIntent", app, "walks.json")));
        assertEquals(asList("LOADING -l-", "FRESH ---"), trace);
        assertEquals(expected.toString(), describe(current()));
    }

    @Test
    public void failuresAreReportedWithTheirStatus() throws Exception {
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"), send((Intent) call("createLoadIntent", app, "absent.json")));
        // A LOAD with no filename is reported as an error, unlike a missing file, which gives
        // PLAYLIST_NOT_LOADED.
        assertEquals(asList("ERROR ERROR_LOADING"), send(intent("LOAD", null)));
        // The playlist is still null from setUp here, and the error carries no playlist id.
        assertEquals(asList("ERROR ERROR_EXPANDING"), send(expand("absent.json")));
        call("set" + playlist, new Playlist("pl-1", "One"));
        assertEquals(asList("ERROR ERROR_SAVING"), send(intent("SAVE", null)));
    }

    @Test
    public void loadRefusesAFileOlderThanTheMaxAge() throws Exception {
        call("set" + playlist, new Playlist("pl-2", "Old"));
        assertEquals(asList("PLAYLIST_SAVED"), send(intent("SAVE", "old.json")));
        final long saved = System.currentTimeMillis();
        // Waits at least 3 ms after the save returned, so the file is older than the 1 ms maximum
        // age used next.
        while (System.currentTimeMillis() < saved + 3)
            Thread.yield();
        call("set" + playlist, (Object) null);
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), send(intent("LOAD", "old.json").putExtra(X + "MAX_AGE_MILLISECS", 1L)));
        // A refused load leaves the playlist unset.
        assertNull(current());
        // Both createLoadIntent and a LOAD without MAX_AGE_MILLISECS accept the same old file.
        assertEquals(asList("PLAYLIST_LOADED pl-2"), send((Intent) call("createLoadIntent", app, "old.json")));
        assertEquals(asList("PLAYLIST_LOADED pl-2"), send(intent("LOAD", "old.json")));
    }

    @Test
    public void cancelDropsTheLoadAndTheExpansion() throws Exception {
        final Playlist seed = new Playlist("pl-3", "Kept");
        call("set" + playlist, seed);
        assertEquals(asList("PLAYLIST_SAVED"), send(intent("SAVE", "kept.json")));
        // A cancelled load keeps the playlist already set, and a cancelled expansion writes no
        // file even though SAVE_AFTER_EXPANDING is true.
        assertEquals(asList("ERROR CANCELLED_LOADING"), cancelled((Intent) call("createLoadIntent", app, "kept.json")));
        assertSame(seed, current());
        assertEquals(asList("ERROR CANCELLED_EXPANDING pl-3"), cancelled(expand("new.json")));
        assertSame(seed, current());
        assertFalse(new File(app.getFilesDir(), "new.json").exists());
    }

    private Intent intent(String action, String filename) {
        return new Intent(prefix + "action." + action, null, app, cls).putExtra(X + "FILENAME", filename);
    }

    private Intent expand(String filename) {
        return intent("EXPAND", filename).putExtra(X + "FILES_RES_ID", R.array.track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.track_titles).putExtra(X + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.track_types).putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    /** Starts the intent as a client does and returns the broadcasts it led to. */
    private List<String> send(Intent intent) throws Exception {
        got.clear();
        trace.clear();
        app.startService(intent);
        TestHost.runStartedServices();
        // Copied so that the next clear of got does not change the returned list.
        return new ArrayList<>(got);
    }

    /** Runs the intent on a service that has been sent CANCEL first. */
    private List<String> cancelled(Intent intent) throws Exception {
        got.clear();
        final IntentService service = Robolectric.buildService(cls, intent).create().get();
        // CANCEL enters through onStartCommand, as a client's startService would. The intent then
        // reaches onHandleIntent directly, on this thread and on the same instance, and idle()
        // delivers the broadcasts that follow.
        service.onStartCommand(intent("CANCEL", null), 0, 1);
        TestHost.handle(service, intent);
        TestHost.idle();
        return new ArrayList<>(got);
    }

    private Playlist current() {
        return (Playlist) call("get" + playlist);
    }

    private String flag(String helper, String letter) {
        return (Boolean) call(helper, app) ? letter : "-";
    }

    private static String extra(Intent intent, String name) {
        final String value = intent.getStringExtra(X + name);
        // Returns "" when the extra is absent, so a broadcast without it adds nothing to the
        // recorded line.
        return value == null ? "" : " " + value;
    }

    private static String describe(Playlist p) {
        final StringBuilder s = new StringBuilder(p.id + "|" + p.title + "|" + p.subtitle + "|" + p.author + "|" + p.artwork + "|" + p.category);
        for (AudioItem t : p.tracks)
            s.append('\n').append(t.title).append('|').append(t.path).append('|').append(t.description).append('|').append(t.type);
        return s.toString();
    }

    private Object call(String name, Object... args) {
        // Matches on name only and invokes the first static method found with it, so args must fit
        // that method. Any reflective failure, including an exception thrown by the target,
        // surfaces as an AssertionError.
        for (Method m : cls.getDeclaredMethods())
            if (m.getName().equals(name)) {
                try {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        throw new AssertionError(name);
    }
}
