package com.melsatec.terimeri.fullbas;

/**
 * SKELETON (to be written).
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
}
