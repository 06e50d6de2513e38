/*
 * Loads one saved cache map per intent on the service's worker thread and reports the outcome by
 * local broadcast. AudioCacheMap.read parses the file, and the map is handed to AudioCacheService
 * only when parsing succeeds. FILENAME and MERGE_AND_DELETE are echoed in the reply so the
 * receiver can decide what to do with the loaded map.
 */
package com.gartatix.blackpink;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's cache file FILENAME into a new map, registers it under that name and broadcasts
 * LOADED, FILE_NOT_FOUND or ERROR with the FILENAME and MERGE_AND_DELETE it was given.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.gartatix.blackpink.extra.FILENAME");
        String action;
        try {
            // Registration happens only if read returns, so a missing file or a bad record leaves
            // any map already registered under this name as it was.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.read(this, filename));
            action = "com.gartatix.blackpink.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.gartatix.blackpink.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.gartatix.blackpink.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.gartatix.blackpink.extra.FILENAME", filename);
        // Defaults to false when the request lacks it, and is only passed through here.
        broadcast.putExtra("com.gartatix.blackpink.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.gartatix.blackpink.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
