package com.melsatec.terimeri.fullbas;

/**
 * SKELETON (to be written).
 */
class TrackDetails {
    String artist;
    String album;
    String description;
    String code;
}
