package com.gartatix.blackpink;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.IOException;

/**
 * The artist, album and year tags of an MP3 file.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the ID3v2 tag, else the ID3v1 tag; null when the file has neither.
     */
    static TrackInfo read(String path) throws IOException {
        try {
            Mp3File mp3File = new Mp3File(path);
            ID3v1 tag = mp3File.hasId3v2Tag() ? mp3File.getId3v2Tag() : mp3File.getId3v1Tag();
            return tag == null ? null : new TrackInfo(tag.getArtist(), tag.getAlbum(), tag.getYear());
        } catch (InvalidDataException | UnsupportedTagException e) {
            throw new IOException("Unable to read " + path, e);
        }
    }
}
