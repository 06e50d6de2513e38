/*
 * Streams one HTTP download per queued intent to a local file, reporting each stage by local
 * broadcast with the request's extras copied into every reply. Cancellation works by timestamp:
 * onStartCommand runs on the main thread, ahead of the queue, and records each CANCEL's time per
 * URL in a concurrent map. The worker checks that map before connecting and after each buffer
 * read, and a request stops when its own TIMESTAMP is not after the recorded time. A request made
 * after the cancel for the same URL therefore still runs.
 */
package com.gartatix.blackpink;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on a worker thread, and broadcasts
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR with the request's extras. CANCEL takes
 * effect in onStartCommand on the main thread and stops that URL's downloads requested before it.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.gartatix.blackpink.FileDownloader.";

    /**
     * Written on the main thread and read on the worker, hence the concurrent map; a later cancel
     * overwrites the entry for its URL, and entries are never removed.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            // A CANCEL without TIMESTAMP takes the time it arrives.
            cancelTimes.put(intent.getStringExtra("com.gartatix.blackpink.extra.FROM_URI"),
                    intent.getLongExtra("com.gartatix.blackpink.extra.TIMESTAMP",
                            System.currentTimeMillis()));
        }
        // The CANCEL intent is still passed on and queued, where onHandleIntent discards it, so
        // IntentService counts it like any other start.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uriString, Intent request) {
        Long cancelTime = cancelTimes.get(uriString);
        // A cancel stamped 1000 stops requests stamped 1000 or earlier, while one stamped 1001
        // proceeds; a request with no TIMESTAMP counts as 0, so any cancel of its URL stops it.
        return cancelTime != null && cancelTime >= request.getLongExtra(
                "com.gartatix.blackpink.extra.TIMESTAMP", 0);
    }

    private Intent reply(String name, Intent request) {
        Intent broadcast = new Intent(PREFIX + "broadcast." + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers can match replies on FROM_URI and TO_PATH because all request extras are
        // copied.
        broadcast.putExtras(request);
        return broadcast;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            // Cancelling is handled in onStartCommand()
            return;
        }
        String uriString = intent.getStringExtra("com.gartatix.blackpink.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.gartatix.blackpink.extra.TO_PATH"));
        // Becomes true only once FileOutputStream has opened the file, so a failure before that
        // never deletes a file that was already there.
        boolean created = false;
        HttpURLConnection connection = null;
        try {
            if (isCancelled(uriString, intent)) {
                broadcastManager.sendBroadcast(reply("CANCELLED", intent));
                return;
            }
            // Without OVERWRITE an existing file is an error rather than a skip, and the file is
            // left untouched because created is still false.
            if (file.exists() && !intent.getBooleanExtra(
                    "com.gartatix.blackpink.extra.OVERWRITE", false)) {
                throw new IOException(file + " already exists");
            }
            connection = (HttpURLConnection) new URL(uriString).openConnection();
            String accept = intent.getStringExtra("com.gartatix.blackpink.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status other than 200, including other 2xx codes, fails the request.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(uriString + ": HTTP " + connection.getResponseCode());
            }
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(
                    "com.gartatix.blackpink.extra.UNACCEPTABLE_MIME_TYPES");
            // Compares the media type without parameters and in lower case, so text/html;
            // charset=UTF-8 matches an entry text/html; list entries must themselves be lower case
            // to match.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException(uriString + ": unacceptable type " + type);
            }
            // getContentLength gives -1 when the server sends no length, and that -1 is passed on
            // as TOTAL_BYTES.
            long total = connection.getContentLength();
            broadcastManager.sendBroadcast(reply("DOWNLOADING", intent));

            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            // From here on any IOException deletes the partial file.
            created = true;
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read returns, so a cancel takes effect within one buffer
                    // of at most 8192 bytes, but a read that is blocked waiting on the server is
                    // not interrupted.
                    if (isCancelled(uriString, intent)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // One PROGRESS broadcast per buffer written; done is a long, so counts past
                    // the int range stay correct.
                    broadcastManager.sendBroadcast(reply("PROGRESS", intent)
                            .putExtra("com.gartatix.blackpink.extra.PROGRESS_BYTES", done)
                            .putExtra("com.gartatix.blackpink.extra.TOTAL_BYTES", total));
                }
            } finally {
                in.close();
                out.close();
            }
            if (cancelled) {
                // A cancelled download removes its partial file, and the reply is CANCELLED rather
                // than ERROR.
                file.delete();
                broadcastManager.sendBroadcast(reply("CANCELLED", intent));
            } else {
                broadcastManager.sendBroadcast(reply("DOWNLOADED", intent));
            }
        } catch (IOException e) {
            if (created) {
                file.delete();
            }
            // String.valueOf turns a null message into the text null, so ERROR_MESSAGE is always
            // present.
            broadcastManager.sendBroadcast(reply("ERROR", intent)
                    .putExtra("com.gartatix.blackpink.extra.ERROR_MESSAGE", String.valueOf(e.getMessage())));
        } finally {
            if (connection != null) {
                // Runs on every path once the connection is opened, including cancellation, errors
                // and early returns.
                connection.disconnect();
            }
        }
    }
}
