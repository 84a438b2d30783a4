/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each result as a local broadcast and writes a status string to shared preferences, so
 * other components can poll it through readStatus. A load reads a PlaylistFile, checks its age and
 * puts the result in the static currentPlaylist. An expand rebuilds that playlist with tracks from
 * four string-array resources and may then save it, and a save writes currentPlaylist to a file.
 * Cancel requests are handled on the main thread in onStartCommand, which sets the volatile fields
 * that the worker checks after each step.
 */
package renlevo.dutacristian;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

// class extends IntentService to run code in a worker thread and stop itself when the work is done

public class Audio56862_PlaylistManager extends IntentService {
	
	/**
	 * Set by a cancel request on the main thread and read by the worker; nothing resets it, so it
	 * stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the last status; setStatus keeps it matched with the stored preference,
	 * and the error and not-loaded broadcasts report it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * The file object of the load or save in progress, kept in a field so onStartCommand and
	 * onDestroy can mark it CANCELLED from another thread.
	 */
	private volatile Playlist.PlaylistFile playlistStore;
	
	/**
	 * The builder of the expand in progress, kept in a field for the same cross-thread cancelling.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	/**
	 * Static, so it outlives one service instance and is shared with callers of
	 * getCurrentPlaylist; a finished load or expand replaces it, and expand and save read it as
	 * their input.
	 */
	private static Playlist currentPlaylist;
	
	private static final String ACTION_LOAD = "renlevo.sampleapp.Audio56862.PlaylistManager.action.LOAD";
	private static final String BROADCAST_PLAYLIST_LOADED = "renlevo.sampleapp.Audio56862.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "renlevo.sampleapp.Audio56862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_EXPAND = "renlevo.sampleapp.Audio56862.PlaylistManager.action.EXPAND";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "renlevo.sampleapp.Audio56862.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_SAVE = "renlevo.sampleapp.Audio56862.PlaylistManager.action.SAVE";
	private static final String BROADCAST_PLAYLIST_SAVED = "renlevo.sampleapp.Audio56862.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_CANCEL = "renlevo.sampleapp.Audio56862.PlaylistManager.action.CANCEL";
	
	private static final String EXTRA_FILENAME = "renlevo.sampleapp.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "renlevo.sampleapp.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "renlevo.sampleapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "renlevo.sampleapp.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "renlevo.sampleapp.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "renlevo.sampleapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "renlevo.sampleapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "renlevo.sampleapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_STATUS = "renlevo.sampleapp.PlaylistManager.extra.STATUS";
	
	private static final String BROADCAST_ERROR = "renlevo.sampleapp.Audio56862.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Name of the shared-preferences file that holds the "STATUS" key, and the base for getPrefix.
	 */
	private static final String ACTION_PREFIX = "renlevo.sampleapp.Audio56862.PlaylistManager";
	
	public Audio56862_PlaylistManager() {
		super("Audio56862_PlaylistManager");
	}
	
