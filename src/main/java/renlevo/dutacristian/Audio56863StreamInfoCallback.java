/*
 * Hands a stream's download result to the activity's showTrackInfo for the item it was built with;
 * on failure it may record the URL in lastBadUrl.
 */
package renlevo.dutacristian;

final class Audio56863StreamInfoCallback
  implements StreamInfoLoader.DownloadListener
{
  final Audio56863 audio;
  final AudioItem item;

  Audio56863StreamInfoCallback(Audio56863 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onResult(DownloadResult result)
  {
    this.audio.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onFailure(String url, int code)
  {
    // Only codes -3 and -1 keep the stream's url. Other errors are ignored.
    if ((code == -3) || (code == -1)) {
      this.audio.lastBadUrl = url;
    }
  }
}
