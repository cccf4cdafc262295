/*
 * Holds a playlist's metadata and tracks and moves it between memory, a JSON file and parallel
 * resource arrays. PlaylistLoader writes a Playlist as one JSON object, with its fields, a tracks
 * array and a save timestamp, and reads such an object back. PlaylistExpander collects tracks from
 * arrays and then builds a new Playlist from them. Both keep a volatile StoreState that may be set
 * to CANCELLED while they work, and their loops check it between items, so a cancel takes effect
 * at the next item rather than at once.
 */
package com.dalriLio;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * A titled list of tracks. PlaylistLoader reads and writes it as a JSON file in the app's files
 * dir; PlaylistExpander builds a full playlist from the track arrays of a resource.
 */
public class Playlist {
    /**
     * Used for both reading and writing, so a file written by save decodes the same way in load
     * whatever the platform's default charset is.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public String id;
    public String title;
    public String subtitle;
    public String author;
    public String artwork;
    public String category;
    /**
     * The reference never changes; load and build fill the list in place.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(final String id, final String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads or writes one playlist file. The PlaylistManagers set state to CANCELLED from another
     * thread; load and save check it between steps and stop there, save with an
     * InterruptedIOException, so that nothing unwritten is reported as saved.
     */
    static class PlaylistLoader {
        enum StoreState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED written by another thread is seen by the checks inside the
         * loops. load and save set RUNNING on entry, so a cancel made before either call is
         * overwritten and has no effect.
         */
        volatile StoreState state = StoreState.PENDING;
        /**
         * When the playlist was saved, in milliseconds since the epoch.
         */
        long timestamp;
        /**
         * Null after the no-argument constructor until a load completes its parse; save reads its
         * fields, so save needs the one-argument constructor or a finished load.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when no such file exists, and IOException when it can't
         * be read or parsed.
         */
        void load(final Context context, final String filename) throws IOException {
            state = StoreState.RUNNING;
            final StringBuilder text = new StringBuilder();
            // openFileInput throws FileNotFoundException, a subclass of IOException, for a missing
            // file; the catch marks FAILED and rethrows the same exception, so the caller can
            // still tell a missing file from an unreadable one.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), UTF8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // A cancel seen here returns without an exception, leaving state CANCELLED and
                    // playlist as it was.
                    if (isCancelled())
                        return;
                    // readLine strips line ends; adding the newline keeps tokens on neighbouring
                    // lines from running together.
                    text.append(line).append('\n');
                }
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            }
            try {
                final JSONObject json = new JSONObject(text.toString());
                // id, tracks and timestamp are required: getString, getJSONArray and getLong throw
                // JSONException when they are missing, which becomes the IOException below. A
                // missing title reads as the empty string, while missing metadata reads as null.
                final Playlist loaded = new Playlist(json.getString("id"), json.optString("title"));
                loaded.subtitle = json.optString("subtitle", null);
                loaded.author = json.optString("author", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.category = json.optString("category", null);
                final JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    if (isCancelled())
                        return;
                    final JSONObject track = tracks.getJSONObject(i);
                    // Every track field is optional; a missing one becomes null.
                    loaded.tracks.add(new AudioItem(track.optString("title", null), track.optString("path", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                // Read after the tracks, so a file without a timestamp fails as a whole even when
                // all its tracks parsed.
                timestamp = json.getLong("timestamp");
                // Assigned only after every field has parsed, so a failed or cancelled parse
                // leaves the previous playlist in place.
                playlist = loaded;
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            }
            // A cancel that arrives after the parse keeps state CANCELLED even though playlist
            // already holds the new result.
            if (!isCancelled())
                state = StoreState.DONE;
        }

        void save(final Context context, final String filename) throws IOException {
            state = StoreState.RUNNING;
            final byte[] bytes;
            try {
                final JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                // putOpt skips null values, so absent metadata stays out of the file, and load's
                // null fallbacks turn it back into null.
                json.putOpt("subtitle", playlist.subtitle);
                json.putOpt("author", playlist.author);
                json.putOpt("artwork", playlist.artwork);
                json.putOpt("category", playlist.category);
                final JSONArray tracks = new JSONArray();
                for (final AudioItem item : playlist.tracks) {
                    if (isCancelled())
                        throw new InterruptedIOException("Saving " + filename + " was cancelled");
                    final JSONObject track = new JSONObject();
                    track.putOpt("title", item.title);
                    track.putOpt("path", item.path);
                    track.putOpt("description", item.description);
                    track.putOpt("type", item.type);
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                // The same value goes into the file and into the field, so a later load of this
                // file yields the timestamp save recorded.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                // The whole document is encoded before the file is opened, so a JSON error leaves
                // the existing file untouched.
                bytes = json.toString().getBytes(UTF8);
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException("Unable to write playlist " + filename, e);
            }
            // Last cancel check before openFileOutput, which in MODE_PRIVATE truncates any
            // existing file; past this point the write runs to its end.
            if (isCancelled())
                throw new InterruptedIOException("Saving " + filename + " was cancelled");
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(bytes);
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            }
            // DONE replaces any CANCELLED set during the write, since the bytes are already on
            // disk.
            state = StoreState.DONE;
        }

        /**
         * The context is not used; this returns the playlist given to the constructor or the one
         * last loaded, and null if there is neither.
         */
        Playlist getPlaylist(final Context context) {
            return playlist;
        }

        boolean isPending() {
            return state == StoreState.PENDING;
        }

        boolean isRunning() {
            return state == StoreState.RUNNING;
        }

        boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        boolean hasFailed() {
            return state == StoreState.FAILED;
        }
    }

    /**
     * Pairs the files, titles, descriptions and track types arrays into the tracks of a new
     * playlist that carries the given id, title and metadata.
     */
    static class PlaylistExpander {
        private final String id;
        private final String title;
        /**
         * The metadata fields are set directly by the caller before build; id and title are fixed
         * at construction.
         */
        String subtitle;
        String author;
        String artwork;
        String category;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Reuses PlaylistLoader's states; only PENDING, RUNNING, DONE and CANCELLED are ever set
         * here.
         */
        private volatile PlaylistLoader.StoreState state = PlaylistLoader.StoreState.PENDING;

        PlaylistExpander(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * The files array sets the number of tracks; a shorter array leaves its field null.
         */
        PlaylistExpander setTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes) {
            // Each call appends to the collected tracks, so a second call adds its tracks after
            // those of the first.
            if (isCancelled())
                return this;
            state = PlaylistLoader.StoreState.RUNNING;
            for (int i = 0; i < files.length; i++) {
                if (isCancelled())
                    return this;
                // Example: with 3 files and 2 titles, the third track gets a null title from at,
                // while its path is still files[2].
                tracks.add(new AudioItem(at(titles, i), files[i], at(descriptions, i), at(trackTypes, i)));
            }
            return this;
        }

        private static String at(final String[] values, final int i) {
            return (i < values.length) ? values[i] : null;
        }

        /**
         * Returns null once cancelled.
         */
        Playlist build() {
            if (isCancelled())
                return null;
            final Playlist playlist = new Playlist(id, title);
            playlist.subtitle = subtitle;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.category = category;
            // Copies the collected tracks into the new playlist's own list; the expander keeps its
            // list, so a second build gives another Playlist holding the same track objects.
            playlist.tracks.addAll(tracks);
            state = PlaylistLoader.StoreState.DONE;
            return playlist;
        }

        void cancel() {
            // A playlist already returned by build is unaffected; later calls to setTracks add
            // nothing and build returns null.
            state = PlaylistLoader.StoreState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.StoreState.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistLoader.StoreState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.StoreState.RUNNING;
        }
    }
}
