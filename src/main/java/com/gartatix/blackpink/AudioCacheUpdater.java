/*
 * Applies a finished download to a cache map in one pass on the worker thread. It prefers the map
 * AudioCacheService has registered under AUDIO_CACHE_FILENAME, falls back to reading that file,
 * updates the KEY record and writes the map back. Intents with any other action are ignored and
 * get no broadcast.
 */
package com.gartatix.blackpink;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Runs in the foreground. SET_DOWNLOADED marks KEY stored at PATH and DOWNLOADED in the cache
 * AUDIO_CACHE_FILENAME (its registered map, else its file), saves that cache and broadcasts SAVED
 * or ERROR with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.gartatix.blackpink.AudioCacheUpdater.action.SET_DOWNLOADED".equals(
                intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(
                "com.gartatix.blackpink.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.gartatix.blackpink.extra.KEY");
        String action = "com.gartatix.blackpink.AudioCacheUpdater.broadcast.ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // A map read here is not registered with the service, so the change lives only in
                // the file written below.
                map = AudioCacheMap.read(this, filename);
            }
            // All three fields are set before the write so the saved line holds them together;
            // status goes last, so the listener's final notification reports DOWNLOADED.
            map.setStored(key, true);
            map.setPath(key, intent.getStringExtra("com.gartatix.blackpink.extra.PATH"));
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(this, filename);
            action = "com.gartatix.blackpink.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e) {
            // A missing cache file also lands here, since FileNotFoundException is an IOException,
            // and the reply is ERROR.
            e.printStackTrace();
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so receivers get KEY, PATH and the cache filename
        // back.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
