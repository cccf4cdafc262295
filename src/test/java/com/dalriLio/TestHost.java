package com.dalriLio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the host's part for tests and the start example: serves files over HTTP on 127.0.0.1,
 * runs the services the app starts and delivers the local broadcasts they send.
 */
final class TestHost {
    /** The port of the track URLs in res/values/tracks.xml. */
    static final int PORT = 47213;

    private TestHost() {
    }

    /**
     * Serves each path's bytes as audio/mpeg, text/html for paths ending in .html, 404 for others,
     * on the given port (0: any free one).
     */
    static HttpServer serve(final int port, final Map<String, byte[]> files) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            final byte[] body = files.get(path);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    static Map<String, byte[]> tracks() {
        final Map<String, byte[]> files = new HashMap<>();
        for (final String name : new String[]{"morning", "harbour", "interview"})
            files.put("/tracks/" + name + ".mp3", ("ID3 audio of " + name).getBytes());
        return files;
    }

    /**
     * LocalBroadcastManager is a process-wide singleton that Robolectric does not reset: this drops
     * it, and with it the receivers that screens and services of earlier tests registered.
     */
    static void forgetReceivers() throws ReflectiveOperationException {
        final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Creates the AudioCacheService that bindService hands out. */
    static AudioCacheService bindableCacheService() {
        final Application app = RuntimeEnvironment.getApplication();
        final AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                service.onBind(new Intent(app, AudioCacheService.class)));
        return service;
    }

    /** Delivers what the main looper holds, such as local broadcasts. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the screen as the host does, runs the services it starts and lays out its track list. */
    static <T extends Audioplayer> T launch(final Class<T> type) throws ReflectiveOperationException {
        final T screen = Robolectric.buildActivity(type).setup().get();
        runStartedServices();
        final RecyclerView list = screen.findViewById(R.id.track_list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return screen;
    }

    /** Hands the intent to the service's worker method, on this thread. */
    static void handle(final IntentService service, final Intent intent) throws ReflectiveOperationException {
        final Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
    }

    /** Runs every IntentService started so far, and those they lead to, one intent at a time. */
    @SuppressWarnings("unchecked")
    static void runStartedServices() throws ReflectiveOperationException {
        final Application app = RuntimeEnvironment.getApplication();
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            final Class<?> type = Class.forName(intent.getComponent().getClassName());
            // A bound AudioCacheService is recorded here too; bindableCacheService made it.
            if (IntentService.class.isAssignableFrom(type))
                handle(Robolectric.buildService((Class<? extends IntentService>) type, intent).create().get(), intent);
            idle();
        }
    }
}
