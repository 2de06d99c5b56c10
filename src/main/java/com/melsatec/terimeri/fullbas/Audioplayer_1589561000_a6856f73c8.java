/*
 * Player screen that keeps Audioplayer's grid, downloads and dialog flow but overrides the factory
 * methods, so setTrackInfo and showTrackInfo create the nested classes declared here. Those
 * classes fill the item_* fields, which trackInfoText turns into dialog 2, and record error text
 * in cached_file, which trackInfoErrorText makes dialog 3 show. showTrackInfo clears cached_file
 * before delegating, so each long press starts without an earlier error.
 */
package com.melsatec.terimeri.fullbas;

import android.widget.Toast;

/**
 * The other version of the player screen: its track info goes through its own nested classes,
 * dialog 3 shows the file its TrackInfoListener records on error, and dialog 2 shows its item_*
 * fields.
 */
public class Audioplayer_1589561000_a6856f73c8 extends Audioplayer {

    /**
     * Filled by the nested DetailsCallback and NoDetailsRunnable, and read by trackInfoText.
     */
    String item_title;
    String item_description;
    String item_album;
    String item_code;
    String item_author;
    /**
     * 0 means none, and trackInfoText then omits the resource id line.
     */
    int item_resource_id;
    boolean updating_track_info;
    /**
     * Text dialog 3 shows in place of the retrieving message; set by the nested TrackInfoListener.
     */
    String cached_file;

    @Override
    void showTrackInfo(AudioItem item) {
        // Cleared before super shows dialog 3, whose first text already reads trackInfoErrorText.
        // Super resets trackInfoError, which this class does not display.
        cached_file = null;
        super.showTrackInfo(item);
    }

    // These read like Audioplayer's own, but the names resolve to the nested classes below, which
    // hide Audioplayer's classes of the same names.
    @Override
    TrackInfoRequest.DownloadListener newTrackInfoListener(AudioItem item) {
        return new TrackInfoListener(this, item);
    }

    @Override
    DialogCallback newDetailsCallback(AudioItem item) {
        return new DetailsCallback(this, item);
    }

    @Override
    Runnable newNoDetailsRunnable(AudioItem item) {
        return new NoDetailsRunnable(this, item);
    }

    @Override
    Runnable newRetrieveTrackInfoRunnable() {
        return new RetrieveTrackInfoRunnable(this);
    }

    @Override
    String trackInfoErrorText() {
        // Makes retrievingText, and so dialog 3, show cached_file instead of trackInfoError.
        return cached_file;
    }

    @Override
    String trackInfoText() {
        // For example, title "T", an empty description, album "B", a null code and resource id 7
        // give three lines: title, album and resource id.
        StringBuilder text = new StringBuilder();
        appendField(text, R.string.label_title, item_title);
        appendField(text, R.string.label_description, item_description);
        appendField(text, R.string.label_album, item_album);
        appendField(text, R.string.label_code, item_code);
        appendField(text, R.string.label_resource_id,
                (item_resource_id != 0) ? String.valueOf(item_resource_id) : null);
        return text.toString();
    }

    /**
     * This listener is bound to one audio item, so track info that arrives later is stored against the
     * item it was requested for.
     */
    static final class TrackInfoListener implements TrackInfoRequest.DownloadListener {
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Goes through Audioplayer.setTrackInfo, whose factory calls resolve to this class's
            // DetailsCallback and NoDetailsRunnable.
            audioplayer.setTrackInfo(item, trackInfo);
        }

        @Override
        public final void onError(String filename, int errorCode) {
            // only these result codes update the cached file
            if (errorCode == TrackInfoRequest.ERROR_READING
                    || errorCode == TrackInfoRequest.ERROR_UNREADABLE) {
                // The next refresh of dialog 3 shows it; other codes leave the retrieving text in
                // place.
                audioplayer.cached_file = filename;
            }
        }

        final Audioplayer_1589561000_a6856f73c8 audioplayer;

        final AudioItem item;

        TrackInfoListener(Audioplayer_1589561000_a6856f73c8 audioplayer, AudioItem audioitem) {
            this.audioplayer = audioplayer;
            item = audioitem;
        }
    }

    /**
     * Called when track details arrive. Null details leave description, album and code empty instead
     * of holding values from the previous item. Author is always cleared.
     */
    static final class DetailsCallback implements DialogCallback {
        @Override
        public final void onDetails(TrackDetails trackDetails) {
            // dialog 3 shows while track info is retrieved
            audioplayer.removeDialog(3);
            audioplayer.removeDownloadDialog();
            // Title and resource id come from the requested item, not from the details.
            audioplayer.item_title = item.title;

            if (trackDetails != null) {
                audioplayer.item_description = trackDetails.description;
                audioplayer.item_album = trackDetails.album;
                audioplayer.item_code = trackDetails.code;
            } else {
                audioplayer.item_description = "";
                audioplayer.item_album = "";
                audioplayer.item_code = "";
            }

            audioplayer.item_author = "";
            audioplayer.item_resource_id = item.resourceId;

            // All item fields are set before showDialog(2), which displays them.
            audioplayer.removeRetrieveTrackInfoRunnable();
            audioplayer.updating_track_info = true;
            // Stops the dialog 3 refresh before dialog 2 opens.
            audioplayer.removeTrackInfoTextRunnable();
            // dialog 2 shows the track info
            audioplayer.showDialog(2);
        }

        final Audioplayer_1589561000_a6856f73c8 audioplayer;

        final AudioItem item;

        DetailsCallback(Audioplayer_1589561000_a6856f73c8 audioplayer, AudioItem audioitem) {
            this.audioplayer = audioplayer;
            item = audioitem;
        }
    }

    /**
     * Fallback that opens the track info dialog with only the title and resource id, matching
     * onDetails with null details. The fields are filled before showDialog(2).
     */
    static final class NoDetailsRunnable implements Runnable {
        @Override
        public final void run() {
            // dialog 3 shows while track info is retrieved
            audioplayer.removeDialog(3);
            audioplayer.removeDownloadDialog();
            audioplayer.removeTrackInfoTextRunnable();

            audioplayer.item_title = item.title;
            audioplayer.item_description = "";
            audioplayer.item_album = "";
            audioplayer.item_code = "";
            audioplayer.item_author = "";
            audioplayer.item_resource_id = item.resourceId;

            // Cancels the time-out so no toast follows dialog 2.
            audioplayer.removeRetrieveTrackInfoRunnable();
            audioplayer.updating_track_info = true;
            // dialog 2 shows the track info
            audioplayer.showDialog(2);
        }

        final Audioplayer_1589561000_a6856f73c8 audioplayer;

        final AudioItem item;

        NoDetailsRunnable(Audioplayer_1589561000_a6856f73c8 audioplayer, AudioItem audioitem) {
            this.audioplayer = audioplayer;
            item = audioitem;
        }
    }

    /**
     * Failure path: closes dialog 3 and shows a toast. No item fields change, and dialog 2 is not
     * opened.
     */
    static final class RetrieveTrackInfoRunnable implements Runnable {
        @Override
        public final void run() {
            // dialog 3 shows while track info is retrieved
            audioplayer.removeDialog(3);
            // Fires TRACK_INFO_TIMEOUT_MILLIS after showTrackInfo unless a callback cancelled it.
            // The request itself keeps running.
            Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audioplayer_1589561000_a6856f73c8 audioplayer;

        RetrieveTrackInfoRunnable(Audioplayer_1589561000_a6856f73c8 audioplayer) {
            this.audioplayer = audioplayer;
        }
    }
}
