package com.dalriLio;

import android.os.Environment;

public final class StorageUtils {
    private StorageUtils() {
    }

    /**
     * True when external storage, where the audio cache lives, is mounted for reading and
     * writing.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
