/*
 * Fills the activity's track-info fields from the item alone, leaving artist, album, year and
 * comment blank. It then removes dialog 3, applies and refreshes the info and shows dialog 2.
 */
package net.calsazo.quranSaudAlShuraim;

final class ShowTrackInfoRunnable implements Runnable
{
	final Audioplayer_1586622275_ea2ecb4a3c outer;
	final AudioItem item;

	ShowTrackInfoRunnable(Audioplayer_1586622275_ea2ecb4a3c activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public void run()
	{
		outer.removeDialog(3);
		outer.clearTrackInfoRequest();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoDescription = item.description;
		outer.applyTrackInfo();
		outer.trackInfoShown = true;
		outer.refreshTrackInfoView();
		outer.showDialog(2);
	}
}
