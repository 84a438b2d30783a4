package renlevo.dutacristian;

/** Receives the tags that an AssetInfoTask or a RemoteInfoTask read, on the UI thread. */
interface TrackInfoListener {

    /**
     * trackInfo is null when the file could not be read. A file without tags gives a TrackInfo
     * whose fields are all "".
     */
    void onTrackInfo(TrackInfo trackInfo);
}
