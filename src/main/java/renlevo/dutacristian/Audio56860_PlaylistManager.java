/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one action
 * intent at a time, and reports each outcome through local broadcasts. Each step records a
 * PlaylistStatus both in memory and in private shared preferences, so the static readers can poll
 * progress without a service instance. The static currentPlaylist is shared state: a successful
 * load or expand replaces it, and both expand and save read it, so expand needs a playlist loaded
 * or set first. A cancel is caught in onStartCommand on the main thread, which flags the in-flight
 * loader or expander; onHandleIntent checks those flags after the work returns.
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

public class Audio56860_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcaster;
    
    private static final String TAG = "Audio56860_PlaylistManager";
    /**
     * Static so it outlives each short-lived service instance and can be reached through
     * getCurrentPlaylist and setCurrentPlaylist without one.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the persisted status, kept volatile because onDestroy reads it on the main
     * thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String PREFS_NAME = "renlevo.exampledev.Audio56860.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    
    static final String ACTION_LOAD = 
    	"renlevo.dutacristian.Audio56860.PlaylistManager.action.LOAD";
    static final String ACTION_CANCEL = 
    	"renlevo.dutacristian.Audio56860.PlaylistManager.action.CANCEL";
    static final String ACTION_SAVE = 
    	"renlevo.dutacristian.Audio56860.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = 
    	"renlevo.dutacristian.Audio56860.PlaylistManager.action.EXPAND";
    
    static final String EXTRA_FILENAME = "renlevo.dutacristian.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "renlevo.dutacristian.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "renlevo.dutacristian.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "renlevo.dutacristian.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "renlevo.dutacristian.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "renlevo.dutacristian.PlaylistManager.extra.MAX_AGE_MILLISECS";    
	static final String EXTRA_PLAYLIST_ID = "renlevo.dutacristian.PlaylistManager.extra.PLAYLIST_ID";    
	static final String EXTRA_SAVE_AFTER_EXPANDING = "renlevo.dutacristian.PlaylistManager.extra.SAVE_AFTER_EXPANDING";   	
	
    static final String BROADCAST_ERROR = 
    	"renlevo.dutacristian.Audio56860.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = 
    	"renlevo.dutacristian.Audio56860.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = 
    	"renlevo.dutacristian.Audio56860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = 
    	"renlevo.dutacristian.Audio56860.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = 
    	"renlevo.dutacristian.Audio56860.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    static final String EXTRA_STATUS = "renlevo.dutacristian.PlaylistManager.extra.STATUS";

    /**
     * Both are volatile and held in fields so the main-thread handlers in onStartCommand and
     * onDestroy can reach the object the worker is using.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Set only by a cancel intent and never reset, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;

    public Audio56860_PlaylistManager() {
        super(TAG);
    }
    
    /**
     * Without this extra, onHandleIntent falls back to a one-day max age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
    	Intent intent = 
    		new Intent(ACTION_LOAD, null, context, Audio56860_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);

		// A max age of 0 loads the saved playlist regardless of its age.

		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		
		return intent;
    }
    
    /**
     * Reports UNKNOWN when nothing is stored; a stored string that is not an enum name makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) { 
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = 
            contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    	if(prefs != null && prefs.contains(PREF_STATUS))
    		result = PlaylistStatus.valueOf(
    			prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    	
    	return result; 
    }

    public static String getPrefix() {
    	return "renlevo.dutacristian.Audio56860.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
	}

    /**
     * Returns null for a stale, missing, failed or cancelled file and sets the status for every
     * case except cancellation. Example with a max age of one day (86,400,000 ms): a file stamped
     * two hours ago gives elapsed 7,200,000, which is FRESH; one stamped two days ago, or later
     * than now (negative elapsed), gives STALE.
     */
    private Playlist loadPlaylist(String filename, long millis) {
       long originalVersionMillis;
       long now;
       long elapsed;
       Playlist result = null;

       // The loader goes into the field before load starts, so a cancel arriving mid-load can mark
       // it cancelled.
       loader = new Playlist.PlaylistFile();
       if(loader != null) {
	       try {
	           // Captured before loading, so the time spent reading the file does not count toward
	           // its age.
	           now = System.currentTimeMillis();
	           
	           loader.load(this, filename);
	           
	           // A cancelled open throws nothing, so its status is left to the caller; a failed
	           // one ends in ERROR_LOADING below.
	           if(!loader.isCancelled() && !loader.hasFailed()) {
	           
	           originalVersionMillis = loader.timestamp;
	           elapsed = now - originalVersionMillis;
	
	           // A positive max age rejects files older than it (or dated in the future).
	           if(millis <= 0 || (elapsed >= 0 && elapsed <= millis)) {
	       
	               result = loader.toPlaylist(this);
	               setStatus(PlaylistStatus.FRESH);
	               AudioService.onPlaylistLoaded(result);
	               
	           } else setStatus(PlaylistStatus.STALE);

	           }
	           else if(loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
	       } catch (FileNotFoundException fnf) { 
	    	   setStatus(PlaylistStatus.NOT_FOUND);
	       } catch (IOException ioe) {
	       	ioe.printStackTrace();
	    	   setStatus(PlaylistStatus.ERROR_LOADING);
	       }
       }
       
       return result;
    }

    /**
     * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING plus an
     * error broadcast, as does an IOException; SAVED is set before the saved broadcast goes out.
     */
    private void savePlaylist(Playlist playlist, String filename) {
       boolean error = false;
       
       if(playlist == null|| 
       	filename == null  || "".equals(filename)) error = true;
    	
       if(!error) {
	       setStatus(PlaylistStatus.SAVING);
	       
	       // Stored in the shared loader field, but onDestroy leaves it alone while the status is
	       // SAVING, so a save in progress is not cancelled there.
	       loader = new Playlist.PlaylistFile(playlist);
	
	       if(loader != null) {
	   	       try {
	   	           loader.save(this, filename);
	   	           setStatus(PlaylistStatus.SAVED);
	   	           broadcastPlaylistSaved(filename);
	           } catch (IOException ioe) { 
	        	   	ioe.printStackTrace();
	           		error = true; 
	           }
	       } else error = true;
       }
       
       if(error) {
           setStatus(PlaylistStatus.ERROR_SAVING);
           broadcastError(filename, null);
       }
    }

    /**
     * Both copies are written, so in-service checks and the static readers agree.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	storeStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
	}

    private void storeStatus(String key, PlaylistStatus status) {
    	SharedPreferences.Editor editor = null;
    	SharedPreferences prefs = 
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    	if(prefs != null) {
    		editor = prefs.edit();
	  	    if(editor != null) {
	  	    	editor.putString(key, status.name()); 
	  	    	// commit writes synchronously, so the new status is stored before setStatus
	  	    	// returns.
	  	    	editor.commit();  
	  	    }
    	}
    }

    /**
     * The current status name travels with the error, so receivers can tell which failure or
     * cancellation occurred; filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if(filename != null) intent.putExtra(EXTRA_FILENAME, filename);
    	if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
       }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * These helpers read only the persisted status, so any component with a context can query
     * progress.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
    	return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {

    	PlaylistStatus status = readStatus(contextWrapper);
    	return status == PlaylistStatus.LOADING || 
    		status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {

    	PlaylistStatus status = readStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING || 
    		status == PlaylistStatus.EXPANDING;
    }

	@Override
	public void onCreate() {
	   	super.onCreate();
	   	// Every broadcast path uses this instance, so it must exist before onHandleIntent runs,
	   	// which the IntentService lifecycle ensures.
	   	broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy() {

		// Marks an active load as cancelled but skips this while saving, so a partly written file
		// is not abandoned.
		if(status != PlaylistStatus.SAVING && loader != null && 
			(loader.isLoading() || loader.isSaving())) {

			loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}

		if(expander != null && (expander.isAddingTracks() || expander.isBuilding())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		int filesResId, titlesResId, descriptionsResId, trackTypesResId;
		String filename, action;
		Playlist result = null;
		boolean saveAfterExpanding = false;

		if(intent != null) {
			action = intent.getAction();

			if(ACTION_LOAD.equals(action)) {

				// Set first so pollers see LOADING for the whole load.
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				long millis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
		           broadcastError(filename, null);
				}
				else {
					result = loadPlaylist(filename, millis);

					// Any of the three cancel signals turns the result into CANCELLED_LOADING and
					// an error broadcast, and no loaded or not-loaded broadcast is sent.
					if(cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
		                broadcastError(filename, null);
		                return;
					}

					// The broadcast carries whatever status loadPlaylist left, such as NOT_FOUND,
					// STALE or ERROR_LOADING.
					if(result == null) {
				    	Intent intentResp = new Intent();
				    	intentResp.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				    	intentResp.addCategory(Intent.CATEGORY_DEFAULT);
				    	intentResp.putExtra(EXTRA_STATUS, this.status.name());
				    	intentResp.putExtra(EXTRA_FILENAME, filename);
				        broadcaster.sendBroadcast(intentResp);
					}
				    else if(result != null) {
				    	Intent intentResp = new Intent();
				    	intentResp.setAction(BROADCAST_PLAYLIST_LOADED);
				    	intentResp.addCategory(Intent.CATEGORY_DEFAULT);
				    	// The playlist is published before the broadcast, so receivers can fetch
				    	// it with getCurrentPlaylist.
				    	currentPlaylist = result;
				    	intentResp.putExtra(EXTRA_FILENAME, filename);
				    	intentResp.putExtra(EXTRA_PLAYLIST_ID, result.id);
				        broadcaster.sendBroadcast(intentResp);				    	
				    }
				}
			}
			else if(ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist current = currentPlaylist;
				if(current != null) {
					String id = current.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);	
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);	
					filename = intent.getStringExtra(EXTRA_FILENAME);

					// An empty filename disables the save; a null filename still reads the flag,
					// and savePlaylist then rejects it with ERROR_SAVING.
					if(!"".equals(filename)) {
						saveAfterExpanding = 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// Checked before any resources are read, so a cancel that arrived earlier
					// skips the build entirely.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, current.id);
		                return;
					}
					else if(current != null) {
						Resources res = getResources();
						if(res != null) {
							expander = new Playlist.PlaylistBuilder(
								current.id, current.title);
								
							if(expander != null) {
										
								// Each id must name a string array resource; an id of 0 from a
								// missing extra makes getStringArray throw
								// Resources.NotFoundException.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Copying these fields keeps the expanded playlist's id, title and
								// descriptive metadata the same as the current one's.
								expander.description = current.description;
								expander.source = current.source;
								expander.author = current.author;
								expander.language = current.language;
								result = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
						
					// The builder can be cancelled from the main thread while it adds tracks, so
					// this is checked after build returns.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, id);
		                return;
					}

					// On success the order is: set EXPANDED, notify AudioService, replace
					// currentPlaylist, broadcast, then optionally save, which moves the status on
					// to SAVED or ERROR_SAVING.
					if(result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(result);
						if(result != null) {
					    	Intent intentResp = new Intent();
					    	intentResp.setAction(BROADCAST_PLAYLIST_EXPANDED);
					    	intentResp.addCategory(Intent.CATEGORY_DEFAULT);
					    	currentPlaylist = result;
					    	intentResp.putExtra(EXTRA_PLAYLIST_ID, result.id);
					        broadcaster.sendBroadcast(intentResp);				    	
					    }
						if(saveAfterExpanding) savePlaylist(result, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
		                broadcastError(null, id);
					}	
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever playlist is shared at this moment; if none is set, the save ends
				// in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if(ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}		
    }

	/**
	 * Runs on the main thread as each intent arrives, before it is queued. Handling cancel here
	 * lets it reach work in progress, which a queued intent could only do after that work ends.
	 * The intent is still passed to super, so onHandleIntent later receives ACTION_CANCEL and does
	 * nothing with it.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
		    cancelled = true;

		    if(loader != null) {
		        loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		    if(expander != null) {
		        expander.cancel();
			}

		    stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
