package com.melsatec.terimeri.fullbas;

final class Audioplayer$17
    implements DialogCallback
{

    final Audioplayer player;
    final AudioItem player1;

    /**
     * Dismisses dialog 3 and shows dialog 2 once the fields below are filled.
     */
    @Override
    public final void onDetails(TrackDetails trackdetails)
    {
        player.removeDialog(3);
        player.removeDownloadDialog();
        player.trackTitle = player1.title;
        // Null details clear artist, album and description, so no values carry over from an
        // earlier track.
        if (trackdetails != null)
        {
            player.trackArtist = trackdetails.artist;
            player.trackAlbum = trackdetails.album;
            player.trackDescription = trackdetails.description;
        } else
        {
            player.trackAlbum = "";
            player.trackArtist = "";
            player.trackDescription = "";
        }
        player.trackComment = "";
        player.trackLocation = player1.location;
        player.removeRetrieveTrackInfoRunnable();
        // Set before removeTrackInfoTextRunnable runs. Audioplayer$18 calls it before filling any field.
        player.trackDetailsReady = true;
        player.removeTrackInfoTextRunnable();
        player.showDialog(2);
    }

    Audioplayer$17(final Audioplayer player, final AudioItem player1)
    {
        this.player = player;
        this.player1 = player1;
    }
}
