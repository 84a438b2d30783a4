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
    // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
