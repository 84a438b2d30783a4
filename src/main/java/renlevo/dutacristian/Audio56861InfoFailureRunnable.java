package renlevo.dutacristian;

import android.widget.Toast;

final class Audio56861InfoFailureRunnable implements Runnable {
	final Audio56861 audio;

	Audio56861InfoFailureRunnable(Audio56861 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Failure path: closes dialog 3, then shows a long toast.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
