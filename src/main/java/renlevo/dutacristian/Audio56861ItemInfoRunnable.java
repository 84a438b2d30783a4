/*
 * Closes dialog 3 and clears the activity's running task and pending item, then opens dialog 2
 * from the item's own title and description, with artist, album, year and shoutcast blank.
 */
package renlevo.dutacristian;

final class Audio56861ItemInfoRunnable implements Runnable {
	final Audio56861 audio;
	final AudioItem item;

	Audio56861ItemInfoRunnable(Audio56861 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingTrackInfoItem = null;

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
