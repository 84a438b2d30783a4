package renlevo.dutacristian;

/**
 * A session with the audio cache, as AudioCacheService offers it to the screens. The screens call
 * the service's own methods; this type names the session and carries the status callback.
 */
public interface CacheSession {

    /**
     * Told of every change to an entry of a cache map: its status, and also its stored value or
     * its cached flag, so that the owner of the map knows the index has changed and must be saved.
     * The state passed is the entry's status after the change.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
