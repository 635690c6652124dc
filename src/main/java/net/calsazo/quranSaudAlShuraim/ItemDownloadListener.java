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
		// Only an HTTP error or a failed connection records the URL in failedDownloadUrl. A cancel
		// and any other code leave it unchanged.
		case Downloader.STATUS_HTTP_ERROR:
		case Downloader.STATUS_CONNECTION_FAILED:
			outer.failedDownloadUrl = url;
			break;
		case Downloader.STATUS_CANCELLED:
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
