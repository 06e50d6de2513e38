/*
 * Handles playlist load, save and expand requests one at a time on the IntentService worker thread
 * and reports every outcome as a local broadcast. Load reads a saved file, can reject it as stale,
 * and publishes it as the static current playlist. Expand builds a new playlist from the current
 * one plus tracks taken from string-array resources, and can chain a save. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static status queries
 * work without an instance. Cancel is handled in onStartCommand on the main thread, so it can
 * reach work already running.
 */
package com.gartatix.blackpink;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588148371_7140df659d_PlaylistManager extends IntentService {

    /**
     * PACKAGE is read from this class at runtime, so the preference name, actions and extras below
     * all follow the package.
     */
    private static final String PACKAGE =
        Audioplayer_1588148371_7140df659d_PlaylistManager.class.getPackage().getName();

    private LocalBroadcastManager broadcastManager;

    private static final String PREFS_NAME =
            PACKAGE + ".Audioplayer_1588148371_7140df659d.PlaylistManager";

    private static final String PREFIX = PREFS_NAME + ".";

    private static final String ACTION_PREFIX = PREFIX + "action.";

    /**
     * Request actions that onHandleIntent and onStartCommand accept; they differ from the result
     * actions only in the "action." segment.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    /**
     * Result actions are sent only through LocalBroadcastManager, so only receivers in this
     * process get them; getActionPrefix exposes PREFIX so receivers can match them.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Extras use PACKAGE plus ".PlaylistManager.extra.", not PREFS_NAME as the actions do.
     */
    private static final String EXTRA_PREFIX = PACKAGE + ".PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Ids of the four string arrays read during expand; each defaults to 0 when its extra is
     * absent.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * This is the default only when a load intent carries no max-age extra.
     */
    private static final long MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS; // 1 day

    // current playlist
    private static Playlist currentPlaylist;

    /**
     * The loader holds the PlaylistFile of the latest load or save, and the expander holds the
     * latest expander. Both are volatile because onStartCommand and onDestroy touch them on the
     * main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and never reset here, so any later load or expand this instance
     * handles also reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; the same name is persisted under the key
     * "STATUS".
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1588148371_7140df659d_PlaylistManager() {
        super(Audioplayer_1588148371_7140df659d_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds an explicit LOAD intent. A max age of 0 turns off the staleness check in
     * loadPlaylist, so any readable saved file is accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1588148371_7140df659d_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Reads the persisted status, so it works from any component; EXPANDING counts as loading here
     * and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has ever been saved; a stored name is turned back into the
     * enum with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PREFS_NAME, ContextWrapper.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());

                status = PlaylistStatus.valueOf(statusString);
            }
        }

        return status;
    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * The current playlist is static and shared across the process. SAVE and EXPAND read it, and a
     * successful LOAD or EXPAND replaces it.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here because every broadcast helper called from onHandleIntent needs it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, a writing loader is left alone; otherwise a pending or
        // running load is marked CANCELLED.
        if (this.status != PlaylistStatus.SAVING) {
            // not cancelled while saving
            if (this.loader != null) {
                if (this.loader.isPending() || this.loader.isRunning()) {
                    this.loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
            }
        }

        // A pending or running expander is cancelled whatever the status is.
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            // LOAD sets LOADING first. A null or empty filename ends in ERROR_LOADING with an
            // error broadcast.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Without the extra, the limit is one day; createLoadIntent always sends 0
                // instead.
                final long maxAgeMilliSecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Cancellation is checked before the result, so a playlist that was read just
                    // before a cancel arrived is still dropped and reported as CANCELLED_LOADING.
                    if (cancelled ||
                            (this.loader != null && this.loader.isCancelled()) ||
                                (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent broadcast = new Intent();

                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before the LOADED broadcast goes out, so
                        // receivers can fetch it with getCurrentPlaylist.
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        Intent broadcast = new Intent();

                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // With no cancellation and no playlist, this carries the status
                        // loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                        // if the opened file was marked failed.
                        broadcast.putExtra(EXTRA_STATUS, getStatus().name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever getCurrentPlaylist holds; savePlaylist turns a null
                // playlist or a missing filename into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND builds a new playlist from the current one. A missing current playlist
                // ends in ERROR_EXPANDING with an error broadcast that carries no filename and no
                // id.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = getCurrentPlaylist();

                String playlistId = null;

                Playlist newPlaylist = null;

                if (playlist != null) {
                    playlistId = playlist.id;

                    int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save needs both the flag and a filename other than "". A null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point skips building entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);
                    } else {
                        Resources resources = this.getResources();

                        if (resources != null) {
                            // The new playlist keeps the current playlist's id and title. It also
                            // copies the description, genre, author and artwork before the
                            // resource tracks are added.
                            this.expander = new Playlist.PlaylistExpander(
                                playlist.id, playlist.title);

                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                this.expander.description = playlist.description;
                                this.expander.genre = playlist.genre;
                                this.expander.author = playlist.author;
                                this.expander.artwork = playlist.artwork;

                                newPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Expander cancellation is checked first, so a cancel during addTracks or
                    // build is reported as CANCELLED_EXPANDING even if build returned a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService learns of the new playlist before it becomes current and
                        // before the broadcast.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        Intent broadcast = new Intent();

                        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(newPlaylist);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                        broadcastManager.sendBroadcast(broadcast);

                        // The chained save runs in the same worker call, so the status goes from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand() instead
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // This runs on the main thread before the intent is queued, so a cancel takes effect
            // while onHandleIntent is still busy with an earlier request.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // stop loader and expander
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                stopSelf();
            }
        }

        // A cancel intent still reaches super and the queue; onHandleIntent does nothing for
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the open succeeds, is neither cancelled nor failed, and passes
     * the age check; every other path returns null with the status explaining why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistFile();

        if (this.loader != null) {
            try {
                // The current time is taken before the open, so the age is measured from the start
                // of the request.
                long nowMilliSecs = System.currentTimeMillis();

                // A FileNotFoundException from open or readPlaylist maps to NOT_FOUND, and any
                // other IOException maps to ERROR_LOADING.
                this.loader.open(this, filename);

                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    long fileAgeMilliSecs = nowMilliSecs - this.loader.timestamp;

                    // Example: with a limit of 86400000 ms and a file saved 90000000 ms ago, the
                    // age exceeds the limit, so the result is STALE with no playlist. A stored
                    // time in the future gives a negative age and is also stale. A limit of 0 or
                    // less skips the check.
                    if (maxAgeMilliSecs > 0 &&
                            (fileAgeMilliSecs < 0 || fileAgeMilliSecs > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified only for a playlist that was actually read.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (final FileNotFoundException fnfe) {
                // no saved file
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Replaces the loader with a PlaylistFile that wraps the playlist, so onDestroy and cancel act
     * on this write. SAVED and the saved broadcast follow only if write returns without an
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            this.loader = new Playlist.PlaylistFile(playlist);

            if (this.loader != null) {
                try {
                    this.loader.write(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (final IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private PlaylistStatus getStatus() {
        return this.status;
    }

    /**
     * Every change is persisted with commit, which writes synchronously, so the static queries see
     * it as soon as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, ContextWrapper.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Always carries the current status name; the filename and playlist id are added only when
     * they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcast = new Intent();

        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, getStatus().name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent only after a successful write, with the filename that was written.
     */
    private void broadcastPlaylistSaved(final String filename) {
        Intent broadcast = new Intent();

        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
    }
}
