package renlevo.dutacristian;

/**
 * A live stream's status as its server's status page reports it (see StreamInfoLoader). The info
 * dialog shows the counts as format arguments. empty() stands for "no status": the screens compare
 * a result with it by reference and then show only the track's title and description.
 */
final class DownloadResult {

    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 1 when the stream is on the air, 0 when it is off. */
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String streamTitle;

    DownloadResult(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    /** The one shared "no status" result. */
    static DownloadResult empty() {
        return EMPTY;
    }

    /** The song now playing; "" when the server names none. Never null. */
    String getStreamTitle() {
        return streamTitle;
    }
}
