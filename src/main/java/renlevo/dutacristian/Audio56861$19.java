package renlevo.dutacristian;

import android.widget.Toast;

final class Audio56861$19 implements Runnable {
	final Audio56861 this$0;

	Audio56861$19(Audio56861 audio56861) {
		this$0 = audio56861;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Failure path: closes dialog 3, then shows a long toast; 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
