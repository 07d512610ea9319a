/*
 * Plain holder for a track's artist, album and year tags.
 */
package com.mivorio.dev137436.app215343;

/**
 * The tags of a track file.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
