package com.gartatix.blackpink;

/**
 * Receives the tags read from a track's file, or null when it has none.
 */
interface InfoCallback {
    void onInfo(TrackInfo trackInfo);
}
