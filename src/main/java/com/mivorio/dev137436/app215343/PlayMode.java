/*
 * A plain two-value setting; the enum holds no logic or state.
 */
package com.mivorio.dev137436.app215343;

/**
 * How a track is played by default: streamed as it is fetched, or downloaded into the cache first.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
