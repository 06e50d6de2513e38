/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist file, expands the
 * current playlist with track arrays read from string-array resources, and saves a playlist to a
 * file, reporting each outcome as a local broadcast. Every step records a PlaylistStatus through
 * setStatus, which keeps it in a field and also commits it to SharedPreferences, so the static
 * getStatus and is* helpers can read it from any context without a service instance. The playlist
 * itself lives in a static field, so EXPAND and SAVE act on whatever a prior LOAD, EXPAND or
 * setCurrentPlaylist left there. Cancellation arrives through onStartCommand on the main thread
 * and is seen by the worker through volatile fields.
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

public class Audioplayer_1588169276_18c1d4f4d4_PlaylistManager extends IntentService {
    /**
     * Actions dispatched in onHandleIntent; CANCEL is also intercepted earlier in onStartCommand
     * so it takes effect without waiting in the queue.
     */
    private static final String ACTION_LOAD =
            "com.gartatix.blackpink.Audioplayer_1588169276_18c1d4f4d4.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.gartatix.blackpink.Audioplayer_1588169276_18c1d4f4d4.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.gartatix.blackpink.Audioplayer_1588169276_18c1d4f4d4.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.gartatix.blackpink.Audioplayer_1588169276_18c1d4f4d4.PlaylistManager.action.CANCEL";

