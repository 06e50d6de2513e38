package com.gartatix.blackpink;

/**
 * Something that reports the status changes of cache records to a StatusListener.
 */
public interface StatusNotifier {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
