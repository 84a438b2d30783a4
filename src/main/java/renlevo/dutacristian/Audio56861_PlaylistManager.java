/*
 * Runs playlist LOAD, EXPAND and SAVE requests on the IntentService worker thread. It keeps the
 * result in the static currentPlaylist, which callers share, and reports each outcome through
 * local broadcasts. Every step records a PlaylistStatus through setStatus, which also writes it to
 * shared preferences so that readStatus and the isExpanding/isBusy helpers can read it from any
 * context. LOAD goes through loadPlaylist, which checks the file's age. EXPAND rebuilds
 * currentPlaylist from string-array resources and can then hand off to savePlaylist. CANCEL is
 * caught on the main thread in onStartCommand, which sets flags on the volatile fileLoader and
 * expander that the worker checks after loading or expanding.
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

public class Audio56861_PlaylistManager extends IntentService
{
    /**
     * Static, so it is shared by every instance and caller. A successful LOAD or EXPAND sets it,
     * EXPAND and SAVE read it, and it stays null until something sets it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Replaced by each load and each save. onStartCommand and onDestroy run on the main thread and
     * mark it cancelled, so it is volatile.
     */
    private volatile Playlist.PlaylistFile fileLoader;

    /**
     * Builder for the expansion that is running now. The main thread can call cancel() on it.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set only by a CANCEL intent and never cleared here, so once set it stays true for the rest
     * of this instance's life.
     */
    private volatile boolean cancelled;

    // Local broadcast manager
    private LocalBroadcastManager localBroadcaster;

    // Status of the playlist operation in progress
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio56861_PlaylistManager()
    {
        // The name passed to super labels the worker thread.
        super("Audio56861_PlaylistManager");
    }

    /**
     * Creates an intent to load the named playlist file, whatever its age
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        // Explicit intent aimed at this service with the LOAD action.
        final Intent intent = new Intent(
            "renlevo.exampleuser.Audio56861.PlaylistManager.action.LOAD", null, context,
            Audio56861_PlaylistManager.class);
        intent.putExtra("renlevo.exampleuser.PlaylistManager.extra.FILENAME", filename);
        // Must be a long: onHandleIntent reads it with getLongExtra, which ignores an int extra
        // and falls back to one day. Zero makes loadPlaylist skip the age check.
        intent.putExtra("renlevo.exampleuser.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

/**
 * Getter for saved playlist
 * @return The saved playlist (or null if one was not saved)
 */
