package com.gartatix.blackpink;

/**
 * A finished download: its local file.
 */
final class LoadResult {
    final String path;

    LoadResult(String path) {
        this.path = path;
    }
}
