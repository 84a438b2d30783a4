/*
 * Closes dialog 3, then tells the user in a long toast that the track info could not be got.
 */
package renlevo.dutacristian;

import android.widget.Toast;

final class Audio56863InfoFailureRunnable
  implements Runnable
{
  final Audio56863 audio;

  Audio56863InfoFailureRunnable(Audio56863 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
