/*
 * Takes the result of a track-info lookup for one item: it closes dialog 3, clears the running
 * task, fills the activity's track-info fields from the tags (or empty strings when there are
 * none), then shows dialog 2.
 */
package renlevo.dutacristian;

final class Audio56861TrackInfoCallback implements TrackInfoListener {
	final Audio56861 audio;
	final AudioItem item;

	Audio56861TrackInfoCallback(Audio56861 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		// A null result means the tags could not be read (AssetInfoTask gives null on an
		// IOException), so the fields are blanked rather than left from an earlier track.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingTrackInfoItem = null;
		audio.showDialog(2);
	}
}
