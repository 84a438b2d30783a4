package renlevo.dutacristian;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays a screen's playlist. A screen binds to the service, hands its playlist over with
 * setPlaylist and then drives playback with the intents of getPlayAction() and its siblings; the
 * service answers with local broadcasts of its state, position, now-playing text, track changes
 * and errors. Bundled tracks are opened from the app's assets under the playlist's audio folder,
 * remote files and live streams by their address, a track cached in the screens' cache index
 * from its file. A track with a record in that index keeps its position there. While a track plays
 * the service runs in the foreground with a notification that opens the playlist's screen.
 */
public class AudioService extends Service {

    /** The player's state; the names travel in broadcasts and are read back with valueOf. */
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String PREFIX = "renlevo.dutacristian.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String NOTIFICATION_CHANNEL = "audio_playback";
    /** The cache index the screens select; its map stays in AudioCacheService's static registry. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /**
     * The playlists the playlist managers reported, by id. The managers report from their worker
     * threads, so every use locks the map.
     */
    private static final Map<String, Playlist> reportedPlaylists = new HashMap<>();

    /** Where the next track that gets prepared starts, in ms; used once, then back to 0. */
    public int startPosition;

    private boolean autoResume;
    private Playlist playlist;
    private AudioItem currentItem;
    /** The cached file the current track plays from; null when it is bundled or comes over the network. */
    private String playingFile;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /** The player type of the last play request, sent back with every state change. */
    private int playerType;
    private BroadcastReceiver playlistLoadReceiver;

    /**
     * A transient loss of audio focus (a call, a navigation prompt) pauses the track and sets the
     * auto-resume flag; regaining focus resumes it unless the flag was cleared in between. A
     * lasting loss pauses for good.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = change -> {
        if (change == AudioManager.AUDIOFOCUS_GAIN) {
            if (autoResume) {
                resume();
            }
        } else if (state == PlaybackState.Playing) {
            pause();
            autoResume = change != AudioManager.AUDIOFOCUS_LOSS;
        }
    };

    /**
     * A playlist manager read the playlist from its file. A later play request for its id (the
     * download-then-play intent) plays from it.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        report(playlist);
    }

    /** A playlist manager expanded the playlist; it is kept like a loaded one. */
    public static void onPlaylistExpanded(Playlist playlist) {
        report(playlist);
    }

    private static void report(Playlist playlist) {
        if (playlist != null && playlist.id != null) {
            synchronized (reportedPlaylists) {
                reportedPlaylists.put(playlist.id, playlist);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    /**
     * Handles the actions of the getters below. PLAY plays TRACK_INDEX of the handed-over
     * playlist; with PLAYLIST_ID it first finds that playlist (see playFromPlaylist).
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            if (playlistId != null) {
                playFromPlaylist(playlistId, index, intent);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startTrack();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                startTrack();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterPlaylistLoadReceiver();
        releasePlayer();
        if (playlist != null) {
            playlist.playbackState = PlaybackState.Stopped;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Keeps the very object, so the screen and the service share its current index and state. The
     * track that plays goes on playing; the list takes over the service's state, and a list it
     * replaces is marked stopped.
     */
    public void setPlaylist(Playlist playlist) {
        if (this.playlist != null && this.playlist != playlist) {
            this.playlist.playbackState = PlaybackState.Stopped;
        }
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = state;
        }
    }

    /** Whether a transient loss of audio focus still resumes playback when focus comes back. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True once the track is prepared: playing or paused, with a known duration. */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** True when the current track comes over the network (a remote file or live stream). */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset() && playingFile == null;
    }

    /** The track being prepared, played or paused; null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title; "" when there is none. */
    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    /** In ms; -1 until the track is prepared. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 until the track is prepared. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * Moves a prepared track to ms; POSITION_CHANGED follows when the player got there. Before the
     * track is prepared, ms becomes the start position.
     */
    public void seekTo(int ms) {
        if (isPrepared()) {
            player.seekTo(ms);
        } else {
            startPosition = ms;
        }
    }

    /** The handed-over playlist's repeat mode; OFF without a playlist. */
    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /** Sets the handed-over playlist's repeat mode, which next and track completion follow. */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /** The handed-over playlist's shuffle mode; SEQUENTIAL without a playlist. */
    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the track at index, or for an index out of range the playlist's current track (its
     * first in play order when it has none). Asking for the paused track resumes it; asking for
     * the track that is already preparing or playing changes nothing.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (playlist.getCurrentItem() == null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        if (state != PlaybackState.Stopped && AudioItem.areSame(playlist.getCurrentItem(), currentItem)) {
            resume();
        } else {
            startTrack();
        }
    }

