package com.melsatec.terimeri.fullbas;

/**
 * The other version of the player screen: its track info goes through its own $16-$19, dialog 3
 * shows the file its $16 records on error, and dialog 2 shows its item_* fields.
 */
public class Audioplayer_1589561000_a6856f73c8 extends Audioplayer {

    String item_title;
    String item_description;
    String item_album;
    String item_code;
    String item_author;
    int item_resource_id;
    boolean updating_track_info;
    String cached_file;

    @Override
    void showTrackInfo(AudioItem item) {
        cached_file = null;
        super.showTrackInfo(item);
    }

    @Override
    TrackInfoRequest.DownloadListener newTrackInfoListener(AudioItem item) {
        return new Audioplayer_1589561000_a6856f73c8$16(this, item);
    }

    @Override
    DialogCallback newDetailsCallback(AudioItem item) {
        return new Audioplayer_1589561000_a6856f73c8$17(this, item);
    }

    @Override
    Runnable newNoDetailsRunnable(AudioItem item) {
        return new Audioplayer_1589561000_a6856f73c8$18(this, item);
    }

    @Override
    Runnable newRetrieveTrackInfoRunnable() {
        return new Audioplayer_1589561000_a6856f73c8$19(this);
    }

    @Override
    String trackInfoErrorText() {
        return cached_file;
    }

    @Override
    String trackInfoText() {
        StringBuilder text = new StringBuilder();
        appendField(text, R.string.label_title, item_title);
        appendField(text, R.string.label_description, item_description);
        appendField(text, R.string.label_album, item_album);
        appendField(text, R.string.label_code, item_code);
        appendField(text, R.string.label_resource_id,
                (item_resource_id != 0) ? String.valueOf(item_resource_id) : null);
        return text.toString();
    }
}
