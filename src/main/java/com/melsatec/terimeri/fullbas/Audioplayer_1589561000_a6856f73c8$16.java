package com.melsatec.terimeri.fullbas;

/**
 * This listener is bound to one audio item, so track info that arrives later is stored against the
 * item it was requested for.
 */
final class Audioplayer_1589561000_a6856f73c8$16 implements TrackInfoRequest.DownloadListener
{
	@Override
	public final void onTrackInfo(
		TrackInfo trackInfo)
	{
		audioplayer.setTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(
		String filename,
		int errorCode)
	{
		// only these result codes update the cached file
		if(errorCode == -3 || errorCode == -1)
		{
			audioplayer.cached_file = filename;
		}
	}

	final Audioplayer_1589561000_a6856f73c8 audioplayer;

    final AudioItem item;

    Audioplayer_1589561000_a6856f73c8$16(Audioplayer_1589561000_a6856f73c8 audioplayer, AudioItem audioitem)
    {
        this.audioplayer = audioplayer;
        item = audioitem;
    }
}