    /**
     * Extra keys shared by request intents and result broadcasts: FILENAME, STATUS and PLAYLIST_ID
     * travel in broadcasts, the rest only in requests.
     */
    private static final String EXTRA_FILENAME = "com.gartatix.blackpink.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.gartatix.blackpink.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.gartatix.blackpink.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.gartatix.blackpink.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.gartatix.blackpink.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.gartatix.blackpink.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.gartatix.blackpink.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.gartatix.blackpink.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.gartatix.blackpink.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers registered with that
     * manager in this app process get them.
     */
    private static final String PLAYLIST_SAVED_BROADCAST =
            "com.gartatix.blackpink.Audioplayer_1588169276_18c1d4f4d4.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST =
            "com.gartatix.blackpink.Audioplayer_1588169276_18c1d4f4d4.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_LOADED_BROADCAST =
            "com.gartatix.blackpink.Audioplayer_1588169276_18c1d4f4d4.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST =
            "com.gartatix.blackpink.Audioplayer_1588169276_18c1d4f4d4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST =
            "com.gartatix.blackpink.Audioplayer_1588169276_18c1d4f4d4.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * SharedPreferences file holding the single STATUS key that saveStatus writes and getStatus
     * reads.
     */
    private static final String STATUS_FILE_NAME =
            "com.gartatix.blackpink.Audioplayer_1588169276_18c1d4f4d4.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String PACKAGE_PREFIX =
            "com.gartatix.blackpink.Audioplayer_1588169276_18c1d4f4d4.PlaylistManager.";
    /**
     * One day. It applies only when a LOAD intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Static so the playlist outlives the service instance, which IntentService stops once its
     * queue is empty; later intents run on a new instance.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These volatile fields are written on the worker thread and read on the main thread in
     * onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistFile;

    /**
     * Set only by a CANCEL in onStartCommand and never reset, so it affects every later intent
     * handled by this same instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1588169276_18c1d4f4d4_PlaylistManager() {
        super("Audioplayer_1588169276_18c1d4f4d4_PlaylistManager");
    }

    /**
     * A max age of 0 turns the staleness check in loadPlaylist off, because that check only runs
     * when maxAgeMillis is above 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588169276_18c1d4f4d4_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist or null; on null the status is STALE, NOT_FOUND or ERROR_LOADING, or
     * stays LOADING when open ends cancelled or failed without an exception. The loader is kept in
     * playlistFile so a cancel can reach it mid-load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                long now = System.currentTimeMillis();

                playlistFile.open(this, filename);

                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    // If the playlist file is older than the allowed age, return without loading the
                    // playlist.
                    long playlistAge = now - playlistFile.timestamp;
                    // Example: max age 86,400,000 ms and a file timestamp 90,000,000 ms before now
                    // give an age above the limit, so STALE; a timestamp later than now gives a
                    // negative age and is stale too.
                    if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        // Playlist is stale
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    Playlist playlist = playlistFile.readPlaylist(this);

                    // Loaded playlist
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService hears of the playlist here, before onHandleIntent checks for
                    // cancellation or broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            } catch (FileNotFoundException e1) {
                // No playlist found
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e1) {
                e1.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * Falls back to UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences fileStatesPref =
                context.getSharedPreferences(STATUS_FILE_NAME, Context.MODE_PRIVATE);

        if (fileStatesPref != null && fileStatesPref.contains(PREF_STATUS)) {
            String statusString =
                    fileStatesPref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1588169276_18c1d4f4d4_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips writing and ends in ERROR_SAVING with an
     * error broadcast, as does an IOException from write; only a completed write sets SAVED and
     * sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set status to SAVING
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.write(this, filename);

                // Set status to SAVED
                setStatus(PlaylistStatus.SAVED);

                sendPlaylistSaved(filename);
                return;
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }

    /**
     * The field feeds EXTRA_STATUS in sendError and the NOT_LOADED broadcast, so callers set the
     * status before sending; commit writes synchronously, so getStatus sees the value as soon as
     * this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void sendPlaylistSaved(String filename) {
        // Send PLAYLIST_SAVED broadcast
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences fileStatesPref =
                getSharedPreferences(STATUS_FILE_NAME, Context.MODE_PRIVATE);

        if (fileStatesPref != null) {
            SharedPreferences.Editor editor = fileStatesPref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }

    }

    /**
     * The status extra is read from the field, so the reported status is whatever setStatus stored
     * last.
     */
    private void sendError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they answer even while no service instance
     * exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING ;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every send method depends on this manager; onCreate runs before any intent is delivered.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while SAVING, so a write in progress is not marked cancelled
        // by this path.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        Intent broadcastIntent;

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // One day applies only when the extra is absent; createLoadIntent always puts 0.
            long maxAgeMillis =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // A cancel wins even when a playlist was loaded: status becomes CANCELLED_LOADING and
            // no LOADED broadcast goes out, though AudioService was already told. The expander
            // check also catches an expansion cancelled earlier in this instance.
            if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                    || (this.expander != null && this.expander.isCancelled())) {
                // Loading was cancelled
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendError(filename, null);
                return;
            }

            if (playlist != null) {
                // Playlist loaded; send PLAYLIST_LOADED broadcast.
                broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Set the current playlist
                setCurrentPlaylist(playlist);

                // The current playlist was replaced above, so a receiver calling
                // getCurrentPlaylist gets the new one.
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }

            // No playlist loaded
            broadcastIntent = new Intent();
            // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart, or
            // LOADING when open ended cancelled or failed without an exception.
            broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(broadcastIntent);

            return;
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            String playlistId = null;

            // A local copy keeps one playlist for the whole expansion even if setCurrentPlaylist
            // runs meanwhile.
            final Playlist currentPlaylist = Audioplayer_1588169276_18c1d4f4d4_PlaylistManager.currentPlaylist;
            if (currentPlaylist != null) {
                playlistId = currentPlaylist.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, null);
                return;
            }

            // All four ids must name string-array resources; each missing extra defaults to 0.
            int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename=intent
                    .getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = false;

            // Saving needs both the flag and a filename other than empty; a null filename passes
            // here but savePlaylist then reports ERROR_SAVING.
            if (!"".equals(filename) && intent.getBooleanExtra(
                    EXTRA_SAVE_AFTER_EXPANDING, false)) {
                saveAfterExpanding = true;
            }

            // Expand the playlist
            Playlist newPlaylist = null;
            // A cancel received before this point skips building, leaving newPlaylist null.
            if (cancelled) {
                // Cancel expansion
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendError(null, currentPlaylist.id);
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    // Stored in the field so onStartCommand and onDestroy can cancel it while
                    // addTracks and build run.
                    expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions =
                                resources.getStringArray(descriptionsResId);
                        String[] trackTypes =
                                resources.getStringArray(trackTypesResId);
                        // Metadata comes from the current playlist; only the tracks come from the
                        // resource arrays.
                        expander.author = currentPlaylist.author;
                        expander.description = currentPlaylist.description;
                        expander.artwork = currentPlaylist.artwork;
                        expander.genre = currentPlaylist.genre;
                        newPlaylist=
                                expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                    }
                }
            }

            // Catches a cancel that arrived during addTracks or build.
            if (this.expander != null && this.expander.isCancelled()) {
                // Expansion was cancelled
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendError(null, playlistId);
                return;
            }

            // Check if the expansion was successful
            if (newPlaylist != null) {
                // Playlist was expanded
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is told before the broadcast and before the current playlist is
                // replaced.
                AudioService.onPlaylistExpanded(newPlaylist);

                broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Set the current playlist
                setCurrentPlaylist(newPlaylist);

                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);

                // Saving runs after the EXPANDED broadcast, so receivers see EXPANDED and then
                // SAVING followed by SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(newPlaylist, filename);
                }
            } else {
                // Playlist was not expanded
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves the static current playlist; if none is set, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand()
        }
    }

    /**
     * Runs on the main thread while onHandleIntent may be busy on the worker, so a CANCEL acts
     * here at once; the intent still goes to super, is queued, and reaches the empty CANCEL
     * branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which repeats the loader and expander
                // cancellation.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
