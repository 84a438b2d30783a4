package renlevo.dutacristian;

final class Audio56863$18
  implements Runnable
{
  final Audio56863 audio;
  final AudioItem item;

  Audio56863$18(Audio56863 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Same result as the listener with no track info. Here the dialog is prepared before the
    // fields are set, and updateTrackInfoViews then pushes the values to the views.
    this.audio.removeDialog(3);
    Audio56863.clearTrackInfoFields(this.audio);
    Audio56863.prepareTrackInfoDialog(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio56863.updateTrackInfoViews(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