	/**
	 * Stores a max age of zero, which loadPlaylist reads as no age limit, so a file of any age is
	 * accepted; without this extra onHandleIntent would use one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio56862_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return loadIntent;
	}
	
	/**
	 * Returns null if the file is stale, missing, unreadable, cancelled or failed. The status is
	 * STALE, NOT_FOUND or ERROR_LOADING for the first three, ERROR_LOADING for a failed read; a
	 * cancelled read leaves it at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		playlistStore = new Playlist.PlaylistFile();
		if (playlistStore != null) {
			PlaylistStatus errorStatus = null;
			try {
				// Time is taken before the read, so the age is measured from when loading began.
				long currentTimeMillis = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// Example: maxAgeMillis 86,400,000 and a file written 90,000,000 ms ago give
					// millis 90,000,000, over the limit, so STALE. A negative age (timestamp in
					// the future) is stale too; with maxAgeMillis 0 neither test runs.
					long millis = (currentTimeMillis - playlistStore.timestamp);
					if (maxAgeMillis > 0 && (millis < 0 || millis > maxAgeMillis))
						setStatus(PlaylistStatus.STALE);
					else {
						loadedPlaylist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
				else if (playlistStore.hasFailed())
					errorStatus = PlaylistStatus.ERROR_LOADING;
			} catch (FileNotFoundException notfoundex) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioex) {
				ioex.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Each failure path only records its status, and it is applied once here, so each call
			// sets at most one error status.
			if (errorStatus != null)
				setStatus(errorStatus);
		}
		return loadedPlaylist;
	}
	
    /**
     * These helpers read the stored status, not the field, so any component with a ContextWrapper
     * can call them, whether or not the service is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {    	
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	/**
	 * Gives UNKNOWN if no status was ever written; valueOf throws IllegalArgumentException if the
	 * stored string names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus persistedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			persistedStatus = PlaylistStatus.valueOf(statusString);
		}
		return persistedStatus;
	}
	
	public static String getPrefix() {
		return ACTION_PREFIX + ".";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and goes straight to
	 * ERROR_SAVING with an error broadcast. Success returns early, so the code at the end runs
	 * only on a rejected input or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistFile(playlist);
			if (playlistStore == null)
				return;
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSavedBroadcast(filename);
				return;
			} catch (IOException ioex) {
				ioex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
    	sendErrorBroadcast(filename, null);
	}
	
	/**
	 * The status extra comes from the status field, so callers set the failing status before
	 * calling this, as every caller here does.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatusPreference("STATUS", newStatus);
	}
	
	private void sendPlaylistSavedBroadcast(String filename) {
		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(playlistSavedIntent);
	}
	
	/**
	 * commit() writes at once on the calling worker thread, so readStatus in another component
	 * sees the new value as soon as this returns.
	 */
	private void putStatusPreference(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, value.name());
				edit.commit();
			}
		}
	}
	 
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Must run before any broadcast, since every send method uses this manager.
    	broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel request acts at once here, before it reaches the worker thread
    	if (intent != null) {
    		// A cancel marks the running store and builder cancelled and stops the service. The
    		// intent still goes to super, which queues it, but onHandleIntent matches no branch
    		// for it.
    		if (ACTION_CANCEL.equals(intent.getAction())) {
    			cancelled = true;
    			if (playlistStore != null)
    				playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
    			if (playlistExpander != null)
    				playlistExpander.cancel();
    			stopSelf();
    		}
    	}
        return super.onStartCommand(intent, flags, startId);
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// The cancel can arrive at any point in the load, so all three signals are
					// checked. A cancelled load ends as CANCELLED_LOADING with an error broadcast,
					// not a not-loaded broadcast.
					if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) &&
							(playlistExpander == null || !playlistExpander.isCancelled())) {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only here, after cancelling has been
								// ruled out.
								currentPlaylist = loadedPlaylist;
								playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
								playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					        	broadcastManager.sendBroadcast(playlistLoadedIntent);
							}
						} else {
							// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
							// receivers can tell why.
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(playlistNotLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
				} else {
					// A missing or empty filename is reported as a load error without touching any
					// file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static is read once, so the rest of the expand works on one playlist even if
				// setCurrentPlaylist is called meanwhile.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// A missing resource extra gives 0, which names no resource, so getStringArray
					// throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty test, because "".equals(null) is false, and
					// is then refused by savePlaylist, which ends with ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Checked before reading resources, so a cancel sent before this request
					// started costs no work.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder expander = playlistExpander;
								// Metadata is copied from the loaded playlist, so the expanded one
								// keeps it alongside the new tracks.
								expander.header = playlist.header;
								expander.version = playlist.version;
								expander.comment = playlist.comment;
								expander.source = playlist.source;
								// And its owner screen, which the playback notification opens.
								expander.ownerClassName = playlist.ownerClassName;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The builder may have been cancelled from onStartCommand or onDestroy during
					// addTracks or build; a cancel then wins over any result it returned.
					if (playlistExpander == null || !playlistExpander.isCancelled()) {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told before currentPlaylist is replaced and the
							// broadcast goes out.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent playlistExpandedIntent = new Intent();
								playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(playlistExpandedIntent);
							}
							// The save runs on the same worker thread after the broadcast, taking
							// the status from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
							if (save) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				} else {
					// Reached when no playlist has been loaded or set yet.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set here so a null playlist or filename still passes through SAVING before
				// savePlaylist records ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// A running load, or a save whose status is not SAVING, is marked cancelled when the
		// service is destroyed; while the status is SAVING the store is left to finish writing.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isLoading()|| playlistStore.isSaving()))
			playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isAddingTracks() || playlistExpander.isBuilding()))
			playlistExpander.cancel();
		super.onDestroy();
	}
}
