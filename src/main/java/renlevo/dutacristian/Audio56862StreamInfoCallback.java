/*
 * Passes a successful stream-info download for one item to showTrackInfo. On failure it changes no
 * dialog and only records the failing URL, for statuses -3 and -1 alone.
 */
package renlevo.dutacristian;

final class Audio56862StreamInfoCallback implements StreamInfoLoader.DownloadListener
{
	final Audio56862 audio;
	
	final AudioItem item;
	
	Audio56862StreamInfoCallback(final Audio56862 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final DownloadResult result)
	{
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onFailure(final String urlWithBadFormat,
		final int status)
	{
		// Keep the URL reported with status -3 or -1
		if (status == -3 ||
			status == -1)
		{
			audio.lastBadUrl = urlWithBadFormat;
		}
	}
}
