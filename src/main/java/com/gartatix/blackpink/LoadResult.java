package com.gartatix.blackpink;

/**
 * A finished download: the local file of the URL.
 */
final class LoadResult {
    final String url;
    final String path;

    LoadResult(String url, String path) {
        this.url = url;
        this.path = path;
    }
}
