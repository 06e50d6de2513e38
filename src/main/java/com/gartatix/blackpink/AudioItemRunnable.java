/*
 * Shows info for one audio item without any tags. It closes dialog 3, ends the info read and
 * removes the info dialog, then sets the title and path from the item with every other info field
 * empty. Finally it builds the info text and opens dialog 2.
 */
package com.gartatix.blackpink;

final class AudioItemRunnable implements Runnable {
	final Audioplayer_1588169276_18c1d4f4d4 activity;
	final AudioItem item;

	AudioItemRunnable(Audioplayer_1588169276_18c1d4f4d4 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override 
	public final void run() {
		activity.removeDialog(3);

		Audioplayer_1588169276_18c1d4f4d4.endInfoRead(activity);
		Audioplayer_1588169276_18c1d4f4d4.removeInfoDialog(activity);

		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoComment = "";
		activity.infoPath = item.path;
		Audioplayer_1588169276_18c1d4f4d4.buildInfoText(activity);
		activity.showingInfo = true;

		activity.showDialog(2);
	}
}
