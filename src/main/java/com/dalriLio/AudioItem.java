package com.dalriLio;

/**
 * One track of a playlist. path is where the audio is fetched from, a remote URI or a local file.
 */
public class AudioItem {
    public final String title;
    public final String path;
    public final String description;
    public final String type;

    public AudioItem(final String title, final String path, final String description, final String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
