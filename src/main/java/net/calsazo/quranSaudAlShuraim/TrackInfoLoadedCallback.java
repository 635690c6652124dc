/*
 * Takes looked-up track details and fills the activity's track-info fields from them and from the
 * item, then removes dialog 3 and shows dialog 2. When details is null, artist, album and year are
 * left blank; the comment is blank in both cases.
 */
package net.calsazo.quranSaudAlShuraim;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audioplayer_1586622275_ea2ecb4a3c outer;
	final AudioItem item;

	TrackInfoLoadedCallback(Audioplayer_1586622275_ea2ecb4a3c activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}
	
	@Override
	public void onTrackInfo(TrackDetails details)
	{
		outer.removeDialog(3);
		outer.clearTrackInfoRequest();
		outer.infoTitle = item.title;
		
		if (details != null)
		{
			outer.infoArtist = details.artist;
			outer.infoAlbum = details.album;
			outer.infoYear = details.year;
		}
		else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		
		outer.infoComment = "";
		outer.infoDescription = item.description;
		
		outer.applyTrackInfo();
		outer.trackInfoShown = true;
		outer.refreshTrackInfoView();
		outer.showDialog(2);
	}
}
