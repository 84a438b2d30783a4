package renlevo.dutacristian;

import android.widget.Toast;

final class Audio56862InfoFailureRunnable implements Runnable
{
	final Audio56862 audio;
	
	Audio56862InfoFailureRunnable(final Audio56862 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 before reporting the failure with a long toast.
		audio.removeDialog(3);

		Toast.makeText(audio,
			R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
