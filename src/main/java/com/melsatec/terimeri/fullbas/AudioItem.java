package com.melsatec.terimeri.fullbas;

import java.io.Serializable;

/**
 * SKELETON (to be written): one track of a playlist.
 */
public class AudioItem implements Serializable {

    String title;
    String location;
    String description;
    String trackType;
    int resourceId;
}