static Playlist getCurrentPlaylist()
{
    return currentPlaylist;
}

    /**
     * Setter for playlist variable
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist)
    {
        Audio56861_PlaylistManager.currentPlaylist = currentPlaylist;
    }

	/**
	 * @return prefix of the actions and broadcasts of this service
	 */
    public static String getPrefix()
    {
        // Matches the start of every action and broadcast name used below, for example the ERROR
        // broadcast. The extra keys use a different prefix.
        return "renlevo.exampleuser.Audio56861.PlaylistManager.";
    }

    /**
     * Gets status of playlist as saved in shared preferences
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
	    // Returned when the preferences hold no status yet, for example before this service has
	    // ever run.
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;

	    final SharedPreferences prefs =
            context.getSharedPreferences("renlevo.exampleuser.Audio56861.PlaylistManager",
                Context.MODE_PRIVATE);
	    // Reads the same preferences file and "STATUS" key that saveStatus writes, so the last
	    // status is still readable after the service stops. A stored string that is not a constant
	    // name makes valueOf throw IllegalArgumentException.
	    if (prefs != null && prefs.contains("STATUS"))
	    {
		    final String statusAsString = prefs.getString("STATUS",
			    PlaylistStatus.UNKNOWN.name());
		    status = PlaylistStatus.valueOf(statusAsString);
	    }

	    return status;
    }

	/**
	 * True only when the stored status is EXPANDING.
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as busy both here and in isBusySaving.
	 */
	static boolean isBusyLoading(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isBusySaving(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	@Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast below is sent through this field, so it must be set before any intent is
        // handled.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Ensure work of service stopped
     */
	@Override
    public void onDestroy()
    {
        // A file operation is marked cancelled only when the status is not SAVING. A save in
        // progress, including one that follows an expansion, is left alone.
        if (status != PlaylistStatus.SAVING)
        {
            if (fileLoader != null && (fileLoader.isLoading() || fileLoader.isSaving()))
            {
	            fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }

        // Unlike the file loader, the expander is cancelled whatever the status is.
        if (expander != null && (expander.isAddingTracks() || expander.isBuilding()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // A null intent does nothing.
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("renlevo.exampleuser.Audio56861.PlaylistManager.action.LOAD".equals(action))
            {
                // The status is set before the extras are read, so isBusyLoading reports true for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(
                    "renlevo.exampleuser.PlaylistManager.extra.FILENAME");
                // One day unless given; zero means any age is accepted
				final long maxAgeMillisecs = intent.getLongExtra(
					"renlevo.exampleuser.PlaylistManager.extra.MAX_AGE_MILLISECS",
					DateUtils.DAY_IN_MILLIS);

                // A missing or empty name leads to ERROR_LOADING, and the error broadcast carries
                // the filename extra only when the name is not null.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    // loadPlaylist sets the status itself and returns null on any failure, stale
                    // file or cancellation.
                    Playlist playlist = loadPlaylist(filename,
						maxAgeMillisecs);

                    // Check if any file loading/saving or expansions
                    // have not been cancelled in the meantime

                    if (cancelled ||
                        (fileLoader != null && fileLoader.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                    {
                        // A cancellation wins even over a playlist that loaded: the result is
                        // dropped and currentPlaylist is left unchanged, even though loadPlaylist
                        // may already have set FRESH.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            final Intent broadcast = new Intent();

                            broadcast.setAction(
                                "renlevo.exampleuser.Audio56861.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;

                            broadcast.putExtra(
                                "renlevo.exampleuser.PlaylistManager.extra.FILENAME", filename);

                            broadcast.putExtra(
                                "renlevo.exampleuser.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							
                            // The status stays FRESH, as set inside loadPlaylist.
                            localBroadcaster.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        // The status reported here is whatever loadPlaylist left: STALE, NOT_FOUND
                        // or ERROR_LOADING, which a store that failed without an exception also
                        // gets.
                        final Intent broadcast = new Intent();

                        broadcast.setAction(
                            "renlevo.exampleuser.Audio56861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        broadcast.putExtra(
                            "renlevo.exampleuser.PlaylistManager.extra.STATUS", status.name());

                        // We want to be able to report file name
                        // in error message
                        broadcast.putExtra(
                            "renlevo.exampleuser.PlaylistManager.extra.FILENAME", filename);

                        localBroadcaster.sendBroadcast(broadcast);
                    }
                }
	        }
	        else if ("renlevo.exampleuser.Audio56861.PlaylistManager.action.EXPAND".equals(action))
	        {
		        // Expansion always works from currentPlaylist, so a LOAD must succeed first, or
		        // ERROR_EXPANDING follows.
		        setStatus(PlaylistStatus.EXPANDING);

		        final Playlist playlist = currentPlaylist;

		        if (playlist == null)
                {
			        setStatus(PlaylistStatus.ERROR_EXPANDING);
			        broadcastError(null, null);
		        }
		        else
                {
                    final String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;

                    // Each resource id defaults to 0 when absent. getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so the caller
                    // must supply all four.
                    final int filesResId = intent.getIntExtra(
                        "renlevo.exampleuser.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                        "renlevo.exampleuser.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descsResId = intent.getIntExtra(
                        "renlevo.exampleuser.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                        "renlevo.exampleuser.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(
                        "renlevo.exampleuser.PlaylistManager.extra.FILENAME");

                    final boolean shouldSaveAfterExpanding;
                    // Only an empty filename turns saving off. A null filename still honours the
                    // extra, and savePlaylist then reports ERROR_SAVING.
                    if ("".equals(filename))
                    {
                        shouldSaveAfterExpanding = false;
                    }
                    else
                    {
                        shouldSaveAfterExpanding = intent.getBooleanExtra(
                            "renlevo.exampleuser.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // A cancellation that arrived before any work reports CANCELLED_EXPANDING with
                    // the playlist id, and the method stops.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        final Resources resources = getResources();
                        if (resources != null)
                        {
                            // A new builder replaces any earlier one, so a CANCEL now reaches this
                            // expansion. Its metadata is copied from the current playlist and its
                            // tracks come from the four arrays.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

                            if (expander != null)
                            {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descs = resources.getStringArray(descsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.description = playlist.description;

                                expander.defaultTrackType = playlist.defaultTrackType;

                                expander.baseLocation = playlist.baseLocation;

                                expander.extras = playlist.extras;

                                // And its owner screen, which the playback notification opens.
                                expander.ownerClassName = playlist.ownerClassName;

                                // A null result from build leads to ERROR_EXPANDING below.
                                expandedPlaylist = expander.
                                    addTracks(files, titles, descs, trackTypes).build();
                            }
                        }
                    }

                    // A cancellation during building is reported even if build returned a
                    // playlist, and that playlist is then thrown away.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Broadcast the expanded playlist
                        final Intent broadcast = new Intent();

                        broadcast.setAction(
                            "renlevo.exampleuser.Audio56861.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaces the loaded playlist, so a later SAVE writes the expanded one.
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(
                            "renlevo.exampleuser.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        localBroadcaster.sendBroadcast(broadcast);

                        // Save this expanded file
                        if (shouldSaveAfterExpanding)
                        {
                            // savePlaylist moves the status from EXPANDED to SAVING, then to SAVED
                            // or ERROR_SAVING, and sends its own broadcast after
                            // PLAYLIST_EXPANDED.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
	        else if ("renlevo.exampleuser.Audio56861.PlaylistManager.action.SAVE".equals(action))
	        {
		        // savePlaylist sets SAVING again. A null currentPlaylist or a missing filename
		        // ends in ERROR_SAVING.
		        setStatus(PlaylistStatus.SAVING);
		        savePlaylist(
			        currentPlaylist, intent.getStringExtra(
			            "renlevo.exampleuser.PlaylistManager.extra.FILENAME"));
	        }
	        else if ("renlevo.exampleuser.Audio56861.PlaylistManager.action.CANCEL".equals(action))
	        {
	            // Cancellation is handled in onStartCommand
	        }
        }
    }

    /**
     * Loads the named file and returns the playlist
     * @param filename The name of the file to load
     * @param max_age The maximum age in milliseconds the saved file can be
     * before it is considered outdated - 0 means do not worry about how old
     * it is
     * @return the loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(final String filename, final long max_age)
    {
        Playlist playlist = null;

        // Stored in the field before loading, so a CANCEL on the main thread can mark this loader.
        fileLoader = new Playlist.PlaylistFile();
        if (fileLoader == null)
        {
            playlist = null;
        }
        else
        {
            // Failure statuses are collected here and set once after the try; the success and
            // stale paths call setStatus directly.
            PlaylistStatus newStatus = null;

            try
            {
                // The time is taken before loading, so the age is measured from the start of the
                // request.
                final long time = System.currentTimeMillis();
		        fileLoader.load(this, filename);
                // A cancelled load that has not failed leaves newStatus null, so the status stays
                // LOADING until onHandleIntent reports CANCELLED_LOADING.
                if (fileLoader.isCancelled() || fileLoader.hasFailed())
                {
                    playlist = null;
                    if (fileLoader.hasFailed())
                    {
                        newStatus = PlaylistStatus.ERROR_LOADING;
                    }
                }
                else
                {
                    // Example: max_age is one day (86,400,000 ms) and the file was saved 25 hours
                    // ago, so age is 90,000,000 and more than max_age, which gives STALE and null.
                    // A timestamp in the future gives a negative age and is stale as well.
                    final long age = time - fileLoader.timestamp;

                    // Maximum age of zero means verification of age not required
                    if (max_age > 0 && (age < 0 || age > max_age))
                    {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = fileLoader.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        
	                    // AudioService is told about the playlist before onHandleIntent stores it
	                    // or broadcasts it.
	                    AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (final FileNotFoundException f)
            {
                // Caught before IOException because FileNotFoundException is a subclass of it. The
                // order gives NOT_FOUND rather than ERROR_LOADING.
                newStatus = PlaylistStatus.NOT_FOUND;
                playlist = null;
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
                playlist = null;
            }

            if (newStatus != null)
            {
                setStatus(newStatus);
            }
        }
    
        return playlist;
    }

    /**
     * Saves the supplied playlist to the named file
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (
        (playlist == null) || 
        (filename == null ||
        "".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so a CANCEL during the save marks this instance.
            fileLoader = new Playlist.PlaylistFile(playlist);

            if (fileLoader != null)
            {
                try
                {
		            fileLoader.save(this, filename);

                    // SAVED is set only when save returns without an exception.
                    setStatus(PlaylistStatus.SAVED);

		            broadcastPlaylistSaved(filename);
                }
                catch (final IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Aktualisiert Status von Playlistanzeige Verarbeitung
     */
    private void setStatus(final PlaylistStatus status)
    {
        // The field feeds the STATUS extra of the broadcasts, and the stored copy feeds
        // readStatus.
        this.status = status;

        // Keep the last status in shared preferences
        saveStatus("STATUS", status);
    }

    private void saveStatus(final String key, final PlaylistStatus status)
    {
        // Make shared preferences available, or create them
        final SharedPreferences prefs = getSharedPreferences(
            "renlevo.exampleuser.Audio56861.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // setStatus always passes the key "STATUS", which readStatus reads.
                editor.putString(key, status.name());
                // commit synchronously
                editor.commit();
            }
        }
    }

    /**
     * Broadcast error message
     */
    private void broadcastError(final String fileName, final String id)
    {
        final Intent broadcast = new Intent();

        broadcast.setAction("renlevo.exampleuser.Audio56861.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // The status is read from the field, so callers set the status before broadcasting, as
        // every call here does.
        broadcast.putExtra("renlevo.exampleuser.PlaylistManager.extra.STATUS", status.name());

        // Both values are optional. Load and save errors pass the filename, and expand errors pass
        // the playlist id.
        if (fileName != null)
        {
            broadcast.putExtra("renlevo.exampleuser.PlaylistManager.extra.FILENAME", fileName);
        }

        if (id != null)
        {
            broadcast.putExtra("renlevo.exampleuser.PlaylistManager.extra.PLAYLIST_ID", id);
        }

        localBroadcaster.sendBroadcast(broadcast);
    }

    /**
     * Broadcast playlist file is saved
     */
    private void broadcastPlaylistSaved(final String filename)
    {
        final Intent broadcast = new Intent();

        broadcast.setAction("renlevo.exampleuser.Audio56861.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("renlevo.exampleuser.PlaylistManager.extra.FILENAME", filename);

        localBroadcaster.sendBroadcast(broadcast);
    }

	@Override
    public int onStartCommand(final Intent intent, final int flags,
			 final int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
            // effect while onHandleIntent is still busy with an earlier request.
            if ("renlevo.exampleuser.Audio56861.PlaylistManager.action.CANCEL".equals(action))
            {
                this.cancelled = true;

                // Stop a file operation that may be under way
                if (fileLoader != null)
                {
                    fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // Leads to onDestroy, which cancels again depending on the status.
                stopSelf();
            }
        }
        // CANCEL is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
