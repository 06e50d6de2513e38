/*
 * Holds a playlist and its tracks, and moves them to and from a JSON file in the app's private
 * files. PlaylistFile.open locates the file and notes when it was last written. readPlaylist then
 * parses that file into a new Playlist, and write serializes either that playlist or the one
 * passed to the constructor. PlaylistExpander assembles a playlist in memory from parallel arrays
 * of track fields and copies its own metadata fields onto it when build is called. Both helpers
 * keep their progress in a volatile LoaderState that another thread can set to CANCELLED, and they
 * check it between steps.
 */
package com.gartatix.blackpink;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title, metadata and tracks. PlaylistFile keeps one in the app's files as
 * JSON; PlaylistExpander builds one from track arrays.
 */
public class Playlist {
    public final String id;
    public final String title;
    public String author;
    public String description;
    public String artwork;
    public String genre;
    /**
     * Track order is the order of adding, which write keeps as the JSON array order and
     * readPlaylist restores.
     */
    public final List<Track> tracks = new ArrayList<Track>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        public Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public static class PlaylistFile {
        public enum LoaderState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /**
         * Public and volatile so another thread can set CANCELLED while a read or write runs.
         * start changes the state only from PENDING and finish only from RUNNING, so a CANCELLED
         * set from outside stays to the end.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the opened file was last written.
         */
        public long timestamp;

        /**
         * Null after the no-argument constructor until readPlaylist fills it; write needs it set.
         */
        private Playlist playlist;
        /**
         * Set by open; readPlaylist reopens the file by its name through openFileInput, so open
         * must come first.
         */
        private File file;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public void open(Context context, String filename) throws IOException {
            // getFileStreamPath resolves the name inside the app's private files directory, the
            // same place openFileInput and openFileOutput use.
            file = context.getFileStreamPath(filename);
            if (!file.isFile()) {
                throw new FileNotFoundException(file.getPath());
            }
            timestamp = file.lastModified();
        }

        /**
         * Returns null when cancelled while reading.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            start();
            try {
                InputStream in = context.openFileInput(file.getName());
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // The cancel flag is checked after each 8192-byte chunk, so a cancel stops the
                    // read within one more chunk, and that chunk is dropped rather than kept.
                    while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                        data.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) return null;
                // Decoding the whole buffer at once keeps a multi-byte UTF-8 character that
                // straddles two chunks intact.
                JSONObject json = new JSONObject(data.toString("UTF-8"));
                // id, tracks and each track's file are read with getString or getJSONArray and
                // throw when missing, which turns into the IOException below; every other field
                // falls back to null.
                playlist = new Playlist(json.getString("id"), json.optString("title", null));
                playlist.author = json.optString("author", null);
                playlist.description = json.optString("description", null);
                playlist.artwork = json.optString("artwork", null);
                playlist.genre = json.optString("genre", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    playlist.tracks.add(new Track(track.getString("file"),
                            track.optString("title", null), track.optString("description", null),
                            track.optString("trackType", null)));
                }
                // finish(true) turns RUNNING into DONE first, so the finish(false) in the finally
                // block finds no RUNNING state and leaves DONE. When an exception is thrown, only
                // finish(false) acts and the state becomes FAILED, unless it was CANCELLED.
                finish(true);
                return playlist;
            } catch (JSONException e) {
                throw new IOException("Bad playlist file " + file, e);
            } finally {
                finish(false);
            }
        }

        public void write(Context context, String filename) throws IOException {
            start();
            try {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                // org.json removes a key whose value is put as null, so null fields are left out
                // of the file and come back as null through optString when read.
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("author", playlist.author).put("description", playlist.description)
                        .put("artwork", playlist.artwork).put("genre", playlist.genre)
                        .put("tracks", tracks);
                // MODE_PRIVATE replaces any existing file of that name; filename need not match
                // the one given to open.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                finish(true);
            } catch (JSONException e) {
                throw new IOException("Unable to write playlist " + playlist.id, e);
            } finally {
                finish(false);
            }
        }

        private void start() {
            if (state == LoaderState.PENDING) state = LoaderState.RUNNING;
        }

        /**
         * Ends a running read or write; a cancel that came first is kept.
         */
        private void finish(boolean succeeded) {
            if (state == LoaderState.RUNNING) {
                state = succeeded ? LoaderState.DONE : LoaderState.FAILED;
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }
    }

    public static class PlaylistExpander {
        public String author;
        public String description;
        public String artwork;
        public String genre;

        private final Playlist playlist;
        private volatile PlaylistFile.LoaderState state = PlaylistFile.LoaderState.PENDING;

        public PlaylistExpander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        /**
         * Adds one track for each index of files.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            // The first call moves PENDING to RUNNING; a call after cancel leaves CANCELLED in
            // place.
            if (state == PlaylistFile.LoaderState.PENDING) state = PlaylistFile.LoaderState.RUNNING;
            // titles, descriptions and trackTypes are indexed by the same i, so each must be at
            // least as long as files. A cancel seen mid-loop stops adding and keeps the tracks
            // added so far.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Returns null when cancelled.
         */
        public Playlist build() {
            // The metadata fields are copied here rather than when set, so they may be assigned at
            // any point before build.
            if (isCancelled()) return null;
            playlist.author = author;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.genre = genre;
            state = PlaylistFile.LoaderState.DONE;
            return playlist;
        }

        public void cancel() {
            state = PlaylistFile.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistFile.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.LoaderState.CANCELLED;
        }
    }
}
