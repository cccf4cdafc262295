/*
 * Binds the shared player screen to Audioplayer_1590841212_4976de4d69_PlaylistManager by
 * forwarding every abstract hook to that manager's static methods. Its package-level fields carry
 * the chosen track's details from the result callbacks to the info dialog. The static helpers are
 * the entry points those callback classes call back through.
 */
package com.dalriLio;

import android.app.Service;
import android.content.Intent;

/**
 * The player screen of Audioplayer_1590841212_4976de4d69_PlaylistManager. Dialog 2 shows the track's path below its metadata.
 */
public class Audioplayer_1590841212_4976de4d69 extends Audioplayer {
    /**
     * The message of the last status -1 or -3 from the item resolver.
     */
    String statusMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackFile;
    boolean trackInfoLoaded;

    /**
     * Pairs the base lookup with three callbacks built for this activity and item: one for the
     * metadata, one for the timeout and one for a result without a local file.
     */
    static void onItemResult(final Audioplayer_1590841212_4976de4d69 activity, final AudioItem item, final ItemResult result) {
        activity.onItemResult(result, new Audioplayer_1590841212_4976de4d69_TrackInfoHandler(activity, item), new Audioplayer_1590841212_4976de4d69_TrackInfoTimeout(activity, item), new Audioplayer_1590841212_4976de4d69_TrackInfoFailure(activity));
    }

    static void updateTrackInfoViews(final Audioplayer_1590841212_4976de4d69 activity) {
        // trackFile fills the detail row, the last of the six views.
        activity.showTrackInfo(activity.trackTitle, activity.trackArtist, activity.trackAlbum, activity.trackGenre, activity.trackComment, activity.trackFile);
    }

    static void cancelTrackInfoTimeout(final Audioplayer_1590841212_4976de4d69 activity) {
        activity.cancelTrackInfoTimeout();
    }

    static void cancelTrackInfoLookup(final Audioplayer_1590841212_4976de4d69 activity) {
        activity.cancelTrackInfoLookup();
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1590841212_4976de4d69_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<? extends Service> getPlaylistManager() {
        return Audioplayer_1590841212_4976de4d69_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(final String filename) {
        return Audioplayer_1590841212_4976de4d69_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        // The playlist lives in the manager class, so it outlives this activity and is seen again
        // by the next instance.
        return Audioplayer_1590841212_4976de4d69_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(final Playlist playlist) {
        Audioplayer_1590841212_4976de4d69_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ItemResolver.ResultListener createResultListener(final AudioItem item) {
        return new Audioplayer_1590841212_4976de4d69_ResultListener(this, item);
    }
}
