/*
 * Runs the same tests against two playlist manager classes found by name, where each row also
 * supplies that class's names for its loading and saving status helpers. Every test gets a fresh
 * Host listening for the manager's five broadcasts. It drives the manager with start intents whose
 * actions use the class's own prefix, and waits through `Host.await`. The manager's static
 * methods, such as the current-playlist getter and setter and the status helpers, are reached by
 * reflection. The cases cover expanding, saving and reloading in a new instance, missing and stale
 * files, error statuses, cancelling a queued load, and status read from shared preferences.
 */
package com.gartatix.blackpink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * Both playlist managers, each started by the host with its own intents.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys use this one prefix for both managers. Actions and broadcasts use the per-class
     * `prefix` instead.
     */
    private static final String EXTRA = "com.gartatix.blackpink.PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each row holds the class-name stem, then the names of the two status helpers that differ
        // between the managers.
        return Arrays.asList(new Object[][] {
                {"Audioplayer_1588169276_18c1d4f4d4", "isLoadingOrExpanding", "isSavingOrExpanding"},
                {"Audioplayer_1588148371_7140df659d", "isLoading", "isSaving"}});
    }

    private final Class<?> type;
    private final String prefix;
    private final String isLoading;
    private final String isSaving;
    private Host host;

    public PlaylistManagerTest(String name, String isLoading, String isSaving) throws Exception {
        // The class is the stem plus "_PlaylistManager", while action names use the stem plus
        // ".PlaylistManager.".
        type = Class.forName("com.gartatix.blackpink." + name + "_PlaylistManager");
        prefix = "com.gartatix.blackpink." + name + ".PlaylistManager.";
        this.isLoading = isLoading;
        this.isSaving = isSaving;
    }

    @Before
    public void listen() {
        // Runs before each test, so each one starts with a new broadcast manager, no cache maps
        // and an empty `received`.
        host = new Host(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED",
                prefix + "broadcast.ERROR");
    }

    private Object call(String name, Class<?> parameter, Object argument) throws Exception {
        // Every method reached here is static and invoked with a null target. A null `parameter`
        // selects the no-argument overload, and `setAccessible` opens private members.
        Method method = parameter == null ? type.getDeclaredMethod(name)
                : type.getDeclaredMethod(name, parameter);
        method.setAccessible(true);
        return parameter == null ? method.invoke(null) : method.invoke(null, argument);
    }

    private Playlist current() throws Exception {
        return (Playlist) call("getCurrentPlaylist", null, null);
    }

    private void setCurrent(Playlist playlist) throws Exception {
        call("setCurrentPlaylist", Playlist.class, playlist);
    }

    private void start(String action, String filename) {
        host.app.startService(intent(action).putExtra(EXTRA + "FILENAME", filename));
    }

    private Intent intent(String action) {
        // The explicit class name gives the intent a component, which `Host.startServices` needs
        // to pick and build the service.
        return new Intent(prefix + "action." + action).setClassName(host.app, type.getName());
    }

    private void expand(String filename) {
        host.app.startService(intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private String awaitStatus(String broadcast) {
        // Returns the STATUS extra of the earliest broadcast with that action, so callers clear
        // `received` first when an earlier one may exist.
        return host.await(prefix + "broadcast." + broadcast, null, null)
                .getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void expandSavesThePlaylistAndANewServiceLoadsIt() throws Exception {
        Playlist playlist = new Playlist("p1", "Mine");
        playlist.author = "me";
        setCurrent(playlist);
        expand("saved");
        host.await(prefix + "broadcast.PLAYLIST_EXPANDED", EXTRA + "PLAYLIST_ID", "p1");
        host.await(prefix + "broadcast.PLAYLIST_SAVED", EXTRA + "FILENAME", "saved");
        Playlist expanded = current();
        // The manager is expected to hand the very same object to AudioService, not a copy.
        assertSame(expanded, AudioService.playlist);
        String[] files = host.app.getResources().getStringArray(R.array.track_files);
        assertEquals(files.length, expanded.tracks.size());
        // Index 1 relies on the track arrays holding at least two entries.
        assertEquals(files[1], expanded.tracks.get(1).file);
        assertEquals("Track Two", expanded.tracks.get(1).title);
        assertEquals("me", expanded.author);

        setCurrent(null);
        // Clearing both the current playlist and the service instances forces the LOAD below to
        // read the file "saved" rather than reuse memory.
        host.services.clear();
        start("LOAD", "saved");
        host.await(prefix + "broadcast.PLAYLIST_LOADED", EXTRA + "PLAYLIST_ID", "p1");
        Playlist loaded = current();
        assertSame(loaded, AudioService.playlist);
        assertEquals("Mine", loaded.title);
        assertEquals("me", loaded.author);
        assertEquals(files[1], loaded.tracks.get(1).file);
        assertEquals("The second track", loaded.tracks.get(1).description);
        assertEquals(PlaylistStatus.FRESH, call("getStatus", ContextWrapper.class, host.app));
    }

    @Test
    public void loadReportsMissingAndStaleFiles() throws Exception {
        start("LOAD", "absent");
        assertEquals("NOT_FOUND", awaitStatus("PLAYLIST_NOT_LOADED"));

        setCurrent(new Playlist("p2", "Old"));
        start("SAVE", "old");
        host.await(prefix + "broadcast.PLAYLIST_SAVED", null, null);
        // The file is set to 2 × 86400000 = 172800000 ms old. Against a MAX_AGE_MILLISECS of
        // 86400000 it is older than allowed, so STALE is expected.
        host.app.getFileStreamPath("old").setLastModified(
                System.currentTimeMillis() - 2 * 86400000L);
        // Without this, `awaitStatus` would return the earlier NOT_FOUND broadcast of the same
        // action.
        host.received.clear();
        host.app.startService(intent("LOAD").putExtra(EXTRA + "FILENAME", "old")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals("STALE", awaitStatus("PLAYLIST_NOT_LOADED"));
    }

    @Test
    public void requestsThatCannotBeDoneEndInErrors() throws Exception {
        // An empty filename is expected to give ERROR_LOADING, unlike the NOT_FOUND that "absent"
        // gives above.
        start("LOAD", "");
        assertEquals("ERROR_LOADING", awaitStatus("ERROR"));
        // With no current playlist, both SAVE and EXPAND are expected to end in ERROR broadcasts.
        setCurrent(null);
        for (String[] request : new String[][] {{"SAVE", "ERROR_SAVING"}, {"EXPAND", "ERROR_EXPANDING"}}) {
            // Cleared each round so the previous request's ERROR is not read again.
            host.received.clear();
            if (request[0].equals("SAVE")) start("SAVE", "any");
            else expand("any");
            assertEquals(request[1], awaitStatus("ERROR"));
        }
    }

    @Test
    public void aCancelBeforeAQueuedLoadCancelsIt() throws Exception {
        setCurrent(new Playlist("p3", "Kept"));
        start("SAVE", "kept");
        host.await(prefix + "broadcast.PLAYLIST_SAVED", null, null);
        Playlist kept = current();
        host.services.clear();
        // Both starts are queued before any `startServices` runs, so the fresh instance gets
        // CANCEL and then LOAD in that order.
        host.app.startService(intent("CANCEL"));
        start("LOAD", "kept");
        assertEquals("CANCELLED_LOADING", awaitStatus("ERROR"));
        assertSame(kept, current());
        assertNull(host.find(prefix + "broadcast.PLAYLIST_LOADED", null, null));
    }

    @Test
    public void statusHelpersAnswerFromTheStoredStatus() throws Exception {
        Context app = host.app;
        // Nothing is stored yet, so UNKNOWN is expected.
        assertEquals(PlaylistStatus.UNKNOWN, call("getStatus", ContextWrapper.class, app));
        // The preferences file is the prefix without its trailing dot, for example
        // "com.gartatix.blackpink.<stem>.PlaylistManager", and the key is STATUS.
        app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        // EXPANDING is expected to make all three helpers true for both managers, and SAVING to
        // make only the saving helper true.
        assertTrue((Boolean) call("isExpanding", ContextWrapper.class, app));
        assertTrue((Boolean) call(isLoading, ContextWrapper.class, app));
        assertTrue((Boolean) call(isSaving, ContextWrapper.class, app));
        app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
                .edit().putString("STATUS", "SAVING").commit();
        assertFalse((Boolean) call("isExpanding", ContextWrapper.class, app));
        assertFalse((Boolean) call(isLoading, ContextWrapper.class, app));
        assertTrue((Boolean) call(isSaving, ContextWrapper.class, app));
    }
}
