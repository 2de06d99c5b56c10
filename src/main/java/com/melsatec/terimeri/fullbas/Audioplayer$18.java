package com.melsatec.terimeri.fullbas;

/**
 * Used when no details are available: dialog 2 shows only title and location, with every other
 * text field emptied.
 */
final class Audioplayer$18
    implements Runnable
{

    final Audioplayer player;
    final AudioItem player1;

    @Override
    public final void run()
    {
        player.removeDialog(3);
        player.removeDownloadDialog();
        // Runs before the fields are filled and before trackDetailsReady is set.
        player.removeTrackInfoTextRunnable();
        player.trackTitle = player1.title;
        player.trackAlbum = "";
        player.trackArtist = "";
        player.trackDescription = "";
        player.trackComment = "";
        player.trackLocation = player1.location;
        player.removeRetrieveTrackInfoRunnable();
        player.trackDetailsReady = true;
        player.showDialog(2);
    }

    Audioplayer$18(final Audioplayer player, final AudioItem player1)
    {
        this.player = player;
        this.player1 = player1;
    }
}
