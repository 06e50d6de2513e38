/*
 * A Runnable that closes dialog 3 on the given activity and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.gartatix.blackpink;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	final Audioplayer_1588169276_18c1d4f4d4 activity;

	UnableToGetTrackInfoRunnable(Audioplayer_1588169276_18c1d4f4d4 activity) {
		this.activity = activity;
	}
	
	@Override 
	public final void run() {
		activity.removeDialog(3);

		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
