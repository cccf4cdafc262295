/*
 * Exercises AudioCacheService under Robolectric against a local HTTP server that serves TestHost's
 * tracks, an HTML page and a /slow path held open until the release latch is counted down. One
 * receiver gathers every cache broadcast into got, and find and await let a test look for a
 * broadcast or poll for a state. Tests obtain service instances through service(), drive them with
 * onStartCommand or its public methods, and run the helper services they start through TestHost.
 * tearDown lets any held request finish, destroys every service still listed and stops the server.
 */
package com.dalriLio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * X prefixes extra names and B broadcast actions; download and find build the full names from
     * them.
     */
    private static final String X = "com.dalriLio.extra.", B = "com.dalriLio.AudioCache.broadcast.";
    private static final String SAVE = "com.dalriLio.AudioCache.action.SAVE_CACHE";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests clear it before a step so that find sees only that step's broadcasts, not earlier ones
     * with the same action.
     */
    private final List<Intent> got = new ArrayList<>();
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    /**
     * A single count opens every waiting /slow handler; counting down in the cancel test and again
     * in tearDown is harmless, because a latch at zero stays open.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            got.add(intent);
        }
    };
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        TestHost.forgetReceivers();
        TestHost.mountStorage();
        // Every cache name the tests select is registered with null before each test.
        for (final String name : new String[]{"ta", "tb", "told", "tcur"})
            AudioCacheService.registerCache(name, null);
        final Map<String, byte[]> files = TestHost.tracks();
        // A reachable URL whose body is not audio; together with /missing.mp3 it gives the two
        // downloads that must fail.
        files.put("/page.html", "<html/>".getBytes());
        // Port 0 lets the system choose a free port, which url reads back from the server's
        // address.
        server = TestHost.serve(0, files);
        server.createContext("/slow", exchange -> {
            // The headers promise a 4-byte body before the handler blocks, so the response has
            // begun but not ended and the download stays in progress until release opens; the wait
            // gives up after 10 seconds, so the handler ends even if no test opens it.
            exchange.sendResponseHeaders(200, 4);
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            exchange.getResponseBody().write("slow".getBytes());
            exchange.close();
        });
        final IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (final String action : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"})
            filter.addAction(B + action);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        release.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Every controller built by service() is destroyed here, except any a test has already
        // removed from the list and destroyed itself.
        for (final ServiceController<AudioCacheService> service : services)
            service.destroy();
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService service() {
        final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        // The binder returns the instance the controller created, so tests call methods on the
        // same running service.
        return ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    private String url(final String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static Intent download(final String uri) {
        return new Intent("com.dalriLio.AudioCache.action.DOWNLOAD").putExtra(X + "FROM_URI", uri);
    }

    private Intent find(final String action, final String keyOrFile) {
        // A null key matches the first broadcast of that action. Otherwise the key may sit in
        // FROM_URI, as for downloads, or in FILENAME, so the same helper finds cache-file
        // broadcasts by cache name such as "ta".
        for (final Intent intent : got)
            if (intent.getAction().equals(B + action) && (keyOrFile == null || keyOrFile.equals(intent.getStringExtra(X + "FROM_URI"))
                    || keyOrFile.equals(intent.getStringExtra(X + "FILENAME"))))
                return intent;
        return null;
    }

    private static void await(final BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about ten seconds, idling TestHost between checks so
        // queued work can run; the final assertion fails the test if the condition never became
        // true.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            TestHost.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void downloadStoresServedFileOnceAndReportsFailures() throws Exception {
        final AudioCacheService service = service();
        final String uri = url("/tracks/morning.mp3");
        service.onStartCommand(download(uri), 0, 1);
        TestHost.runStartedServices();
        final File file = new File(service.getLocalPath(uri));
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertArrayEquals("ID3 audio of morning".getBytes(), Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        // A completed download is both DOWNLOADED and pinned.
        assertTrue(service.getItem(uri).pinned);
        assertNotNull(find("DOWNLOADED", uri));
        // A second request for the same uri must be answered from the cache with ALREADY_IN_CACHE.
        service.onStartCommand(download(uri), 0, 2);
        TestHost.idle();
        assertNotNull(find("ALREADY_IN_CACHE", uri));
        assertTrue(shadowOf(service).isForegroundStopped());
        for (final String bad : new String[]{url("/page.html"), url("/missing.mp3")}) {
            got.clear();
            service.onStartCommand(download(bad), 0, 3);
            TestHost.runStartedServices();
            assertEquals(CacheItem.Status.ERROR, service.getItem(bad).status);
            // ItemResolver ignores an ERROR broadcast whose FILE is null or empty, so a non-empty
            // FILE is what lets a waiting resolver report the failure.
            assertFalse(find("ERROR", null).getStringExtra(X + "FILE").isEmpty());
        }
    }

    @Test
    public void cancelStopsRunningDownloadAndDeleteRemovesFile() throws Exception {
        final AudioCacheService service = service();
        final String uri = url("/tracks/harbour.mp3"), slow = url("/slow");
        service.startDownload(uri);
        TestHost.runStartedServices();
        final File file = new File(service.getLocalPath(uri));
        assertTrue(service.deleteCached(uri));
        // The deletion is reported later, so the test polls for DELETED before it checks the file.
        await(() -> find("DELETED", uri) != null);
        assertFalse(file.exists());

        service.startDownload(slow);
        // The downloader is built by hand from the intent the cache started, so the same instance
        // stays alive across both commands.
        final ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        await(() -> service.getItem(slow).status == CacheItem.Status.DOWNLOADING);
        service.cancelDownload(slow);
        // The intent started by cancelDownload goes to the downloader that is still holding the
        // slow request.
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Lets the held response finish so the download can end and reach CANCELLED.
        release.countDown();
        await(() -> service.getItem(slow).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(service.getLocalPath(slow)).exists());
        downloader.destroy();
    }

    @Test
    public void savedCacheIsLoadedBackByNewService() throws Exception {
        final AudioCacheService service = service();
        final String uri = url("/tracks/morning.mp3");
        service.selectCache("ta");
        service.startDownload(uri);
        TestHost.runStartedServices();
        final File file = app.getFileStreamPath("ta");
        // Deleting the file first means that its existence afterwards can only come from this
        // SAVE.
        file.delete();
        got.clear();
        service.onStartCommand(new Intent(SAVE), 0, 1);
        TestHost.runStartedServices();
        assertTrue(file.exists());
        assertNotNull(find("SAVED", "ta"));

        // The first service is destroyed and the cache registered again before a new service
        // selects it, so the item has to come back through the LOADED path.
        services.remove(0).destroy();
        AudioCacheService.registerCache("ta", null);
        final AudioCacheService next = service();
        next.selectCache("ta");
        TestHost.runStartedServices();
        assertNotNull(find("LOADED", "ta"));
        assertEquals(CacheItem.Status.DOWNLOADED, next.getItem(uri).status);
    }

    @Test
    public void loadAndMergeTakesOldItemsAndFlagsMissingFile() throws Exception {
        final AudioCacheService service = service();
        final String old = url("/tracks/morning.mp3"), current = url("/tracks/harbour.mp3");
        service.selectCache("told");
        service.startDownload(old);
        TestHost.runStartedServices();
        service.selectCache("tcur");
        service.startDownload(current);
        TestHost.runStartedServices();
        AudioCacheService.registerCache("told", null);
        service.loadAndMerge("told");
        TestHost.runStartedServices();
        assertNotNull(find("LOADED", "told"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(old).status);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(current).status);
        // The merged cache's file is removed after the merge; the test polls because that does not
        // happen at once.
        await(() -> !app.getFileStreamPath("told").exists());

        service.loadAndMerge("tgone");
        TestHost.runStartedServices();
        // A missing cache file is remembered as notfound_ followed by the name in the
        // AudioCacheService preferences; the second loadAndMerge below then starts no service at
        // all.
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_tgone", false));
        service.loadAndMerge("tgone");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForEarlierCacheIsRecordedInItsFile() throws Exception {
        final AudioCacheService service = service();
        final String uri = url("/tracks/interview.mp3");
        service.selectCache("ta");
        service.startDownload(uri);
        // Switching to tb before the downloader runs: the result must still be written to ta's
        // file, and tb, now current, must not hold the entry.
        service.selectCache("tb");
        TestHost.runStartedServices();
        final CacheItem item = AudioCacheLoader.read(app, "ta").getItem(uri);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.pinned);
        assertTrue(new File(item.localPath).exists());
        assertNotNull(find("DOWNLOADED", uri));
        assertFalse(service.containsEntry(uri));
    }

    @Test
    public void evictionDropsLeastRecentlyUsedUnpinnedEntry() throws IOException {
        final List<String> deleted = new ArrayList<>();
        // Capacity 3; the callback records the key followed by its boolean, so "ctrue" means c was
        // removed with true.
        final AudioCacheMap map = new AudioCacheMap(3, (key, path, ok) -> deleted.add(key + ok));
        map.setPinned("p", true);
        for (final String key : new String[]{"b", "c"}) {
            final File file = new File(app.getCacheDir(), key);
            file.createNewFile();
            map.setPath(key, file.getPath());
        }
        // Touching b leaves c as the least recently used unpinned entry.
        map.getItem("b");
        // A fourth entry exceeds the capacity of 3: p is pinned and b was just used, so c is
        // evicted, its file deleted and the callback told once.
        map.setPath("d", "");
        assertEquals(Arrays.asList("ctrue"), deleted);
        assertFalse(new File(app.getCacheDir(), "c").exists());
        assertTrue(map.hasEntry("p") && map.hasEntry("b") && map.hasEntry("d") && !map.hasEntry("c"));
    }

    @Test
    public void saveOnlyIfChangedNeedsChangeSinceLastSave() throws Exception {
        final AudioCacheService service = service();
        final String uri = url("/tracks/morning.mp3");
        service.selectCache("ta");
        service.startDownload(uri);
        TestHost.runStartedServices();
        final Intent save = new Intent(SAVE).putExtra(X + "ONLY_IF_CHANGED", true);
        final long saved = System.currentTimeMillis();
        service.onStartCommand(save, 0, 1);
        // No saver is started because nothing has changed since the last save.
        assertNull(shadowOf(app).getNextStartedService());
        // Waits until the clock has passed saved, so the change setStatus makes is stamped later
        // than that save.
        await(() -> System.currentTimeMillis() > saved);
        service.setStatus(uri, CacheItem.Status.READY);
        service.onStartCommand(save, 0, 2);
        // After the change the same intent starts AudioCacheSaver.
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
