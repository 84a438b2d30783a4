package renlevo.dutacristian;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a screen's playlist.
 */
public class AudioService extends Service {

    /** The player's state; the names travel in broadcasts and are read back with valueOf. */
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    /** Called by the playlist managers when a saved playlist was loaded: filled by the AudioService issue. */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /** Called by the playlist managers when a playlist was expanded: filled by the AudioService issue. */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }
}
