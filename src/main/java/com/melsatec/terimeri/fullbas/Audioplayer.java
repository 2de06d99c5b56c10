package com.melsatec.terimeri.fullbas;

import android.app.Activity;

/**
 * SKELETON (to be written).
 */
public class Audioplayer extends Activity {

    String trackInfoError;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackDescription;
    String trackComment;
    String trackLocation;
    boolean trackDetailsReady;

    void setTrackInfo(AudioItem item, TrackInfo info) { }
    void removeDownloadDialog() { }
    void removeRetrieveTrackInfoRunnable() { }
    void removeTrackInfoTextRunnable() { }
}
