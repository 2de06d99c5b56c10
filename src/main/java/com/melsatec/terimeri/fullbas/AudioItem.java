/*
 * Plain serializable record of one track whose package-private fields are set directly; a
 * resourceId of 0 counts as no id in Audioplayer_1589561000_a6856f73c8.
 */
package com.melsatec.terimeri.fullbas;

import java.io.Serializable;

/**
 * One track of a playlist: where its file is (location), what the player shows of it, and the
 * resource id the track info dialogs carry along.
 */
public class AudioItem implements Serializable {

    private static final long serialVersionUID = 1L;

    String title;
    String location;
    String description;
    String trackType;
    int resourceId;
}
