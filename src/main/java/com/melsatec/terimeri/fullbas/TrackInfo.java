package com.melsatec.terimeri.fullbas;

/**
 * SKELETON (to be written).
 */
class TrackInfo {
    TrackDetails details;
}
