/*
 * Immutable value holding four tag strings.
 */
package com.melsatec.terimeri.fullbas;

/**
 * A track's tags: artist, album, description (the recording's own title tag) and code (its track
 * number); null where the tag is missing.
 */
class TrackDetails {
    final String artist;
    final String album;
    final String description;
    final String code;

    TrackDetails(String artist, String album, String description, String code) {
        this.artist = artist;
        this.album = album;
        this.description = description;
        this.code = code;
    }

    /**
     * True only when all four tags are missing; TrackInfoRequest then reports a null details
     * instead of an all-null object.
     */
    boolean isEmpty() {
        return (artist == null) && (album == null) && (description == null) && (code == null);
    }
}
