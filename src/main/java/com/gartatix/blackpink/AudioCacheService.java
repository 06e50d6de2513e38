/*
 * Keeps one active audio cache map and hands its loading, saving, downloading and cross-cache
 * updating to separate services, started by intents that carry only file names, URIs and flags.
 * The replies come back as local broadcasts to four inner receivers, which update the map and
 * re-broadcast the outcome under this service's own actions. Shared state ties the flow together:
 * currentFilename names the active map; savingFilename and loadingFilename stop a duplicate save
 * or load; pendingUrls and foregroundCount track downloads that hold the foreground notification.
 * The static cacheMaps registry carries maps by file name between calls. onCreate must run before
 * anything that broadcasts, because it sets broadcastManager.
 */
package com.gartatix.blackpink;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Its StatusNotifier setters forward to the active map. Its public methods are reached directly
 * through the binder returned by onBind, or through intents handled in onStartCommand.
 */
public class AudioCacheService extends Service implements StatusNotifier {
    /**
     * Times in milliseconds from System.currentTimeMillis. savingTime is stamped when a save
     * starts and is copied into lastSaveTime only when the saver confirms that same file.
     * lastChangeTime moves on every status change and after each load or merge.
     */
    private long lastSaveTime;
    private long savingTime;
    private long lastChangeTime;

    /**
     * Extra listener, called after each STATUS_CHANGE broadcast. It is skipped while null.
     */
    private StatusNotifier.StatusListener externalListener;

    /**
     * Each receiver is created and registered in onCreate only while its field is null, and it is
     * unregistered and set to null in onDestroy, so it is never registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the cache file whose save or load is in flight, or empty when there is none.
     * startSaving and startLoading refuse a second request for the same name. The receivers clear
     * the name when a reply for that same file arrives.
     */
    private String savingFilename;
    private String loadingFilename;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Name of the file behind the active cacheMap, empty until a cache is selected. It is sent
     * with every download so that downloader replies can be matched to the active cache.
     */
    private String currentFilename = "";
    /**
     * A load that waits for the current save. Any saver reply for the saving file starts it and
     * clears it. startLoading and a LOADED reply for the same name also clear it.
     */
    private String queuedFilename = "";

    /**
     * Count of downloads that hold the foreground notification. It goes up once for each enqueued
     * download and down once for each completion, and it is clamped at zero. When it reaches zero,
     * unsaved changes are saved and the notification is removed.
     */
    private int foregroundCount;

    /**
     * Reports deletions made by the map itself: a success becomes a DELETED broadcast, and a
     * failure becomes an ERROR broadcast with a localized message that names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener =
            new AudioCacheMap.DeleteListener() {
                @Override
                public final void onDeleted(String uriString,
                                    String path, boolean succeeded) {
                    if (succeeded) {
                        broadcastDeleted(uriString, path);
                    } else {
                        String msg = getString(R.string.unable_to_delete_file,
                                path);
                        broadcastErrorMessage(uriString, msg);
                    }
                }
            };

    /**
     * The active map that every getter and setter uses. deleteListener is declared above it so
     * that it is already set when this initializer runs. onDestroy sets the field to null, after
     * which the delegating methods return their defaults.
     */
    private AudioCacheMap cacheMap =
            new AudioCacheMap(getMaxCacheSize(), deleteListener);

