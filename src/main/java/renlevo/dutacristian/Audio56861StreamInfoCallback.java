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
	public final void onFailure(String url, int code) {
		// Only codes -3 and -1 keep the stream's URL in lastBadUrl; other failures are ignored.
		if (code == -3 || code == -1)
			audio.lastBadUrl = url;
	}
}
