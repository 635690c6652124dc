package net.calsazo.quranSaudAlShuraim;

/**
 * Passes each download result back to the activity for this item.
 */
final class ItemDownloadListener implements Downloader.DownloadListener
{
	final Audioplayer_1586622275_ea2ecb4a3c outer;
	final AudioItem item;

	ItemDownloadListener(Audioplayer_1586622275_ea2ecb4a3c activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public void onDownloadStatus(String url, int statusCode)
	{
		switch (statusCode)
		{
		// Only -3 and -1 record the URL in failedDownloadUrl. -2 and any other code leave it
		// unchanged.
		case -3:
		case -1:
			outer.failedDownloadUrl = url;
			break;
		case -2:
		default:
			// Do nothing
		}
	}

	@Override
	public void onDownloadResult(DownloadResult result)
	{
		outer.onItemDownloaded(item, result);
	}
}
