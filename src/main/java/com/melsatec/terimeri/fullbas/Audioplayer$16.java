package com.melsatec.terimeri.fullbas;

/**
 * Listener for track info on a single AudioItem. Results go to Audioplayer.setTrackInfo together
 * with that item.
 */
final class Audioplayer$16
    implements TrackInfoRequest.DownloadListener
{

    final Audioplayer player;
    final AudioItem player1;

    @Override
    public final void onTrackInfo(final TrackInfo info)
    {
        player.setTrackInfo(player1, info);
    }

    @Override
    public final void onError(String s, final int errorCode)
    {
        // Only codes -3 and -1 record the message; other errors are ignored.
        if (errorCode == -3 || errorCode == -1)
        { player.trackInfoError = s; }
    }

    Audioplayer$16(final Audioplayer player, final AudioItem player1)
    {
        this.player = player;
        this.player1 = player1;
    }
}
