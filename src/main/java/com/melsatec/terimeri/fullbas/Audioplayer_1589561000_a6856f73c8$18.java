package com.melsatec.terimeri.fullbas;

/**
 * Fallback that opens the track info dialog with only the title and resource id, matching
 * onDetails with null details. The fields are filled before showDialog(2).
 */
final class Audioplayer_1589561000_a6856f73c8$18 implements Runnable
{
	@Override
	public final void run()
	{
		// dialog 3 shows while track info is retrieved
		audioplayer.removeDialog(3);
		audioplayer.removeDownloadDialog();
		audioplayer.removeTrackInfoTextRunnable();

		audioplayer.item_title = item.title;
		audioplayer.item_description = "";
		audioplayer.item_album = "";
		audioplayer.item_code = "";
		audioplayer.item_author = "";
		audioplayer.item_resource_id = item.resourceId;

		audioplayer.removeRetrieveTrackInfoRunnable();
		audioplayer.updating_track_info = true;
		// dialog 2 shows the track info
		audioplayer.showDialog(2);
	}

	final Audioplayer_1589561000_a6856f73c8 audioplayer;

    final AudioItem item;

    Audioplayer_1589561000_a6856f73c8$18(Audioplayer_1589561000_a6856f73c8 audioplayer, AudioItem audioitem)
    {
        this.audioplayer = audioplayer;
        item = audioitem;
    }
}
