/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained; the
 * track-info fields are left unchanged.
 */
package net.calsazo.quranSaudAlShuraim;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable
{
	final Audioplayer_1586622275_ea2ecb4a3c outer;

	UnableToGetTrackInfoRunnable(Audioplayer_1586622275_ea2ecb4a3c activity)
	{
		outer = activity;
	}

	@Override
	public void run()
	{
		outer.removeDialog(3);
		
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
