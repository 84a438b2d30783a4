package renlevo.dutacristian;

final class Audio56861$18 implements Runnable {
	final Audio56861 this$0;
	final AudioItem val$item;

	Audio56861$18(Audio56861 audio56861, AudioItem audioitem) {
		this$0 = audio56861;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio56861.access$5300(this$0);
		Audio56861.access$5500(this$0);

		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio56861.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
