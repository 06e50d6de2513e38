/*
 * Shows the tags of one audio item once they arrive. It closes dialog 3, ends the activity's info
 * read, fills the activity's info fields from the item and the TrackInfo, and builds the info
 * text. It then removes the info dialog and opens dialog 2.
 */
package com.gartatix.blackpink;

final class AudioItemInfoCallback implements InfoCallback {
	final Audioplayer_1588169276_18c1d4f4d4 activity;
	final AudioItem item;

	AudioItemInfoCallback(Audioplayer_1588169276_18c1d4f4d4 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override 
	public final void onInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);

		Audioplayer_1588169276_18c1d4f4d4.endInfoRead(activity);

		activity.infoTitle = item.title;
		// A null TrackInfo gives an empty artist, album and year; the comment is cleared in either
		// case.
		if (trackInfo != null) {
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoYear = trackInfo.year;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";

		}
		activity.infoComment = "";
		activity.infoPath = item.path;
		Audioplayer_1588169276_18c1d4f4d4.buildInfoText(activity);
		activity.showingInfo = true;

		Audioplayer_1588169276_18c1d4f4d4.removeInfoDialog(activity);

		activity.showDialog(2);
	}
}
