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
        Audioplayer.access$5300(player);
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
        Audioplayer.access$5100(player);
        // Set before access$5500 runs. Audioplayer$18 calls access$5500 before filling any field.
        player.trackDetailsReady = true;
        Audioplayer.access$5500(player);
        player.showDialog(2);
    }

    Audioplayer$17(final Audioplayer player, final AudioItem player1)
    {
        this.player = player;
        this.player1 = player1;
    }
}
