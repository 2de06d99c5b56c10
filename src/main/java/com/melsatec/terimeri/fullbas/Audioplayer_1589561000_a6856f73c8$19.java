package com.melsatec.terimeri.fullbas;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a toast. No item fields change, and dialog 2 is not
 * opened.
 */
final class Audioplayer_1589561000_a6856f73c8$19 implements Runnable
{
	@Override
	public final void run()
	{
		// dialog 3 shows while track info is retrieved
		audioplayer.removeDialog(3);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audioplayer_1589561000_a6856f73c8 audioplayer;

    Audioplayer_1589561000_a6856f73c8$19(Audioplayer_1589561000_a6856f73c8 audioplayer1)
    {
       audioplayer = audioplayer1;
    }
}
