package com.melsatec.terimeri.fullbas;

import android.widget.Toast;

final class Audioplayer$19
    implements Runnable
{

    final Audioplayer player;

    @Override
    public final void run()
    {
        player.removeDialog(3);
        // Closes dialog 3 first. Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer$19(final Audioplayer player)
    {
        this.player = player;
    }
}
