/*
 * Callback interface that receives a track's tags once they are read.
 */
package com.mivorio.dev137436.app215343;

public interface TrackInfoListener {
    /**
     * trackInfo is null when the track's tags could not be read.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
