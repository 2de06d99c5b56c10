package com.melsatec.terimeri.fullbas;

/**
 * Called when track details arrive. Null details leave description, album and code empty instead
 * of holding values from the previous item. Author is always cleared.
 */
final class Audioplayer_1589561000_a6856f73c8$17 implements DialogCallback
{
	@Override
	public final void onDetails(TrackDetails trackDetails)
	{
		// dialog 3 shows while track info is retrieved
		audioplayer.removeDialog(3);
		audioplayer.removeDownloadDialog();
		audioplayer.item_title = item.title;

		if(trackDetails != null)
		{
			audioplayer.item_description = trackDetails.description;
			audioplayer.item_album = trackDetails.album;
			audioplayer.item_code = trackDetails.code;
		}
		else
		{
			audioplayer.item_description = "";
			audioplayer.item_album = "";
			audioplayer.item_code = "";
		}

		audioplayer.item_author = "";
		audioplayer.item_resource_id = item.resourceId;

		// All item fields are set before showDialog(2), which displays them.
		audioplayer.removeRetrieveTrackInfoRunnable();
		audioplayer.updating_track_info = true;
		audioplayer.removeTrackInfoTextRunnable();
		// dialog 2 shows the track info
		audioplayer.showDialog(2);
	}

	final Audioplayer_1589561000_a6856f73c8 audioplayer;

    final AudioItem item;

    Audioplayer_1589561000_a6856f73c8$17(Audioplayer_1589561000_a6856f73c8 audioplayer, AudioItem audioitem)
    {
        this.audioplayer = audioplayer;
        item = audioitem;
    }
}
