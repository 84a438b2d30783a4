/*
 * Fills the track-info fields for one item from a lookup result and shows the dialog. The title
 * and description always come from the item, and artist, album and year come from trackInfo.
 */
package renlevo.dutacristian;

final class Audio56862TrackInfoCallback implements TrackInfoListener
{
	final Audio56862 audio;
	
	final AudioItem item;
	
	Audio56862TrackInfoCallback(final Audio56862 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		audio.removeDialog(Audio56862.GET_TRACK_INFO_DIALOG);

		audio.infoTask = null;

		audio.trackInfoTitle = item.title;

		// A null trackInfo means the lookup found nothing, so those three fields are blanked
		// rather than left with the previous item's values.
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";

		audio.trackInfoDescription = item.description;

		audio.trackInfoScrollY = 0;

		audio.showingTrackInfo = true;

		// Cleared before showDialog, so the pending request is gone once the dialog opens.
		audio.pendingItem = null;

		audio.showDialog(Audio56862.TRACK_INFO_DIALOG);
	}
}
