/*
 * Runs the main screen. On create it registers for playlist broadcasts, starts and binds
 * AudioCacheService, and asks the playlist manager to load the saved playlist; each LOADED or
 * EXPANDED broadcast then rebuilds the track list from the current playlist. The bound service is
 * wrapped in a Downloader that exists only while connected, so taps outside that window do
 * nothing. Long presses read tags on a background thread guarded by infoThread, and results reach
 * callback objects on the UI thread, while the static helpers let other code update the dialog
 * state.
 */
package com.gartatix.blackpink;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher activity: shows the current playlist's tracks in a grid. A tap downloads a track
 * into the audio cache, a long press shows its info (dialog 3 while the tags are read, then
 * dialog 2), and the options menu opens the settings.
 */
public class Audioplayer_1588169276_18c1d4f4d4 extends AppCompatActivity {
    /**
     * The cache the service is told to use once bound, so every download from this screen goes
     * into it.
     */
    static final String CACHE_FILENAME = "audio_cache";
    /**
     * The same name is used to load the playlist at start and to name it and its file when it is
     * first expanded.
     */
    static final String PLAYLIST_FILENAME = "playlist";
    /**
     * Prefix of the extras on the EXPAND request.
     */
    private static final String EXTRA_PREFIX = "com.gartatix.blackpink.PlaylistManager.extra.";

    String failedFileName;
    /**
     * The info fields feed dialog 2: infoTitle becomes its title and the rest go into
     * buildInfoText.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    boolean showingInfo;

    /**
     * Text of dialog 2, set by buildInfoText.
     */
    private String infoText;
    /**
     * The pending read of a track's tags; a long press is ignored while one is pending.
     */
    private volatile Thread infoThread;

