package com.gartatix.blackpink;

/**
 * One record of an AudioCacheMap: the download state of a URL and where its file is stored.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    public String path = "";
    public boolean stored;
    public int maxBytes;
    public int bytesRead;

    /**
     * A fresh record that belongs to no map.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
