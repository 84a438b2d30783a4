/*
 * Opens the track-info dialog for one item using only that item's own title and description. It
 * first closes the progress dialog and clears infoTask and pendingItem, then blanks the artist,
 * album, year and stream fields and resets scrolling to the top.
 */
package renlevo.dutacristian;

final class Audio56862ItemInfoRunnable implements Runnable
{
	final Audio56862 audio;
	
	final AudioItem item;
	
	Audio56862ItemInfoRunnable(final Audio56862 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(Audio56862.GET_TRACK_INFO_DIALOG);

		audio.infoTask = null;

		audio.pendingItem = null;

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";

		audio.trackInfoShoutcast = "";

		audio.trackInfoDescription = item.description;

		audio.trackInfoScrollY = 0;

		audio.showingTrackInfo = true;

		audio.showDialog(Audio56862.TRACK_INFO_DIALOG);
	}
}
