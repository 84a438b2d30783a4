package renlevo.dutacristian;

/**
 * The audio cache's switches. Both are on, so that tracks can be cached and the tracks the screens'
 * sync tasks find QUEUED are downloaded.
 */
public final class CachePrefs {

    static boolean cacheEnabled = true;
    static boolean autoDownloadEnabled = true;

    private CachePrefs()
    {
    }

    /** Whether tracks may be downloaded into the cache and cached files used and deleted. */
    public static boolean isCacheEnabled()
    {
        return cacheEnabled;
    }

    /** Whether entries left QUEUED are downloaded without the user asking again. */
    public static boolean isAutoDownloadEnabled()
    {
        return autoDownloadEnabled;
    }
}
