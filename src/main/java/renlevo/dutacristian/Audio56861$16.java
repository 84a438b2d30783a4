package renlevo.dutacristian;

final class Audio56861$16 implements StreamInfoLoader.DownloadListener {
	final Audio56861 this$0;
	final AudioItem val$item;

	Audio56861$16(Audio56861 audio56861, AudioItem audioitem) {
		this$0 = audio56861;
		val$item = audioitem;
	}

	@Override
	public final void onResult(DownloadResult result) {
		this$0.showTrackInfoDialog(val$item, result);
	}

	@Override
	public final void onFailure(String html, int code) {
		// Only codes -3 and -1 keep the returned HTML in lastBadHtml; other failures are ignored.
		if (code == -3 || code == -1)
			this$0.lastBadHtml = html;
	}
}
