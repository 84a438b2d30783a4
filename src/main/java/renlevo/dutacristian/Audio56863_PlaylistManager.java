/*
 * Runs playlist work on a background worker as an IntentService: load intents read a playlist
 * file, expand intents add tracks from string-array resources to the current playlist, save
 * intents write it to a file, and a cancel intent stops whatever is running. onHandleIntent sends
 * each queued intent to loadPlaylist, the expansion code or savePlaylist, records every state
 * change through setStatus, and reports results as local broadcasts. The status lives both in a
 * volatile field and in private SharedPreferences, so the static helpers can read it from any
 * context. The loaded or expanded playlist is held in a static field shared with callers.
 */
package renlevo.dutacristian;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio56863_PlaylistManager extends IntentService {
    /**
     * The prefix to prepend to all local BroadcastReceiver actions
     */
    private static final String ACTION_PREFIX = "renlevo.dutacristian.Audio56863.PlaylistManager";
    /**
     * The prefix to prepend to all intent extras
     */
    private static final String EXTRA_PREFIX = "renlevo.dutacristian.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    /**
     * The manager of the current playlist file
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * The manager of the currently expanding playlist
     */
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * The current playlist
     */
    private static Playlist currentPlaylist = null;
    /**
     * The status of the current playlist (saved, loaded, etc...)
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Whether user cancelled current operation
     */
    private volatile boolean cancelled;
    /**
     * The broadcast manager to use to communicate playlist changes
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Constructor for class.
     */
    public Audio56863_PlaylistManager() {
        // The name given to IntentService names its worker thread.
        super(Audio56863_PlaylistManager.class.getSimpleName());
    }

    /**
     * Create a new intent that <i>loads</i> a playlist from a file with {@link #ACTION_LOAD} action.
     *
     * @param context  The context to use to create the new intent
     * @param filename The name of the file containing the playlist
     * @return the new intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent newIntent = new Intent(ACTION_LOAD, null, context,
                Audio56863_PlaylistManager.class);
        newIntent
                .putExtra(EXTRA_PREFIX + ".extra.FILENAME", filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a file loaded through this
        // intent is used however old it is. Without this extra the handler falls back to one day.
        newIntent.putExtra(EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS", 0L);
        return newIntent;
    }

    /**
     * Load a playlist from a file.
     *
     * @param filename        The name of the file containing the playlist
     * @param lastModAgeLimit The maximum playlist age allowed in milliseconds
     * @return the playlist
     */
    private Playlist loadPlaylist(String filename, long lastModAgeLimit) {
        Playlist pl = null;
        // The loader is stored in the field before loading so onStartCommand and onDestroy, on the
        // main thread, can mark it cancelled while the read runs.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before reading, so the age is measured from when the request
                // began, not from when the read ended.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                // On a cancelled load no status is set here, so the caller's LOADING status
                // remains and null is returned; a failed load ends in ERROR_LOADING.
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // Worked example: with a limit of one day (86,400,000 ms) and a timestamp
                    // 90,000,000 ms before currentTime, the age exceeds the limit, so the status
                    // is STALE and null is returned. A timestamp after currentTime gives a
                    // negative age, which is also STALE unless the limit is 0 or less.
                    long playlistAge = currentTime - loader.timestamp;
                    if (lastModAgeLimit <= 0
                            || (playlistAge >= 0 && playlistAge <= lastModAgeLimit)) {
                        pl = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the new playlist here, before onHandleIntent
                        // stores it in currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(pl);
                    } else {
                        // the stored playlist is too old
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, not as a loading error, and no stack
                // trace is printed.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Reads the stored status rather than the instance field, so it works from any context. With
     * no saved value it returns UNKNOWN. A stored name that matches no PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                ACTION_PREFIX, MODE_PRIVATE);
        if (prefs != null) {
            String statusName = prefs.getString("STATUS", status.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Returns ACTION_PREFIX with a trailing dot, which begins every action this service
     * broadcasts, such as the prefix followed by broadcast.PLAYLIST_LOADED.
     */
    public static String getPrefix() {
        return ACTION_PREFIX + '.';
    }

    /**
     * Replaces the shared playlist that expand and save intents work on. The handler also writes
     * this field after a successful load or expansion.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio56863_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Save playlist to a file.
     *
     * @param playlist The playlist to save
     * @param filename The name of the file to save the playlist to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename ends as ERROR_SAVING with an error
        // broadcast, and nothing is written.
        if (playlist == null) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The new PlaylistFile replaces the loader field, so a cancel intent handled in
            // onStartCommand reaches this save.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is set only when save returns without an IOException.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the stored preference stay equal.
     * broadcastError reads the field, so setStatus must run before it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent saveDone = new Intent();
        saveDone.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED");
        saveDone.addCategory(Intent.CATEGORY_DEFAULT);
        saveDone.putExtra(EXTRA_PREFIX + ".extra.FILENAME", filename);
        broadcastManager.sendBroadcast(saveDone);
    }

    /**
     * commit writes synchronously on the calling thread, so the new status is stored before any
     * broadcast that follows.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                ACTION_PREFIX, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Sends the general error broadcast, with the current status. The filename and playlistId
     * extras are added only when they are non-null, so expand errors carry only the playlist id
     * and load and save errors carry only the filename.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(ACTION_PREFIX + ".broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_PREFIX + ".extra.STATUS", status.name());
        if (filename != null) {
            error.putExtra(EXTRA_PREFIX + ".extra.FILENAME", filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PREFIX + ".extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three checks read the stored status on each call, so they show the last setStatus made
     * on the worker thread.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio56863_PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio56863_PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The manager must exist before any intent is handled, because every result is sent
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If the loader is still loading or saving, it is marked cancelled. The exception is a
        // loader whose status is SAVING, which is not marked.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        // An expansion that is still adding tracks or building is cancelled as well.
        if (builder != null && (builder.isAddingTracks() || builder.isBuilding())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs this on one worker thread, one intent at a time in arrival order, so
        // a later load, expand or save waits for the current one.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports it for the whole read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(EXTRA_PREFIX + ".extra.FILENAME");
                // max age of playlist before reloading file
                final long maxAge = intent
                        .getLongExtra(EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS",
                                DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails at once with ERROR_LOADING and the file is never
                // opened.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist pl = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loadPlaylist returns, because a cancel can set
                    // the flag or the loader state at any point during the read. It overrides any
                    // loaded result, which is then dropped.
                    if (cancelled || loader != null && loader.isCancelled()
                            || builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (pl != null) {
                        // track current loaded playlist
                        if (pl != null) {
                            Intent loadDone = new Intent();
                            loadDone
                                    .setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED");
                            loadDone.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist see the new one.
                            Audio56863_PlaylistManager.currentPlaylist = pl;
                            loadDone.putExtra(EXTRA_PREFIX + ".extra.FILENAME",
                                    filename);
                            loadDone.putExtra(
                                    EXTRA_PREFIX + ".extra.PLAYLIST_ID",
                                    pl.id);
                            broadcastManager.sendBroadcast(loadDone);
                        }
                    } else {
                        // Reached when nothing was loaded. The status extra then tells receivers
                        // why, for example STALE, NOT_FOUND or ERROR_LOADING (also when the
                        // loader failed).
                        Intent loadDone = new Intent();
                        loadDone
                                .setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED");
                        loadDone.addCategory(Intent.CATEGORY_DEFAULT);
                        loadDone.putExtra(EXTRA_PREFIX + ".extra.STATUS",
                                status.name());
                        loadDone.putExtra(EXTRA_PREFIX + ".extra.FILENAME",
                                filename);
                        broadcastManager.sendBroadcast(loadDone);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored before the extras are read, so isExpanding reports it for
                // the whole expansion.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = null;
                // Takes a snapshot of the shared playlist. If none is loaded, the expansion ends
                // as ERROR_EXPANDING with an error broadcast that carries no id.
                final Playlist oldpl = currentPlaylist;
                if (oldpl != null) {
                    // Each resource id is 0 when its extra is missing.
                    final int filesResId = intent
                            .getIntExtra(EXTRA_PREFIX + ".extra.FILES_RES_ID", 0);
                    final int titlesResId = intent
                            .getIntExtra(EXTRA_PREFIX + ".extra.TITLES_RES_ID", 0);
                    final int descsResId = intent.getIntExtra(
                            EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent
                            .getStringExtra(EXTRA_PREFIX + ".extra.FILENAME");
                    // Saving after expansion needs the flag and a filename that is not empty. A
                    // null filename still passes this test, then fails in savePlaylist as
                    // ERROR_SAVING.
                    boolean saveAfterExpand = !"".equals(filename)
                            && intent.getBooleanExtra(
                            EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING",
                            false);
                    // A cancel that arrived before building starts skips the resource work and
                    // returns early.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldpl.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder is placed in the field before building so a cancel
                            // intent or onDestroy can stop it.
                            builder = new Playlist.PlaylistBuilder(oldpl.id,
                                    oldpl.title);
                            if (builder != null) {
                                String files[] = res
                                        .getStringArray(filesResId);
                                String titles[] = res
                                        .getStringArray(titlesResId);
                                String descs[] = res
                                        .getStringArray(descsResId);
                                String trackTypes[] = res
                                        .getStringArray(trackTypesResId);
                                // The builder starts from the old playlist's tracks, title,
                                // description and extras. addTracks then receives the four arrays
                                // read by resource id.
                                builder.tracks = oldpl.tracks;
                                builder.title = oldpl.title;
                                builder.description = oldpl.description;
                                builder.extras = oldpl.extras;
                                // build the expanded playlist from the
                                // arrays given by resource ids
                                pl = builder.addTracks(files, titles, descs,
                                        trackTypes).build();
                            }
                        }
                    }
                    // A builder cancelled mid-work overrides any result. Otherwise a null result,
                    // for example when getResources returned null, becomes ERROR_EXPANDING.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldpl.id);
                    } else if (pl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Called before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(pl);
                        // track current loaded playlist
                        if (pl != null) {
                            Intent expandDone = new Intent();
                            expandDone
                                    .setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED");
                            expandDone.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio56863_PlaylistManager.currentPlaylist = pl;
                            expandDone.putExtra(
                                    EXTRA_PREFIX + ".extra.PLAYLIST_ID",
                                    pl.id);
                            broadcastManager
                                    .sendBroadcast(expandDone);
                        }
                        // The save runs on the same worker thread after the expanded playlist is
                        // broadcast. It uses pl directly rather than reading the static field
                        // again.
                        if (saveAfterExpand) {
                            savePlaylist(pl, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldpl.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and set again inside savePlaylist when the inputs are valid.
                // With no current playlist the status ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent
                        .getStringExtra(EXTRA_PREFIX + ".extra.FILENAME"));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread, unlike onHandleIntent, so a cancel takes effect while the worker is
     * still busy. The volatile fields carry the flag, the loader and the builder across the two
     * threads.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // The cancel intent is still passed to the super call below, and onHandleIntent
                // does nothing for it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
