/*
 * Clears the running task and pending item, blanks the tag fields, and opens dialog 2 at scroll
 * position 0 with the item's title and description.
 */
package renlevo.dutacristian;

final class Audio56863ItemInfoRunnable
  implements Runnable
{
  final Audio56863 audio;
  final AudioItem item;

  Audio56863ItemInfoRunnable(Audio56863 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Same result as the listener with no track info.
    this.audio.removeDialog(3);
    this.audio.infoTask = null;
    this.audio.pendingItem = null;
    this.audio.trackInfoTitle = this.item.title;
    // Blanking these keeps a previous track's tags out of the dialog.
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
