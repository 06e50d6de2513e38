/*
 * Relays the outcome of one audio item's download to the player activity. Completion is passed
 * with the item to the activity's static onDownloadComplete, while an error only records the
 * failed file name.
 */
package com.gartatix.blackpink;

final class AudioItemDownloadListener implements Downloader.DownloadListener {
	final Audioplayer_1588169276_18c1d4f4d4 activity;
	final AudioItem item;

	AudioItemDownloadListener(Audioplayer_1588169276_18c1d4f4d4 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override 
	public final void onComplete(LoadResult loadResult) {
		Audioplayer_1588169276_18c1d4f4d4.onDownloadComplete(activity, item, loadResult);
	}
	
	@Override 
	public final void onError(String fileName, int errorCode) {
		// Only error codes -3 and -1 set failedFileName; any other code leaves the activity
		// unchanged.
		if (errorCode == -3 || errorCode == -1) {
			activity.failedFileName = fileName;
		}
	}
}
