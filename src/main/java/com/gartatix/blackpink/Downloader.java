/*
 * Starts one cache download per call and waits for its outcome with a receiver registered for that
 * call alone. The receiver matches broadcasts by URL: a STATUS_CHANGE to ERROR or CANCELLED
 * reports an error, while DOWNLOADED or ALREADY_IN_CACHE carrying the URL as FROM_URI reports
 * completion with its TO_PATH. The receiver unregisters itself when it reports, so many downloads
 * can run side by side, each with its own listener.
 */
package com.gartatix.blackpink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;

/**
 * Hands a URL to the bound AudioCacheService and tells the listener how its download ends, from
 * the service's broadcasts for that URL. The "overwrite" setting downloads a track again even
 * when it is in the cache.
 */
final class Downloader {
    interface DownloadListener {
        void onComplete(LoadResult loadResult);

        /**
         * errorCode is -1 when the download failed, -2 when it was cancelled and -3 when the
         * service refused it.
         */
        void onError(String fileName, int errorCode);
    }

    private final Context context;
    private final AudioCacheService service;

    Downloader(Context context, AudioCacheService service) {
        this.context = context;
        this.service = service;
    }

    void download(final String url, final DownloadListener listener) {
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        // Used only to name the track in onError; it is null for a URL with no path segment.
        final String fileName = Uri.parse(url).getLastPathSegment();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.gartatix.blackpink.AudioCache.broadcast.STATUS_CHANGE".equals(
                        intent.getAction())) {
                    String status = intent.getStringExtra("com.gartatix.blackpink.extra.STATUS");
                    // Broadcasts for other URLs, or for other statuses such as QUEUED or
                    // DOWNLOADING, are ignored and keep the receiver registered.
                    if (!url.equals(intent.getStringExtra("com.gartatix.blackpink.extra.FILE"))
                            || !(CacheItem.Status.ERROR.name().equals(status)
                                    || CacheItem.Status.CANCELLED.name().equals(status))) {
                        return;
                    }
                    broadcastManager.unregisterReceiver(this);
                    listener.onError(fileName, CacheItem.Status.ERROR.name().equals(status) ? -1 : -2);
                } else if (url.equals(intent.getStringExtra("com.gartatix.blackpink.extra.FROM_URI"))) {
                    broadcastManager.unregisterReceiver(this);
                    listener.onComplete(new LoadResult(
                            intent.getStringExtra("com.gartatix.blackpink.extra.TO_PATH")));
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.gartatix.blackpink.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.gartatix.blackpink.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.gartatix.blackpink.AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before enqueueDownload, so a broadcast sent while enqueuing, such as
        // ALREADY_IN_CACHE, still finds the receiver.
        broadcastManager.registerReceiver(receiver, filter);

        boolean overwrite = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("overwrite", false);
        // On refusal the receiver is removed at once and -3 is reported before download returns.
        if (!service.enqueueDownload(url, overwrite, false, null)) {
            broadcastManager.unregisterReceiver(receiver);
            listener.onError(fileName, -3);
        }
    }
}
