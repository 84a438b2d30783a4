package renlevo.dutacristian;

/**
 * One entry of the audio cache index: what is known about one track, keyed by its URI in an
 * AudioCacheMap.
 */
public class CacheItem {

    /**
     * The status of an entry. READY to CANCELLED and ERROR follow a download; PLAYING to STOPPED
     * mirror the player, as the screens' sync tasks record it.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** True when the track's file has been downloaded into the cache directory. */
    public boolean cached;
    /** The cached file's name, relative to the cache directory (AudioCacheMap.getDirectory). */
    public String filePath = "";
    public CacheState state = CacheState.NONE;
    /** The stored playback position in milliseconds; 0 starts the track from its beginning. */
    public int value;
    /** Where a running download writes before the file is complete; not saved in the index. */
    String tempPath;

    /** A new entry: not cached, no file, status NONE. */
    public static CacheItem empty()
    {
        return new CacheItem();
    }

    /** An independent copy, so that a reader holds no entry that the map goes on changing. */
    CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.filePath = filePath;
        item.state = state;
        item.value = value;
        item.tempPath = tempPath;
        return item;
    }
}
