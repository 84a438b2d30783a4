package renlevo.dutacristian;

final class Audio56863$16
  implements Downloader.Listener
{
  final Audio56863 audio;
  final AudioItem item;

  Audio56863$16(Audio56863 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onDownloaded(DownloadResult result)
  {
    Audio56863.showTrackInfo(this.audio, this.item, result);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 keep the returned html. Other errors are ignored.
    if ((code == -3) || (code == -1)) {
      this.audio.lastBadHtml = html;
    }
  }
}