    /**
     * The download-then-play request: plays track index of the playlist with the given id. That is
     * the service's own playlist or one a manager reported, when it holds the track; otherwise the
     * request's PLAYLIST_LOAD_INTENT asks the manager to load the list again, and the manager's
     * next broadcast under PLAYLIST_MANAGER_PREFIX (loaded, not loaded or error) decides: the track
     * plays, or ERROR tells that it cannot.
     */
    private void playFromPlaylist(final String playlistId, final int index, Intent request) {
        Playlist found = findPlaylist(playlistId, index);
        if (found != null) {
            setPlaylist(found);
            play(index);
            return;
        }
        String title = request.getStringExtra(EXTRA_TITLE);
        final String name = title != null ? title : playlistId;
        String managerPrefix = request.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        PendingIntent loadIntent = request.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        unregisterPlaylistLoadReceiver();
        playlistLoadReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                unregisterPlaylistLoadReceiver();
                Playlist loaded = findPlaylist(playlistId, index);
                if (loaded != null) {
                    setPlaylist(loaded);
                    play(index);
                } else {
                    broadcastError(name);
                }
            }
        };
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistLoadReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            unregisterPlaylistLoadReceiver();
            broadcastError(name);
        }
    }

    /** The service's playlist or a reported one with that id, if it holds the track at index. */
    private Playlist findPlaylist(String playlistId, int index) {
        Playlist found = playlist;
        if (found == null || !playlistId.equals(found.id) || !found.isValidIndex(index)) {
            synchronized (reportedPlaylists) {
                found = reportedPlaylists.get(playlistId);
            }
        }
        return found != null && found.isValidIndex(index) ? found : null;
    }

    private void unregisterPlaylistLoadReceiver() {
        if (playlistLoadReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistLoadReceiver);
            playlistLoadReceiver = null;
        }
    }

    /**
     * Prepares the playlist's current track from its start: TRACK_CHANGED, its now-playing text
     * and Preparing go out, and it plays once prepared. A source that cannot be opened stops
     * playback with an ERROR.
     */
    private void startTrack() {
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        playingFile = cachedFile(currentItem);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(mp -> onPrepared());
        player.setOnCompletionListener(mp -> onCompletion());
        player.setOnSeekCompleteListener(mp -> broadcast(new Intent(BROADCAST_POSITION_CHANGED)
                .putExtra(PREFIX + "extra.SEEK_POSITION", mp.getCurrentPosition())));
        player.setOnErrorListener((mp, what, extra) -> {
            fail();
            return true;
        });
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.audioFolder;
                String path = folder == null || folder.isEmpty() ? currentItem.uri : folder + "/" + currentItem.uri;
                try (AssetFileDescriptor file = getAssets().openFd(path)) {
                    player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                }
            } else {
                player.setDataSource(playingFile != null ? playingFile : currentItem.uri);
            }
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    /** The track's file in the cache index when it is flagged cached and exists; else null. */
    private static String cachedFile(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        if (cache == null || !cache.isCached(item.uri)) {
            return null;
        }
        String path = cache.getFilePath(item.uri);
        return new File(path).isFile() ? path : null;
    }

    /** Stores the current track's position with the status in its record of the cache index, if it has one. */
    private void savePosition(int position, CacheItem.CacheState status) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        if (cache != null && currentItem != null && cache.isDownloaded(currentItem.uri)) {
            cache.setValueWithStatus(currentItem.uri, position, status);
        }
    }

    /** Seeks to the start position, else to the position the cache index keeps, if any, and plays. */
    private void onPrepared() {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        int position = startPosition > 0 || cache == null ? startPosition : cache.getItem(currentItem.uri).value;
        if (position > 0) {
            player.seekTo(position);
        }
        startPosition = 0;
        start();
    }

    /**
     * Moves on as the playlist's repeat and shuffle modes say: the same track again under
     * repeat-one, the first after the last under repeat-all; stops after the last track otherwise.
     */
    private void onCompletion() {
        savePosition(0, CacheItem.CacheState.STOPPED);
        currentItem = null;
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            startTrack();
        } else {
            stop();
        }
    }

    private void start() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        autoResume = false;
        player.start();
        setState(PlaybackState.Playing);
    }

    private void resume() {
        if (state == PlaybackState.Paused) {
            start();
        }
    }

    private void pause() {
        autoResume = false;
        if (state == PlaybackState.Playing) {
            player.pause();
            savePosition(player.getCurrentPosition(), CacheItem.CacheState.PAUSED);
            setState(PlaybackState.Paused);
        }
    }

    /** Ends playback, the foreground notification and the started service. */
    private void stop() {
        releasePlayer();
        currentItem = null;
        autoResume = false;
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(focusListener);
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /** Stops on a source that cannot be played and tells the screens why. */
    private void fail() {
        String name = getNowPlayingText();
        stop();
        broadcastError(name);
    }

    private void broadcastError(String name) {
        broadcast(new Intent(BROADCAST_ERROR)
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.audio_playback_error, name)));
    }

    /** Leaving a prepared track stores its position as STOPPED. */
    private void releasePlayer() {
        if (isPrepared()) {
            savePosition(player.getCurrentPosition(), CacheItem.CacheState.STOPPED);
        }
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Records the state in the service and its playlist, broadcasts it, and keeps the notification
     * in step: in the foreground while playing, left in place (but dismissable) while paused, gone
     * when stopped.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        if (newState == PlaybackState.Playing) {
            startForeground(R.id.audio_playback_notification, buildNotification());
        } else if (newState == PlaybackState.Paused) {
            stopForeground(false);
        } else if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        }
    }

    /** Shows the track and playlist titles; a tap opens the playlist's screen, "fromNotification". */
    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true);
        if (playlist != null) {
            builder.setContentText(playlist.title);
            if (playlist.ownerClassName != null) {
                Intent screen = new Intent().setClassName(this, playlist.ownerClassName)
                        .putExtra("fromNotification", true);
                builder.setContentIntent(PendingIntent.getActivity(this, 0, screen,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
        }
        return builder.build();
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