    /**
     * Attached to each map that this service activates. Setting lastChangeTime here is what makes
     * hasUnsavedChanges true after any status change. The STATUS_CHANGE broadcast comes next, then
     * the external listener.
     */
    private StatusNotifier.StatusListener statusListener = new StatusNotifier.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status state) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

            AudioCacheService.this.broadcastStatusChange(key, state);

            if (externalListener != null) {
                externalListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Static registry of maps by cache file name, created as a ConcurrentHashMap on the first
     * putCacheMap. startSaving registers the map here before sending only its name, and
     * activateCache and the loader receiver look maps up here by name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Capacity passed to each new AudioCacheMap. Its meaning is defined by AudioCacheMap.
     */
    static int getMaxCacheSize() {
        return 1024;
    }

    /**
     * Set in onCreate. Every broadcast helper uses it, so none of them may run before onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Counts one more holder, then posts the notification as the foreground one. Calling
     * startForeground again with the same id replaces the shown notification instead of adding a
     * second one.
     */
    private void showForegroundNotification(Notification build) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, build);
    }

    /**
     * URIs whose download is in flight. The set is created on first use and set back to null when
     * the last URI is removed, so for isPendingDownload null and empty mean the same.
     */
    private Set<String> pendingUrls;

    /**
     * Registers a map under a file name, or with a null map removes that name. A null or empty
     * name is ignored. For example, putCacheMap("a", null) removes the entry for "a" and leaves
     * other names alone.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) return;

        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMaps != null) {
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when no map
     * is registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }

        return null;
    }

    /**
     * Writes a notfound_ flag for each cache file into the private AudioCacheService preferences.
     * mergeCache reads the flag and skips any file that has it, so a file that was merged or found
     * missing is not loaded for merging again.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;

        SharedPreferences prefs = context.getSharedPreferences(
                "AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_"+filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a file already being saved. The map is
     * registered before the intent goes out because the intent carries only the name. savingTime
     * is taken before the start, so a change made during the save stays newer than lastSaveTime.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0 || cacheMap == null ||
                    filename.equals(savingFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(filename, cacheMap);
        intent.putExtra("com.gartatix.blackpink.extra.FILENAME", filename);

        savingFilename = filename;
        savingTime = System.currentTimeMillis();

        // ContextCompat uses startForegroundService on Android 8.0 and later, and plain
        // startService before that.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Makes the map for filename the active one and records filename as current. With shouldSave
     * true, the entries of the previously active map are kept, either merged into the registered
     * map or reused as the placeholder.
     */
    private void activateCache(String filename, boolean shouldSave) {
        AudioCacheMap map = getCacheMap(filename);

        // No map is registered yet, so a placeholder becomes active at once: the active map when
        // it is to be merged, else an empty one. Its content arrives later through the loader's
        // LOADED broadcast.
        if (map == null) {
            if (!shouldSave || cacheMap == null) {
                cacheMap = new AudioCacheMap(getMaxCacheSize(),
                                                deleteListener);
            }
            cacheMap.statusListener = statusListener;

            putCacheMap(filename, cacheMap);
            startLoading(filename);
        } else {
            // putCacheMap is public and static, so a registered map may lack this instance's
            // listeners. They are set before the map becomes active.
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;

            // A merge happens only when saving is asked for and the registered map is a different
            // object from the active one, so a map is never merged into itself.
            if (shouldSave && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }

        currentFilename = filename;
    }

    /**
     * Saves under currentFilename only when a status change is newer than the last confirmed save.
     * startSaving then ignores an empty name.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Tells listeners that a requested URI needs no download. It uses the same extras as
     * DOWNLOADED: the source URI and the stored path.
     */
    private void broadcastAlreadyInCache(String uriString, String path) {
        Intent intent = new Intent();
        intent.setAction("com.gartatix.blackpink.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gartatix.blackpink.extra.FROM_URI", uriString);
        intent.putExtra("com.gartatix.blackpink.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * lastSaveTime takes the time the confirmed save started, so a change made while it was in
     * flight is still unsaved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The builder is made once and reused, so later setContentText and setProgress calls change
     * the same notification. It targets the audio_cache channel created in onCreate, is ongoing,
     * and alerts only once, so progress updates stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                new NotificationCompat.Builder(
                        getApplicationContext(),
                        "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the active map under the given name even when that name differs from currentFilename.
     * A SAVE_CACHE intent can take this path.
     */
    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Being a set, adding the same URI twice keeps one entry, and one completion removes it.
     */
    private void addPendingUrl(String uriString) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(uriString);
    }

    /**
     * Starts the loader unless the name is empty or that same file is already loading. Its reply
     * comes back to AudioCacheLoaderReceiver. A queued load of the same name is dropped because it
     * is now running.
     */
    final void startLoading(String filename) {
        if (filename == null || filename.length() <= 0 ||
                filename.equals(loadingFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.gartatix.blackpink.extra.FILENAME", filename);

        loadingFilename = filename;

        startService(intent);

        if (filename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    /**
     * The StatusNotifier setters below do nothing once no map is active, as after onDestroy.
     */
    public final void setMaxBytes(String key, int maxBytes) {
        if (cacheMap != null) {
            cacheMap.setMaxBytes(key, maxBytes);
        }
    }

    public final void setBytesRead(String key, int bytesRead,
                         CacheItem.Status defaultState) {
        if (cacheMap != null) {
            cacheMap.setBytesRead(key, bytesRead, defaultState);
        }
    }

    public final void setStatus(String key, CacheItem.Status state) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, state);
        }
    }

    /**
     * Announces a finished download with its source URI and saved path. It is used for the active
     * cache and for updater replies alike.
     */
    final void broadcastDownloaded(String uriString, String path) {
        Intent intent = new Intent();
        intent.setAction("com.gartatix.blackpink.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gartatix.blackpink.extra.FROM_URI", uriString);
        intent.putExtra("com.gartatix.blackpink.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setStored(String key, boolean stored) {
        if (cacheMap != null) {
            cacheMap.setStored(key, stored);
        }
    }

    /**
     * Returns true when the URI is already pending, already on disk, or a download was started.
     * Returns false for an empty URI, no active map, or no connection. With
     * allowFileDownloadInsteadOfUpdate true the on-disk check is skipped and the file is
     * downloaded again.
     */
    public final boolean enqueueDownload(
            String uriString,
            boolean allowFileDownloadInsteadOfUpdate, boolean autoplay,
            PendingIntent autoPlayIntent) {
        // Checked first, so a repeat request for a URI already in flight returns true without
        // starting a second download, even when no map is active.
        if (isPendingDownload(uriString)) return true;

        if (cacheMap == null || uriString == null || uriString.length() <= 0) {
            return false;
        }

        // A stored entry whose file has disappeared falls through to a new download instead of
        // being reported READY.
        if (!allowFileDownloadInsteadOfUpdate && cacheMap.isStored(uriString)) {
            // It's already here!
            String path = cacheMap.getPath(uriString);
            File file = new File(path);
            if (file.exists()) {
                cacheMap.setStatus(uriString,
                                              CacheItem.Status.READY);

                broadcastAlreadyInCache(uriString, path);
                return true;
            }
        }

        if (ConnectivityChecker.isConnected()) {
            // Each queued download raises foregroundCount by one. Every completion broadcast
            // lowers it again.
            Notification notif = getNotificationBuilder()
                    .setContentText("").build();
            showForegroundNotification(notif);

            // The status is QUEUED before the downloader starts, so cancelDownload accepts the URI
            // at once.
            cacheMap.setStatus(uriString, CacheItem.Status.QUEUED);

            // Creates the cache directory when needed. mkdirs returning false because the
            // directory already exists is ignored.
            File dir = new File(cacheMap.getDirectory());
            dir.mkdirs();

            // A fresh path is stored for the URI and then read back for the intent, so the
            // downloader writes to the path that the map holds.
            String path = cacheMap.createPath(uriString);
            cacheMap.setPath(uriString, path);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.gartatix.blackpink.extra.FROM_URI", uriString);

            intent.putExtra("com.gartatix.blackpink.extra.TO_PATH",
                    cacheMap.getPath(uriString));

            intent.putExtra("com.gartatix.blackpink.extra.ACCEPT_HEADER", "audio/*");

            intent.putExtra("com.gartatix.blackpink.extra.AUTOPLAY", autoplay);

            // The active cache name goes out with the download and comes back in each downloader
            // broadcast, where FileDownloaderReceiver compares it with currentFilename.
            intent.putExtra("com.gartatix.blackpink.extra.AUDIO_CACHE_FILENAME",
                currentFilename);

            intent.putExtra("com.gartatix.blackpink.extra.TIMESTAMP",
                                System.currentTimeMillis());

            if (autoPlayIntent != null) {
                intent.putExtra("com.gartatix.blackpink.extra.AUTOPLAY_INTENT",
                        autoPlayIntent);
            }

            intent.putExtra("com.gartatix.blackpink.extra.OVERWRITE", false);

            ArrayList<String> unacceptable = new ArrayList<String>();
            unacceptable.add("text/html");
            intent.putStringArrayListExtra(
                "com.gartatix.blackpink.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

            startService(intent);

            // Added after the start, the URI stays pending until a DOWNLOADED, CANCELLED or ERROR
            // reply from the downloader or the updater removes it.
            addPendingUrl(uriString);

            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns an empty string when no map is active.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    final void broadcastDeleted(String uriString, String path) {
        Intent intent = new Intent();
        intent.setAction("com.gartatix.blackpink.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gartatix.blackpink.extra.FROM_URI", uriString);
        intent.putExtra("com.gartatix.blackpink.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message. It is used when a load, save or
     * download fails without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.gartatix.blackpink.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gartatix.blackpink.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the status as its enum name, which receivers can turn back with
     * CacheItem.Status.valueOf.
     */
    private void broadcastStatusChange(
            String key, CacheItem.Status state) {
        Intent intent = new Intent();
        intent.setAction("com.gartatix.blackpink.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.gartatix.blackpink.extra.STATUS", state.name());

        intent.putExtra("com.gartatix.blackpink.extra.FILE", key);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set. The LOADED reply then
     * merges it into the active cache, deletes the file and marks it not found. Files already
     * marked, and the current file, are skipped.
     */
    public final void mergeCache(String filename) {
        if (filename.length() <= 0) return;

        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences(
                "AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_"+filename, false);
            }
        }

        if (!notFound) {
            if (!filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.gartatix.blackpink.extra.FILENAME", filename);
                intent.putExtra("com.gartatix.blackpink.extra.MERGE_AND_DELETE", true);

                startService(intent);
            }
        }
    }

    /**
     * Error broadcast with a message. FILE holds the URI or file that the error is about.
     */
    final void broadcastErrorMessage(String file, String msg) {
        Intent intent = new Intent();
        intent.setAction("com.gartatix.blackpink.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gartatix.blackpink.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.gartatix.blackpink.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Switches the active cache to filename, and does nothing if that file is already current.
     * With no current name yet, the map in hand is merged into the new file's map. Otherwise the
     * current map is registered and saved under its old name, and the new one replaces it without
     * a merge.
     */
    public final void selectCache(String filename) {
        if (filename.length() <= 0) return;

        if (cacheMap != null) {
            if (filename.equals(currentFilename)) return;
            if (currentFilename == null || currentFilename.length() <= 0) {
                activateCache(filename, true);
                return;
            }
            // Registered under its old name so that a later selectCache back to that name finds it
            // instead of loading again.
            AudioCacheService.putCacheMap(currentFilename, cacheMap);

            saveCache(currentFilename);
        }

        activateCache(filename, false);
    }

    /**
     * Returns false for a null URI or when nothing is pending.
     */
    final boolean isPendingDownload(String uriString) {
        return pendingUrls != null && uriString != null &&
                pendingUrls.contains(uriString);
    }

    /**
     * Plain download: the on-disk check is kept, there is no autoplay, and no intent is sent when
     * the download finishes.
     */
    public final boolean download(String uriString) {
        return enqueueDownload(uriString, false, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING entry is cancelled. The downloader's CANCELLED broadcast then
     * sets the status and releases the foreground count. The active cache name goes along so that
     * the reply is matched to this cache.
     */
    public final void cancelDownload(String uriString) {
        if (cacheMap != null && uriString != null && uriString.length() > 0) {
            CacheItem.Status state = cacheMap.getStatus(
                    uriString);
            if (state != CacheItem.Status.QUEUED &&
                    state != CacheItem.Status.DOWNLOADING) {
                return;
            }

            Intent intent =
                new Intent(
                        "com.gartatix.blackpink.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);

            intent.putExtra("com.gartatix.blackpink.extra.FROM_URI", uriString);

            intent.putExtra("com.gartatix.blackpink.extra.TIMESTAMP",
                    System.currentTimeMillis());

            intent.putExtra("com.gartatix.blackpink.extra.AUDIO_CACHE_FILENAME",
                currentFilename);
            startService(intent);
        }
    }

    /**
     * Returns false with no map, an empty URI, no connection, or a URI that is not stored;
     * otherwise it returns true before the file is gone. The result of the deletion arrives later
     * in onDeleteComplete.
     */
    public final boolean deleteDownload(final String uriString) {
        if (cacheMap != null && uriString != null && uriString.length() > 0) {
            if (!ConnectivityChecker.isConnected()) return false;

            if (!cacheMap.isStored(uriString)) return false;

            // It's already here!
            final String path = cacheMap.getPath(uriString);
            if (path != null && path.length() > 0) {
                final File file = new File(path);
                if (file.exists()) {
                    (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleteComplete(boolean deleted) {
                            // On success the entry becomes not stored and READY, and DELETED is
                            // broadcast with the old path. On failure the entry is left as it was
                            // and an error message is sent.
                            if (deleted) {
                                cacheMap.setStored(uriString, false);
                                cacheMap.setStatus(uriString,
                                                    CacheItem.Status.READY);
                                broadcastDeleted(uriString, path);
                            } else {
                                String msg = getString(
                                    R.string.unable_to_delete_file,
                                    path);
                                broadcastErrorMessage(uriString, msg);
                            }
                        }
                    })).execute(path);
                } else {
                    // The file is already missing, so the entry is cleared at once and no DELETED
                    // broadcast is sent.
                    cacheMap.setStored(uriString, false);
                    cacheMap.setStatus(uriString, CacheItem.Status.READY);
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns CacheItem.empty() instead of null when no map is active.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.hasItem(key);
        }
        return false;
    }

    public final boolean isStored(String key) {
        if (cacheMap != null) {
            return cacheMap.isStored(key);
        }
        return false;
    }

    public final String getPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    public final String getFileName(String key) {
        if (cacheMap != null) {
            return cacheMap.getFileName(key);
        }
        return "";
    }

    /**
     * Sent after a cache has been activated or merged, naming that file.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.gartatix.blackpink.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gartatix.blackpink.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled loads and cancelled saves alike, with the file name as the only extra.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.gartatix.blackpink.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gartatix.blackpink.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind returns a ServiceBinder that wraps this instance, through which clients call the
     * public methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * broadcastManager, ConnectivityChecker.context and AudioCacheMap.directory are set before any
     * receiver is registered and before any map uses paths. On Android 8.0 and later the
     * low-importance audio_cache channel is created, hidden on the lock screen and without badge,
     * lights or vibration.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.context = getApplicationContext();
        // A static directory used by every AudioCacheMap, named audio inside the app's private
        // files dir.
        AudioCacheMap.directory = new File(getFilesDir(), "audio").getPath();
        notificationManager = (NotificationManager)getSystemService(
                Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already made a map, so this runs only when the map is null or
        // is the shared EMPTY instance. The listener is set in both cases.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getMaxCacheSize(),
                                            deleteListener);
        }
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.gartatix.blackpink.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.gartatix.blackpink.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.gartatix.blackpink.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.gartatix.blackpink.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.gartatix.blackpink.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.gartatix.blackpink.AudioCacheSaver.broadcast.SAVED");
            filter.addAction(
                "com.gartatix.blackpink.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction(
                "com.gartatix.blackpink.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Nothing is saving or loading right after creation, so the in-flight names start
                // empty.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.gartatix.blackpink.AudioCacheLoader.broadcast.LOADED");
            filter.addAction(
                "com.gartatix.blackpink.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction(
                "com.gartatix.blackpink.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction(
                "com.gartatix.blackpink.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.gartatix.blackpink.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction(
                "com.gartatix.blackpink.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction(
                "com.gartatix.blackpink.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are removed before the final save, so that save's SAVED reply is not handled here
     * and lastSaveTime stays as it was. The listeners are detached so that a map still in the
     * registry no longer calls into this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs while cacheMap is still set, because it is cleared just below.
        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action and asks not to be restarted after being killed. SAVE_CACHE and
     * LOAD_CACHE fall back to currentFilename when no name is given. With ONLY_IF_CHANGED, the
     * save also needs hasUnsavedChanges. DOWNLOAD passes OVERWRITE as
     * allowFileDownloadInsteadOfUpdate.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.gartatix.blackpink.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.gartatix.blackpink.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra(
                "com.gartatix.blackpink.extra.FILENAME");
            if ((filename == null || filename.length() <= 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(
                "com.gartatix.blackpink.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.gartatix.blackpink.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra(
                "com.gartatix.blackpink.extra.FILENAME");
            if ((filename == null || filename.length() <= 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoading(filename);
        } else if (action.equals("com.gartatix.blackpink.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.gartatix.blackpink.AudioCache.action.DOWNLOAD")) {
            enqueueDownload(
                intent.getStringExtra("com.gartatix.blackpink.extra.FROM_URI"),
                intent.getBooleanExtra("com.gartatix.blackpink.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.gartatix.blackpink.extra.AUTOPLAY", false),
                intent.getParcelableExtra("com.gartatix.blackpink.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.gartatix.blackpink.AudioCache.action.DELETE")) {
            deleteDownload(intent.getStringExtra("com.gartatix.blackpink.extra.FROM_URI"));
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true makes the system call onRebind instead of onBind on the next bind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * finished under a cache other than the active one. KEY carries the URI and PATH the saved
     * file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gartatix.blackpink.AudioCacheUpdater.broadcast.SAVED".equals(
                    action)) {
                String key = intent.getStringExtra("com.gartatix.blackpink.extra.KEY");

                if (key == null || key.length() <= 0) return;

                String filename = intent.getStringExtra(
                    "com.gartatix.blackpink.extra.PATH");

                boolean autoPlay = intent.getBooleanExtra(
                    "com.gartatix.blackpink.extra.AUTOPLAY", false);

                // A cancelled PendingIntent is ignored, and the reply is still processed.
                if (autoPlay) {
                    PendingIntent autoPlayIntent = intent.getParcelableExtra(
                            "com.gartatix.blackpink.extra.AUTOPLAY_INTENT");
                    if (autoPlayIntent != null) {
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException cpe) {
                        }
                    }
                }

                // Only a download in pendingUrls holds a foreground count, so only such a reply
                // releases one. Other replies only broadcast DOWNLOADED.
                if (isPendingDownload(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }

                    broadcastDownloaded(key, filename);

                    // For example, with two downloads queued foregroundCount is 2. The first reply
                    // lowers it to 1 and keeps the notification; the second lowers it to 0, saves
                    // if anything changed and removes the notification. An extra reply would give
                    // -1 and is clamped to 0.
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, filename);
                }
            } else if (
                "com.gartatix.blackpink.AudioCacheUpdater.broadcast.CANCELLED".equals(
                    action)) {
                // Releases the pending URI and the foreground count as SAVED does, but no
                // DOWNLOADED is broadcast.
                String uriString = intent.getStringExtra(
                        "com.gartatix.blackpink.extra.KEY");
                if (uriString != null && uriString.length() > 0) {
                    if (isPendingDownload(uriString)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uriString);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            } else if (
                    "com.gartatix.blackpink.AudioCacheUpdater.broadcast.ERROR".equals(
                        action)) {
                String uriString = intent.getStringExtra(
                        "com.gartatix.blackpink.extra.KEY");
                if (uriString != null && uriString.length() > 0) {
                    if (isPendingDownload(uriString)) {

                        if (pendingUrls != null) {
                            pendingUrls.remove(uriString);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. LOADED either merges another file into the active cache or finishes
     * activating currentFilename. FILE_NOT_FOUND and ERROR only report failure for the load in
     * flight. A FILE_NOT_FOUND during a merge instead marks the file so that mergeCache skips it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gartatix.blackpink.AudioCacheLoader.broadcast.LOADED".equals(
                    action)) {
                String filenameToActivate = intent.getStringExtra(
                        "com.gartatix.blackpink.extra.FILENAME");
                if (filenameToActivate != null &&
                        filenameToActivate.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.gartatix.blackpink.extra.MERGE_AND_DELETE", false);

                    // The merged file's map is looked up in the registry by name. If nothing is
                    // registered the merge does nothing and no LOADED is sent.
                    if (mergeAndDelete) {
                        boolean activated = false;

                        if (filenameToActivate != null &&
                                filenameToActivate.length() > 0 &&
                                !filenameToActivate.equals(currentFilename)) {
                            // We need to activate it so that we can merge it
                            // into the currently active cache
                            AudioCacheMap map =
                                AudioCacheService.getCacheMap(
                                        filenameToActivate);

                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = statusListener;

                                // The active map's entries go into the loaded map, which then
                                // becomes active and is registered under currentFilename, not
                                // under the merged file's name.
                                if (map != cacheMap &&
                                        cacheMap != null) {
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;

                                putCacheMap(
                                        currentFilename, cacheMap);

                                activated = true;

                                // Now delete the file underneath it
                                File file = getFileStreamPath(
                                        filenameToActivate);
                                String path =
                                    file.getAbsolutePath();
                                if (file.exists()) {
                                    (new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleteComplete(boolean deleted) {
                                        }
                                    })).execute(path);
                                }

                                // Marked so that mergeCache never tries this file again. It is
                                // also dropped from the registry, because its content now lives
                                // under currentFilename.
                                markNotFound(AudioCacheService.this,
                                            filenameToActivate);

                                if (filenameToActivate != null &&
                                        filenameToActivate.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filenameToActivate);
                                    }
                                }
                            }
                        }

                        // The merge counts as a change, so the combined map is saved by the next
                        // saveIfChanged.
                        if (activated) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filenameToActivate);
                        }
                    } else {
                        // A LOADED for a file that is no longer current is ignored, so a late
                        // reply cannot replace the active map after selectCache has moved on.
                        if (filenameToActivate.equals(currentFilename)) {
                            // Takes the registered-map branch of activateCache: listeners are
                            // attached and, if the registered map is a different object from the
                            // placeholder, the placeholder's entries are merged into it.
                            activateCache(
                                    filenameToActivate, true);

                            if (filenameToActivate.equals(queuedFilename)) {
                                queuedFilename = "";
                            }

                            // The load counts as a change, so the activated cache is written by
                            // the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filenameToActivate);

                            loadingFilename = "";
                        }
                    }
                }
            } else if (
                "com.gartatix.blackpink.AudioCacheLoader.broadcast.CANCELLED".equals(
                    action)) {
                String filenameToActivate = intent.getStringExtra(
                        "com.gartatix.blackpink.extra.FILENAME");
                if (filenameToActivate != null &&
                        filenameToActivate.equals(loadingFilename)) {
                    broadcastCancelled(filenameToActivate);
                    loadingFilename = "";
                }
            } else if (
                "com.gartatix.blackpink.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filenameToActivate = intent.getStringExtra(
                        "com.gartatix.blackpink.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                    "com.gartatix.blackpink.extra.MERGE_AND_DELETE", false);
                // During a merge a missing file is only marked, and no error is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filenameToActivate);
                } else {
                    if (filenameToActivate != null &&
                            filenameToActivate.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if (
                "com.gartatix.blackpink.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filenameToActivate = intent.getStringExtra(
                        "com.gartatix.blackpink.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                    "com.gartatix.blackpink.extra.MERGE_AND_DELETE", false);
                // Merge errors are silent and leave the file unmarked, so a later mergeCache tries
                // it again.
                if (!mergeAndDelete) {
                    if (filenameToActivate != null &&
                            filenameToActivate.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles saver replies only for the save in flight; a reply for another name is ignored. Each
     * outcome clears savingFilename so that a new save may start, then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gartatix.blackpink.AudioCacheSaver.broadcast.SAVED".equals(
                    action)) {
                String savedFilename = intent.getStringExtra(
                        "com.gartatix.blackpink.extra.FILENAME");
                if (savedFilename != null &&
                        savedFilename.equals(savingFilename)) {
                    // Only a confirmed save moves lastSaveTime, and only to the moment that save
                    // started. Cancelled or failed saves leave the cache counted as unsaved.
                    lastSaveTime = savingTime;

                    // Re-sent under this service's own SAVED action, next to the other AudioCache
                    // broadcasts.
                    Intent broadcast = new Intent();
                    broadcast.setAction(
                            "com.gartatix.blackpink.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.gartatix.blackpink.extra.FILENAME",
                                       savedFilename);
                    broadcastManager.sendBroadcast(broadcast);

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if (
                "com.gartatix.blackpink.AudioCacheSaver.broadcast.CANCELLED".equals(
                    action)) {
                String cancelledFilename = intent.getStringExtra(
                        "com.gartatix.blackpink.extra.FILENAME");
                if (cancelledFilename != null &&
                        cancelledFilename.equals(savingFilename)) {
                    broadcastCancelled(cancelledFilename);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if (
                    "com.gartatix.blackpink.AudioCacheSaver.broadcast.ERROR".equals(
                        action)) {
                String failedFilename = intent.getStringExtra(
                        "com.gartatix.blackpink.extra.FILENAME");
                if (failedFilename != null &&
                        failedFilename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts. A reply updates the active map when its AUDIO_CACHE_FILENAME
     * equals currentFilename or the map already has the URI. A DOWNLOADED queued under another
     * cache is also passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean currentlySelected = false;

            String cacheFilename = intent.getStringExtra(
                "com.gartatix.blackpink.extra.AUDIO_CACHE_FILENAME");
            if (cacheFilename != null &&
                    cacheFilename.equals(currentFilename)) {
                currentlySelected = true;
            }

            // Puts the URI into pendingUrls, which also covers a download this instance did not
            // queue. The set keeps one entry for each URI.
            if ("com.gartatix.blackpink.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uriString = intent.getStringExtra(
                        "com.gartatix.blackpink.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0) {

                    if (currentlySelected ||
                            cacheMap.hasItem(uriString)) {
                        String path = intent.getStringExtra(
                            "com.gartatix.blackpink.extra.TO_PATH");
                        cacheMap.setStatus(
                                uriString,
                                                CacheItem.Status.DOWNLOADING);

                        addPendingUrl(uriString);


                        Intent broadcast = new Intent();
                        broadcast.setAction(
                            "com.gartatix.blackpink.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.gartatix.blackpink.extra.FROM_URI", uriString);

                        broadcast.putExtra("com.gartatix.blackpink.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }

            // A plain if instead of else-if, but DOWNLOADING and DOWNLOADED are different actions,
            // so at most one of the two blocks runs.
            if ("com.gartatix.blackpink.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uriString = intent.getStringExtra(
                        "com.gartatix.blackpink.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0) {
                    if (currentlySelected ||
                            cacheMap.hasItem(uriString)) {
                        String path = intent.getStringExtra(
                            "com.gartatix.blackpink.extra.TO_PATH");

                        cacheMap.setStored(uriString, true);

                        cacheMap.setStatus(uriString,
                                                CacheItem.Status.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra(
                            "com.gartatix.blackpink.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(
                                    "com.gartatix.blackpink.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException cpe) {
                                }
                            }
                        }

                        // Computed before the URI leaves pendingUrls, because after removal
                        // isPendingDownload would return false.
                        boolean releasesForeground = currentlySelected ||
                                        isPendingDownload(uriString);
                        if (pendingUrls != null) {
                            pendingUrls.remove(uriString);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(uriString, path);

                        if (releasesForeground) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // For a download queued under another cache file, all extras are copied and
                    // the cache name, KEY and PATH are added before AudioCacheUpdater is started.
                    // Its reply goes to AudioCacheUpdaterReceiver. If the active map also has the
                    // URI, both paths run.
                    if (!currentlySelected) {
                        String filename = intent.getStringExtra(
                                "com.gartatix.blackpink.extra.TO_PATH");

                        if (cacheFilename != null &&
                                cacheFilename.length() > 0 &&
                                uriString != null &&
                                uriString.length() > 0 &&
                                filename != null &&
                                filename.length() > 0) {
                            Intent updaterIntent = new Intent(
                                "com.gartatix.blackpink.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class);

                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra(
                                "com.gartatix.blackpink.extra.AUDIO_CACHE_FILENAME",
                                cacheFilename);
                            updaterIntent.putExtra("com.gartatix.blackpink.extra.KEY", uriString);
                            updaterIntent.putExtra("com.gartatix.blackpink.extra.PATH", filename);

                            ContextCompat.
                                   startForegroundService(AudioCacheService.this,
                                                            updaterIntent);
                        }
                    }
                }
            } else if ("com.gartatix.blackpink.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uriString = intent.getStringExtra(
                        "com.gartatix.blackpink.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0) {
                    if (currentlySelected ||
                            cacheMap.hasItem(uriString)) {
                        long progress = intent.getLongExtra(
                            "com.gartatix.blackpink.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra(
                            "com.gartatix.blackpink.extra.TOTAL_BYTES", 0);
                        String filename = intent.getStringExtra(
                                "com.gartatix.blackpink.extra.TO_PATH");

                        // The notification shows the last path segment. For example, a/b/song.mp3
                        // gives song.mp3, a\b.mp3 with only backslashes gives b.mp3, and a name
                        // with neither separator is shown whole.
                        String name = "";
                        if (filename != null) {
                            int separator = filename.lastIndexOf('/');
                            if (separator < 0) {
                                separator = filename.lastIndexOf('\\');
                            }
                            if (separator < 0) {
                                name = filename;
                            } else name = filename.substring(separator + 1);
                        }

                        // The byte counts are narrowed to int for setProgress, so values above
                        // Integer.MAX_VALUE do not fit. Missing extras default to 0.
                        Notification notif = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place.
                        notificationManager.notify(
                            R.id.audio_download_notification, notif);
                    }
                }
            } else if ("com.gartatix.blackpink.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uriString = intent.getStringExtra(
                        "com.gartatix.blackpink.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0) {
                    if (currentlySelected ||
                            cacheMap.hasItem(uriString)) {
                        cacheMap.setStatus(
                                uriString, CacheItem.Status.CANCELLED);

                        // Releases the foreground count under the same rule as DOWNLOADED: the
                        // reply is for the active cache or the URI is pending.
                        if (currentlySelected || isPendingDownload(uriString)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(uriString);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }

                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.gartatix.blackpink.FileDownloader.broadcast.ERROR".equals(action)) {
                String uriString = intent.getStringExtra(
                        "com.gartatix.blackpink.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0) {
                    if (currentlySelected ||
                            cacheMap.hasItem(uriString)) {
                        cacheMap.setStatus(
                                uriString, CacheItem.Status.ERROR);

                        String msg = intent.getStringExtra(
                            "com.gartatix.blackpink.extra.ERROR_MESSAGE");
                        // A non-empty message is forwarded together with the URI. Otherwise the
                        // generic error, which names no file, is sent.
                        if (msg != null && msg.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                "com.gartatix.blackpink.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.gartatix.blackpink.extra.FILE", uriString);
                            broadcast.putExtra("com.gartatix.blackpink.extra.ERROR_MESSAGE", msg);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }

                        if (currentlySelected || isPendingDownload(uriString)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(uriString);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }

                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
