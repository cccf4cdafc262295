package com.dalriLio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Gets the local copy of an AudioItem through the AudioCacheService: it asks for a download and
 * waits for the cache's DOWNLOADED, ALREADY_IN_CACHE or ERROR broadcast. The listener then gets
 * the local path, or, on an error, the message as status -1 and a result with no file.
 */
public class ItemResolver {
    public interface ResultListener {
        void onResult(ItemResult result);

        void onStatus(String message, int code);
    }

    private final Context context;
    private final AudioCacheService cacheService;
    private final AudioItem item;
    private final ResultListener listener;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dalriLio.AudioCache.broadcast.ERROR".equals(action)) {
                // The downloader's errors carry the message in FILE and no key; the cache's own
                // carry the key in FILE and an ERROR_MESSAGE. An empty FILE is a cache file error.
                final String file = intent.getStringExtra("com.dalriLio.extra.FILE");
                final String message = intent.getStringExtra("com.dalriLio.extra.ERROR_MESSAGE");
                if (file == null || file.length() == 0 || (message != null && !file.equals(item.path)))
                    return;
                fail(message != null ? message : file);
            } else if (item.path.equals(intent.getStringExtra("com.dalriLio.extra.FROM_URI"))) {
                finish(new ItemResult(intent.getStringExtra("com.dalriLio.extra.TO_PATH")));
            }
        }
    };

    public ItemResolver(final Context context, final AudioCacheService cacheService, final AudioItem item, final ResultListener listener) {
        this.context = context;
        this.cacheService = cacheService;
        this.item = item;
        this.listener = listener;
    }

    public void resolve() {
        if (cacheService == null || item.path == null) {
            fail(context.getString(R.string.audio_cache_unavailable));
            return;
        }
        final IntentFilter filter = new IntentFilter("com.dalriLio.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.dalriLio.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.dalriLio.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        if (!cacheService.startDownload(item.path))
            fail(context.getString(R.string.audio_cache_unavailable));
    }

    private void fail(final String message) {
        listener.onStatus(message, -1);
        finish(new ItemResult(null));
    }

    private void finish(final ItemResult result) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        listener.onResult(result);
    }
}
