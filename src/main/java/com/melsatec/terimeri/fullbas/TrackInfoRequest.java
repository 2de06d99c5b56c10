package com.melsatec.terimeri.fullbas;

/**
 * SKELETON (to be written).
 */
class TrackInfoRequest {

    interface DownloadListener {
        void onTrackInfo(TrackInfo info);

        void onError(String message, int errorCode);
    }
}
