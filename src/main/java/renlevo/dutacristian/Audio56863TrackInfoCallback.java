/*
 * Receives a track-info lookup result for one AudioItem and copies it, with the item's own title
 * and description, into fields of the Audio56863 instance. It then clears that instance's info
 * task and pending item and swaps dialog 3 for dialog 2.
 */
package renlevo.dutacristian;

final class Audio56863TrackInfoCallback
  implements TrackInfoListener
{
  final Audio56863 audio;
  final AudioItem item;

  Audio56863TrackInfoCallback(Audio56863 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown. All fields are set before
    // showDialog(2) runs.
    this.audio.removeDialog(3);
    this.audio.infoTask = null;
    this.audio.trackInfoTitle = this.item.title;
    // A null result leaves artist, album and year as empty strings rather than null.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.pendingItem = null;
    this.audio.showDialog(2);
  }
}
