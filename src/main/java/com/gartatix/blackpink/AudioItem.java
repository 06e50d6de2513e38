package com.gartatix.blackpink;

/**
 * A track shown in the list: its title, its URL, and its path, which is the URL until the track
 * is downloaded and then the local file.
 */
final class AudioItem {
    final String title;
    final String url;
    String path;

    AudioItem(String title, String url) {
        this.title = title;
        this.url = url;
        this.path = url;
    }
}
