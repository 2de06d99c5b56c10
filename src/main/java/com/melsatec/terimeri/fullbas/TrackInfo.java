/*
 * Immutable wrapper around a possibly null TrackDetails, handed to onTrackInfo.
 */
package com.melsatec.terimeri.fullbas;

/**
 * What a TrackInfoRequest found: the track's details, or null when it has no tags.
 */
class TrackInfo {
    final TrackDetails details;

    TrackInfo(TrackDetails details) {
        this.details = details;
    }
}
