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
		// Closes the progress dialog before reporting the failure with a long toast.
		audio.removeDialog(Audio56862.GET_TRACK_INFO_DIALOG);

		Toast.makeText(audio,
			R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
