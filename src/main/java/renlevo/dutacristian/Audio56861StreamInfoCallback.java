package renlevo.dutacristian;

final class Audio56861StreamInfoCallback implements StreamInfoLoader.DownloadListener {
	final Audio56861 audio;
	final AudioItem item;

	Audio56861StreamInfoCallback(Audio56861 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		audio.showTrackInfoDialog(item, result);
	}

	@Override
	public final void onFailure(String html, int code) {
		// Only codes -3 and -1 keep the returned HTML in lastBadHtml; other failures are ignored.
		if (code == -3 || code == -1)
			audio.lastBadHtml = html;
	}
}
