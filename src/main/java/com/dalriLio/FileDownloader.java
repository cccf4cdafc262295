/*
 * onStartCommand runs on the main thread as each intent arrives. It records the FROM_URI in
 * queued, or for CANCEL marks it in cancelled if it is queued. IntentService then feeds the
 * intents one at a time to onHandleIntent on its worker thread. download polls cancelled before
 * connecting, between chunks and after the streams close, so a cancel can stop a running transfer.
 * A request normally ends with one ERROR, CANCELLED or DOWNLOADED broadcast, and onHandleIntent
 * then clears its key from both sets.
 */
package com.dalriLio;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time, and reports each step as a
 * local broadcast that carries FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME. The CANCEL action stops
 * the download of its FROM_URI, running or queued.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.dalriLio.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.dalriLio.FileDownloader.broadcast.";
    /**
     * PROGRESS broadcasts are sent at most once per this many uptime milliseconds.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Keys with a download queued or running, and those of them asked to cancel. CANCEL is
     * handled on the main thread while the worker downloads, so both are synchronized.
     */
    private final Set<String> queued = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onCreate runs before any intent reaches onStartCommand or the worker.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String key = intent.getStringExtra("com.dalriLio.extra.FROM_URI");
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // A cancel for a key that is neither queued nor running is dropped, so it cannot
                // cancel a later request for the same URI.
                if (key != null && queued.contains(key))
                    cancelled.add(key);
            } else if (key != null) {
                queued.add(key);
            }
        }
        // The super call queues the intent for the worker, CANCEL included; onHandleIntent then
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        final String key = intent.getStringExtra("com.dalriLio.extra.FROM_URI");
        final String path = intent.getStringExtra("com.dalriLio.extra.TO_PATH");
        try {
            if (key == null || path == null) {
                sendError(intent, "No source or destination");
                return;
            }
            download(intent, key, path);
        } finally {
            // Clearing both sets here, whatever the outcome, stops a leftover cancel mark from
            // hitting the next request for this key.
            if (key != null) {
                queued.remove(key);
                cancelled.remove(key);
            }
        }
    }

    private void download(final Intent intent, final String key, final String path) {
        // A cancel that arrived while the request waited in the queue ends it before any
        // connection is opened.
        if (cancelled.contains(key)) {
            send(broadcast(intent, "CANCELLED"));
            return;
        }
        final File file = new File(path);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(key).openConnection();
            final String accept = intent.getStringExtra("com.dalriLio.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.dalriLio.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // Keeps the media type before any parameters, trimmed and lowercased: "Audio/MPEG;
                // charset=x" becomes "audio/mpeg", so list entries must be lowercase to match.
                final String mimeType = contentType.split(";")[0].trim().toLowerCase();
                if (unacceptable.contains(mimeType)) {
                    sendError(intent, "Unacceptable content type " + mimeType);
                    return;
                }
            }
            // HttpURLConnection gives -1 when the length is unknown, and receivers get that value
            // unchanged as TOTAL_BYTES.
            final long totalBytes = connection.getContentLength();
            send(broadcast(intent, "DOWNLOADING"));
            final File parent = file.getParentFile();
            if (parent != null)
                parent.mkdirs();
            long progressBytes = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    // Checked after each read, so the chunk just read is discarded once a cancel
                    // is seen.
                    if (cancelled.contains(key))
                        break;
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    final long now = SystemClock.uptimeMillis();
                    // lastProgress starts at 0, so the first chunk normally sends PROGRESS. After
                    // that, chunks at 1000, 1200 and 1600 ms send only at 1000 and 1600, since
                    // 1200 - 1000 < 500.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        send(broadcast(intent, "PROGRESS")
                                .putExtra("com.dalriLio.extra.PROGRESS_BYTES", progressBytes)
                                .putExtra("com.dalriLio.extra.TOTAL_BYTES", totalBytes));
                    }
                }
            }
            // The streams are closed by this point, so the partial file can be deleted.
            if (cancelled.contains(key)) {
                file.delete();
                send(broadcast(intent, "CANCELLED"));
                return;
            }
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalriLio.extra.AUTOPLAY_INTENT");
            final Intent downloaded = broadcast(intent, "DOWNLOADED")
                    .putExtra("com.dalriLio.extra.AUTOPLAY", intent.getBooleanExtra("com.dalriLio.extra.AUTOPLAY", false));
            if (autoplayIntent != null)
                downloaded.putExtra("com.dalriLio.extra.AUTOPLAY_INTENT", autoplayIntent);
            send(downloaded);
        } catch (IOException e) {
            // Removes any partial file; this branch is also reached when the URL is malformed or
            // the file cannot be opened.
            file.delete();
            sendError(intent, e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private void sendError(final Intent intent, final String message) {
        send(broadcast(intent, "ERROR").putExtra("com.dalriLio.extra.ERROR_MESSAGE", message));
    }

    private Intent broadcast(final Intent request, final String name) {
        // The action is the prefix plus the name, for example
        // com.dalriLio.FileDownloader.broadcast.PROGRESS.
        final Intent intent = new Intent(BROADCAST_PREFIX + name);
        // Intent filters match categories too, so a receiver's IntentFilter must include
        // CATEGORY_DEFAULT to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalriLio.extra.FROM_URI", request.getStringExtra("com.dalriLio.extra.FROM_URI"));
        intent.putExtra("com.dalriLio.extra.TO_PATH", request.getStringExtra("com.dalriLio.extra.TO_PATH"));
        intent.putExtra("com.dalriLio.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.dalriLio.extra.AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void send(final Intent intent) {
        // Local broadcasts stay inside this app's process and are delivered on the main thread.
        broadcaster.sendBroadcast(intent);
    }
}
