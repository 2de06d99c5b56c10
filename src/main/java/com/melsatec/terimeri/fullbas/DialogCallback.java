/*
 * One-method callback that receives a track's TrackDetails once they exist.
 */
package com.melsatec.terimeri.fullbas;

/**
 * Goes on with the track info dialog once a track's details are known.
 */
interface DialogCallback {

    void onDetails(TrackDetails details);
}
