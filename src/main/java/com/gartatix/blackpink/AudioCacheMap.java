/*
 * Holds per-URL download records in an access-ordered LinkedHashMap with a fixed cap, with every
 * public accessor except getDirectory synchronized on the map object. Setters create a record on
 * demand through item(), and all of them except setPath notify the status listener; getters never
 * add a record and fall back to a detached empty one. When an insert pushes the size past the cap,
 * the least recently touched record is evicted and its stored file deleted. write and read
 * round-trip the records through a tab-separated app-private file.
 */
package com.gartatix.blackpink;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records keyed by URL, least recently used first. Past its size the eldest record is
 * pushed out and its stored file deleted. Saved in the app's files as one line per record:
 * key, status, stored, max bytes, bytes read and path, separated by tabs.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String uriString, String path, boolean succeeded);
    }

    /**
     * With a cap of zero, removeEldestEntry drops each record right after it is put, so this map
     * stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The folder downloads are stored in. AudioCacheService sets it when it is created.
     */
    static String directory = "";

    /**
     * Both listeners may be null, in which case their callbacks are skipped.
     */
    public DeleteListener deleteListener;
    public StatusNotifier.StatusListener statusListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument true makes iteration follow access order: every get, including the
        // ones inside the getters, moves the record to the end. Example with maxSize 2: put A, put
        // B, get A, put C evicts B.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put; only a size beyond maxSize evicts, so a cap of 2 keeps two
                // records.
                if (size() <= maxSize) return false;
                pushedOut(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void pushedOut(String key, CacheItem item) {
        // Only a stored record with a non-empty path owns a file; any other evicted record is
        // dropped without calling the listener.
        if (item.stored && item.path.length() > 0) {
            File file = new File(item.path);
            // A file that is already gone counts as deleted, so the listener hears success; delete
            // is tried only on an existing file.
            boolean deleted = !file.exists() || file.delete();
            if (deleteListener != null) {
                deleteListener.onDeleted(key, item.path, deleted);
            }
        }
    }

    /**
     * Inserting can evict the eldest record. The callers are synchronized methods, except read,
     * which works on a fresh map no other thread holds yet.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, item.status);
        }
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = item(key);
        item.status = status;
        changed(key, item);
    }

    public synchronized CacheItem.Status getStatus(String key) {
        // An unknown URL gets READY from the empty record, and no record is added.
        return getItem(key).status;
    }

    public synchronized void setStored(String key, boolean stored) {
        CacheItem item = item(key);
        item.stored = stored;
        changed(key, item);
    }

    public synchronized boolean isStored(String key) {
        return getItem(key).stored;
    }

    public synchronized void setPath(String key, String path) {
        // Unlike the other setters, this one does not notify the status listener.
        item(key).path = path;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized String getFileName(String key) {
        String path = getPath(key);
        // Takes the text after the last slash, e.g. /data/x/song.mp3 gives song.mp3; with no slash
        // lastIndexOf is -1 and the whole path is returned, and an unknown URL gives the empty
        // string.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public synchronized void setMaxBytes(String key, int maxBytes) {
        CacheItem item = item(key);
        item.maxBytes = maxBytes;
        changed(key, item);
    }

    /**
     * A URL that has no record yet gets one with defaultState as its status.
     */
    public synchronized void setBytesRead(String key, int bytesRead, CacheItem.Status defaultState) {
        // Looks up directly instead of through item() so a new record can be told apart and given
        // defaultState before the listener is notified.
        CacheItem item = items.get(key);
        if (item == null) {
            item = item(key);
            item.status = defaultState;
        }
        item.bytesRead = bytesRead;
        changed(key, item);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * A path in the directory, named after the URL's last segment, that no file or record uses.
     */
    public synchronized String createPath(String uriString) {
        String name = Uri.parse(uriString).getLastPathSegment();
        // A URL without a path segment, such as a bare host, falls back to the name audio.
        if (name == null || name.length() <= 0) name = "audio";
        File file = new File(directory, name);
        // Tries name, then 1-name, 2-name and so on until neither a file on disk nor any record's
        // path matches; with song.mp3 and 1-song.mp3 taken, the result ends in 2-song.mp3.
        for (int i = 1; file.exists() || hasPath(file.getPath()); i++) {
            file = new File(directory, i + "-" + name);
        }
        return file.getPath();
    }

    private boolean hasPath(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path)) return true;
        }
        return false;
    }

    /**
     * Takes in the other map's records; where both hold a URL, the other's record wins.
     */
    public synchronized void merge(AudioCacheMap other) {
        // The other map is locked too so its records cannot change while they are copied. The
        // record objects are put as they are, so both maps then share them, and each put can evict
        // this map's eldest record and delete its file.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    synchronized void write(Context context, String filename) throws IOException {
        Writer writer = new OutputStreamWriter(
                context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // Path is the last field and read splits with a limit of 6, so tabs inside a path
                // read back intact; keys must hold no tab or newline, and paths no newline, for
                // each record to stay on one line.
                writer.write(entry.getKey() + "\t" + item.status.name() + "\t" + item.stored + "\t"
                        + item.maxBytes + "\t" + item.bytesRead + "\t" + item.path + "\n");
            }
        } finally {
            // Closing in finally also flushes what was written, even when a later write fails.
            writer.close();
        }
    }

    /**
     * Throws FileNotFoundException when the app has no file of that name.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // The new map takes the service's current cap, so lines beyond it evict the earliest-read
        // records while reading. Its listeners start null, so such evictions report nothing but
        // still delete stored files.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.openFileInput(filename), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // The limit of 6 keeps any tabs after the fifth in the path; a line with fewer
                // than six fields fails the whole read.
                String[] fields = line.split("\t", 6);
                if (fields.length < 6) throw new IOException("Bad cache record: " + line);
                CacheItem item = map.item(fields[0]);
                // valueOf and parseInt throw IllegalArgumentException (NumberFormatException is
                // one) on bad text, which is caught below and rethrown as IOException;
                // parseBoolean never throws and reads anything but true, in any case, as false.
                item.status = CacheItem.Status.valueOf(fields[1]);
                item.stored = Boolean.parseBoolean(fields[2]);
                item.maxBytes = Integer.parseInt(fields[3]);
                item.bytesRead = Integer.parseInt(fields[4]);
                item.path = fields[5];
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad cache record in " + filename, e);
        } finally {
            reader.close();
        }
        return map;
    }
}