    /**
     * Backs the adapter; rebuilt on each playlist broadcast, which LocalBroadcastManager delivers
     * on the main thread.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private final TrackAdapter adapter = new TrackAdapter();
    /**
     * Null until the service connects and again after it disconnects; download checks for that.
     */
    private Downloader downloader;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            AudioCacheService service = ((ServiceBinder<AudioCacheService>) binder).getService();
            // The cache is selected before the Downloader exists, so no download can start against
            // another cache.
            service.selectCache(CACHE_FILENAME);
            downloader = new Downloader(Audioplayer_1588169276_18c1d4f4d4.this, service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            downloader = null;
        }
    };

    /**
     * Shows the loaded or expanded playlist. With no saved playlist, a new one is made current
     * and expanded from the app's track arrays, then saved.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String prefix = Audioplayer_1588169276_18c1d4f4d4_PlaylistManager.getPackagePrefix();
            // No saved playlist: a new one is made current and expanded, and the list is left
            // unchanged here, since the expanded tracks arrive with PLAYLIST_EXPANDED, which this
            // receiver also handles.
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                Audioplayer_1588169276_18c1d4f4d4_PlaylistManager.setCurrentPlaylist(
                        new Playlist(PLAYLIST_FILENAME, getString(R.string.app_name)));
                startService(new Intent(prefix + "action.EXPAND", null, context,
                        Audioplayer_1588169276_18c1d4f4d4_PlaylistManager.class)
                        .putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.track_files)
                        .putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.track_titles)
                        .putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                        .putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.track_types)
                        .putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME)
                        .putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true));
                return;
            }
            // Both LOADED and EXPANDED rebuild from the current playlist rather than from the
            // broadcast; each new item's path starts as its URL, so local paths set by earlier
            // downloads are dropped.
            items.clear();
            for (Playlist.Track track :
                    Audioplayer_1588169276_18c1d4f4d4_PlaylistManager.getCurrentPlaylist().tracks) {
                items.add(new AudioItem(track.title, track.file));
            }
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        RecyclerView tracks = findViewById(R.id.tracks);
        // Two columns of tracks.
        tracks.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        tracks.setAdapter(adapter);

        String prefix = Audioplayer_1588169276_18c1d4f4d4_PlaylistManager.getPackagePrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request is started, so the reply cannot arrive while no
        // receiver is listening.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // Started as well as bound, so the service's lifetime is not tied to this binding; the
        // binding gives the direct reference the Downloader needs.
        startService(new Intent("com.gartatix.blackpink.AudioCache.action.START", null, this,
                AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        startService(Audioplayer_1588169276_18c1d4f4d4_PlaylistManager.createLoadIntent(
                this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Unbinding does not call onServiceDisconnected, so downloader keeps its reference until
        // the activity is gone.
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.settings, Menu.NONE, R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the indeterminate progress shown while tags are read.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        // onCreateDialog runs only the first time an id is shown, so dialog 2 keeps its first
        // title and text until removeInfoDialog drops it.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    private void download(AudioItem item) {
        // A tap before the service connects is dropped.
        if (downloader != null) {
            downloader.download(item.url, new AudioItemDownloadListener(this, item));
        }
    }

    /**
     * Reads the tags of the item's downloaded file off the main thread; an item with no local
     * file shows its title and path only.
     */
    private void showInfo(final AudioItem item) {
        // While a read is pending, long presses on any item do nothing.
        if (infoThread != null) return;
        showDialog(3);
        // A path still equal to the URL is not a file, so a track that was never downloaded skips
        // the thread; runOnUiThread called on the main thread runs the runnable at once, and
        // infoThread stays null.
        if (!new File(item.path).isFile()) {
            runOnUiThread(new AudioItemRunnable(this, item));
            return;
        }
        final InfoCallback callback = new AudioItemInfoCallback(this, item);
        infoThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception from reading the tags, not only I/O errors, takes the failure
                    // path.
                    final TrackInfo trackInfo = TrackInfo.read(item.path);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onInfo(trackInfo);
                        }
                    });
                } catch (Exception e) {
                    // On failure the guard is cleared here on the worker thread; on success it
                    // stays set until endInfoRead runs, so the success path has to call it or
                    // later long presses are ignored.
                    infoThread = null;
                    runOnUiThread(new UnableToGetTrackInfoRunnable(
                            Audioplayer_1588169276_18c1d4f4d4.this));
                }
            }
        });
        // infoThread is assigned before start, so this assignment cannot overwrite the worker's
        // reset on failure.
        infoThread.start();
    }

    /**
     * A finished download: its file becomes the item's path.
     */
    static void onDownloadComplete(Audioplayer_1588169276_18c1d4f4d4 activity, AudioItem item,
                                   LoadResult loadResult) {
        // The path switches from the URL to the local file, which lets a later long press read its
        // tags.
        item.path = loadResult.path;
        activity.adapter.notifyDataSetChanged();
    }

    /**
     * Builds the text of dialog 2 from the info fields.
     */
    static void buildInfoText(Audioplayer_1588169276_18c1d4f4d4 activity) {
        // The format string takes artist, album, year, comment and path in that order; the title
        // goes into the dialog's title instead.
        activity.infoText = activity.getString(R.string.track_info, activity.infoArtist,
                activity.infoAlbum, activity.infoYear, activity.infoComment, activity.infoPath);
    }

    /**
     * Ends the pending read, so that the next long press reads again.
     */
    static void endInfoRead(Audioplayer_1588169276_18c1d4f4d4 activity) {
        activity.infoThread = null;
    }

    /**
     * Drops the old dialog 2, so that the next one is built from the new fields.
     */
    static void removeInfoDialog(Audioplayer_1588169276_18c1d4f4d4 activity) {
        activity.removeDialog(2);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(
                    android.R.layout.simple_list_item_1, parent, false);
            // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = items.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // The listeners capture the item at bind time; rebinding after notifyDataSetChanged
            // replaces them.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    download(item);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showInfo(item);
                    // Returning true consumes the long press so no click follows it.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
