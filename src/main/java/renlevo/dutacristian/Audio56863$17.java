package renlevo.dutacristian;

final class Audio56863$17
  implements TrackInfoListener
{
  final Audio56863 audio;
  final AudioItem item;

  Audio56863$17(Audio56863 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown. All fields are set before
    // prepareTrackInfoDialog runs.
    this.audio.removeDialog(3);
    Audio56863.clearTrackInfoFields(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    // Without track info, the artist, album and year are blanked rather than keeping earlier
    // values.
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
    Audio56863.updateTrackInfoViews(this.audio);
    this.audio.showingTrackInfo = true;
    Audio56863.prepareTrackInfoDialog(this.audio);
    this.audio.showDialog(2);
  }
}
