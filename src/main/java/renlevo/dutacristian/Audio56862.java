/*
 * Shows a list of audio tracks with a now-playing bar and drives playback through a bound
 * AudioService, either by calling it directly or by sending it start-service intents. The playlist
 * is built at once from resource arrays, or, when those arrays need expanding, it is loaded or
 * expanded by Audio56862_PlaylistManager, which answers through local broadcasts. A bound
 * AudioCacheService keeps a record of downloaded copies, and CacheSyncTask reconciles that record
 * in the background with the files on disk and the service's playback state. Both services are
 * bound and all four receivers registered in onStart, then released in onStop, so every path that
 * uses audioService or audioCacheService must cope with them still being null. Shuffle and repeat
 * modes are kept in shared preferences, and the list's scroll position in the activity's own
 * preferences.
 */
package renlevo.dutacristian;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import renlevo.dutacristian.AudioService.PlaybackState;
import renlevo.dutacristian.CacheItem.CacheState;
import renlevo.dutacristian.Playlist.AdvanceReason;
import renlevo.dutacristian.Playlist.PlaylistBuilder;
import renlevo.dutacristian.Playlist.PlaylistSource;
import renlevo.dutacristian.Playlist.RepeatMode;
import renlevo.dutacristian.Playlist.ShuffleMode;

/**
 * Serves as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so PlaylistAdapter calls back into onItemClick and
 * onCreateItemContextMenu with a row position.
 */
public class Audio56862
	extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	//	Preference keys
	private static final String AUDIO_PREFERENCES_NAME = "renlevo.sampleapp.AudioActivity";
	/**
	 * Both mode keys hold an enum constant's name() and are read back with valueOf, so a stored
	 * string that matches no constant makes valueOf throw IllegalArgumentException.
	 */
	private static final String PLAYLIST_MODE_NAME = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_NAME = "REPEAT_MODE";

	//	Dialogs
	static final int TRACK_INFO_DIALOG = 2;
	/**
	 * The progress dialog whose onPrepareDialog starts the info load; TRACK_INFO_DIALOG then shows
	 * the result that showTrackInfo stores.
	 */
	static final int GET_TRACK_INFO_DIALOG = 3;

	//	Permissions request codes, also used as context menu groups
	private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
	/**
	 * Each value serves three roles: the context menu group, the permission request code, and
	 * pendingPermissionType. setSoundWithPermission and onRequestPermissionsResult map it to a
	 * RingtoneManager type.
	 */
	private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
	private static final int ALARM_PERMISSION_REQUEST_CODE = 3;

	//	Context menu groups
	private static final int MENU_SHARE = 4;
	/**
	 * Every entry is added with its group set to one of these values and its item id set to the
	 * row position, which is how onContextItemSelected learns both the action and the track.
	 */
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_CACHE_AND_PLAY = 11;
	private static final int MENU_CACHE = 12;
	private static final int MENU_CANCEL_CACHE = 13;
	private static final int MENU_PLAY = 14;
	private static final int MENU_PLAY_ANYWAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_RESET_POSITION = 18;
	private static final int MENU_DELETE_CACHED = 19;

	//	Locally defined start activity request codes
	private static final int START_WRITE_SETTINGS_MANAGER = 50;

	/**
	 * Returned to the analytics hooks, and lowercased by getEventName into "audio_event".
	 */
	private static final String ACTIVITY_TYPE_FOR_ANALYTICS = "Audio"; //$NON-NLS-1$

	private static boolean initialized = true;
	private static AndromoActivity.ThemeStyle parentChecker = new AndromoActivity.ThemeStyle();

	/**
	 * The light swatch color from onToolbarSwatchReady, painted as the music controls' background.
	 */
	private int toolbarColor;
	/**
	 * The display rotation read in onCreate; -1 until then or when no default display is found.
	 */
	private int lastRotation = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private boolean shareMenuEnabled = true;
	boolean showingTrackInfo;
	/**
	 * serviceBinding is set before each bindService, so onStart does not bind twice while a
	 * connection is pending. onStop unbinds when either flag is set and then clears both.
	 */
	private boolean serviceConnected = false;
	private boolean serviceBinding = false;

	private LocalBroadcastManager localBroadcast;

	/**
	 * Can be replaced by the service's own instance when it comes from the same source
	 * (onServiceConnected) or by the manager's loaded or expanded playlist, so other references to
	 * an older instance can go stale.
	 */
	private Playlist playlist;

	/**
	 * True when the track arrays must be expanded by the playlist manager; it decides whether
	 * onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only for a fresh launch that did not come from a notification, and cleared after the
	 * first auto-play attempt made with a bound service.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when a non-configuration instance is retained and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none was asked for.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Stays -1 until onCreate reads AppInfo.getThemeIndex; the share paths pass it to
	 * AppInfo.getAppName.
	 */
	int themeId = -1;

	/**
	 * Background pass that brings the cache service's entries for this playlist into line with the
	 * files on disk and with the audio service's current item. It returns true when any entry
	 * changed, and onPostExecute then redraws every row.
	 */
	final class CacheSyncTask
		extends
			AsyncTask<Void, AudioItem, Boolean>
	{
		/**
		 * Must be set before execute(), as startCacheTask does; doInBackground reads every piece
		 * of state through it.
		 */
		Audio56862 host;

		@Override
		protected void onCancelled()
		{
		}

		/**
		 * Takes one of two branches. With the audio service bound, it fixes the cache flags and
		 * also the playing, streaming, paused or stopped status of each row; without it, only the
		 * cache flags and the DOWNLOADED status are fixed. Nothing is done unless both the
		 * playlist and the cache service are present.
		 */
		@Override
		protected Boolean doInBackground(
			Void... params)
		{
			boolean refreshUI = false;

			if ((this.host.playlist != null) && (this.host.audioCacheService != null))
			{
				// Both preferences are read once per pass, so a change made during the pass takes
				// effect on the next one.
				final boolean keepCache = CachePrefs.isCacheEnabled();
				final boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

				if (this.host.audioService != null)
				{
					// When the service holds another playlist, currentItem is an empty item, so
					// the isSameItem tests below compare each track against that empty item.
					final boolean playlistPlaying =
						this.host.playlist.isSameSource(this.host.audioService.getPlaylist());
					final AudioItem currentItem = playlistPlaying ? this.host.audioService
						.getCurrentItem() : AudioItem.empty();

					final int n = this.host.playlist.size();
					// isCancelled is checked on every step, so the cancel(true) in onStop ends the
					// loop after the current track.
					for (int i = 0; (i < n) && !isCancelled(); i++)
					{
						final AudioItem item = this.host.playlist.getItem(i);
						if (item != null)
						{
							final String uri = item.uri;
							final boolean isSameItem = item.isSameAs(currentItem);
							// Only uris the cache service reports as downloaded are reconciled;
							// other tracks skip straight to the playback-state part.
							if (this.host.audioCacheService.isDownloaded(uri))
							{
								final CacheItem cacheItem = this.host.audioCacheService.getItem(uri);
								if (cacheItem.cached)
								{
									// A flagged entry loses its flag when caching is off or its
									// file is gone. For example, with caching disabled the flag is
									// cleared even if the file still exists.
									if (!(keepCache && this.host.isCachedFileAvailable(cacheItem.filePath)))
									{
										this.host.audioCacheService.setItemFlag(uri, false);
										refreshUI = true;
									}
								}
								else
									if (cacheItem.state == CacheState.DOWNLOADED)
									{
										// The cached file may have been removed
										if (keepCache && this.host.isCachedFileAvailable(cacheItem.filePath))
										{
											// A DOWNLOADED entry without the flag gets it back
											// when caching is on and the file exists; otherwise it
											// falls back to NONE. Both outcomes mark the list for
											// a redraw.
											this.host.audioCacheService.setItemFlag(uri, true);
										}
										else
										{
											this.host.audioCacheService.setItemStatus(uri,
												CacheState.NONE);
										}

										refreshUI = true;
									}

								// The status is read from the cacheItem fetched above, not from
								// the service after the setItemFlag or setItemStatus calls.
								final CacheState state = cacheItem.state;
								if (autoDownload
									&& (state == CacheState.QUEUED))
								{
									// Queued entries start downloading only when auto-download is
									// on, and only for downloadable tracks that are not live
									// streams.
									if (item.isDownloadable() && !item.trackType.isLiveStream())
									{
										this.host.audioCacheService.downloadDefault(item.uri);
									}
								}
								else
									if (((state == CacheState.PLAYING) || (state == CacheState.STREAMING))
										&& (!playlistPlaying || !isSameItem))
									{
										// A row still marked PLAYING or STREAMING that is not the
										// service's current item in this playlist is set to
										// STOPPED, so only one row shows as active.
										this.host.audioCacheService.setItemStatus(uri,
											CacheState.STOPPED);
										refreshUI = true;
									}
							}

							// The service's current item takes its status from the real player
							// state: STREAMING or PLAYING while playing, PAUSED while paused. Any
							// other state leaves the entry as it is.
							if (playlistPlaying && isSameItem)
							{
								if (this.host.audioService.isPlaying())
								{
									if (this.host.audioService.isStreaming())
									{
										this.host.audioCacheService.setItemStatus(uri,
											CacheState.STREAMING);
									}
									else
									{
										this.host.audioCacheService.setItemStatus(uri,
											CacheState.PLAYING);
									}

									refreshUI = true;
								}
								else
									if (this.host.audioService.isPaused())
									{
										this.host.audioCacheService.setItemStatus(uri,
											CacheState.PAUSED);
										refreshUI = true;
									}
							}
						}
					}
				}
				else
				{
					// Without the audio service, only files and flags are reconciled; each
					// continue skips the refreshUI assignment when the entry needed no change.
					final int n = this.host.playlist.size();
					for (int i = 0; (i < n) && !isCancelled(); i++)
					{
						final AudioItem item = this.host.playlist.getItem(i);
						if (item != null)
						{
							final String uri = item.uri;
							if (this.host.audioCacheService.isDownloaded(uri))
							{
								final CacheItem cacheItem = this.host.audioCacheService.getItem(uri);
								if (cacheItem.cached)
								{
									// Flag set, caching on and file present: the entry is already
									// right.
									if (keepCache && this.host.isCachedFileAvailable(cacheItem.filePath))
									{
										continue;
									}

									this.host.audioCacheService.setItemFlag(uri, false);
								}
								else
								{
									// Entries that are neither flagged nor DOWNLOADED need nothing
									// here.
									if (cacheItem.state != CacheState.DOWNLOADED)
									{
										continue;
									}

									if (keepCache && this.host.isCachedFileAvailable(cacheItem.filePath))
									{
										this.host.audioCacheService.setItemFlag(uri, true);
									}
									else
									{
										this.host.audioCacheService.setItemStatus(uri,
											CacheState.NONE);
									}
								}

								refreshUI = true;
							}
						}
					}
				}
			}
			else
				if (this.host.playlist != null)
				{
					final AudioCacheService service = this.host.audioCacheService;
				}

			return refreshUI;
		}

		@Override
		protected void onPostExecute(
			Boolean result)
		{
			// Runs on the UI thread. A cancelled pass skips the redraw, and the adapter is told
			// only when doInBackground reported a change.
			if (!isCancelled())
			{
				if (result && (this.host.recyclerView != null))
				{
					final RecyclerView.Adapter< ? > adapter = this.host.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

	// Audio service interface
	private AudioService audioService;
	/**
	 * Every receiver field is registered in onStart only while it is null, and unregistered and
	 * nulled in onStop, so each is registered at most once per start.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	// Playlist manager interface
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	// Cache service interface
	private AudioCacheService audioCacheService;
	/**
	 * Holds at most one pass; startCacheTask creates a new task only when this is null or
	 * FINISHED, and onStop cancels and clears it.
	 */
	private CacheSyncTask cacheTask;

	// Set ringtone service interface
	private SetRingtoneReceiver setRingtoneReceiver;

	// Now playing
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Looked up again on every updateNowPlaying and dropped in onStop, so the other methods
	 * null-check it before use.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * One toast is reused, so quick shuffle or repeat taps replace its text instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;

	/**
	 * Both colors keep this starting value until applyThemeColors sets them from the toolbar theme
	 * or the swatch.
	 */
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * Switches for the context menu entries. Ringtone, notification and alarm start off, so those
	 * entries and their handlers in onContextItemSelected stay inactive unless these fields are
	 * changed.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;

	/**
	 * Remember a sound-setting request across the permission dialog and the write-settings screen.
	 * -1 means none is pending, and every completion or cancel resets both to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	// Blinks the elapsed time while paused
	private boolean blinkVisible = false;
	/**
	 * Created with the activity; background callbacks post their dialog work to it so that it runs
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * The runnable flips the elapsed-time view between visible and invisible on each run and then
	 * inverts blinkVisible, so consecutive runs alternate. stopBlinking makes the view visible
	 * again.
	 */
	private BlinkHelper blinker = new BlinkHelper(
		new Runnable()
		{
			@Override
			public void run()
			{
				if (Audio56862.this.currentTimeView != null)
				{
					Audio56862.this.currentTimeView
						.setVisibility(Audio56862.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);

					Audio56862.this.blinkVisible = !Audio56862.this.blinkVisible;
				}
			}
		});

	// A progress updater
	private Runnable progressUpdater =
		new Runnable()
		{
			// Posts itself again every 1000 ms while the service is playing, so the chain ends on
			// its own once playback stops or pauses.
			@Override
			public void run()
			{
				if (Audio56862.this.audioService != null)
				{
					if (Audio56862.this.seekBar != null)
					{
						final int seekPosition = Audio56862.this.audioService.getCurrentPosition();
						// A -1 position from the service is shown as 0:00.
						if (seekPosition != -1)
						{
							Audio56862.this.seekBar.setProgress(seekPosition);
							Audio56862.this.setCurrentTime(TimeFormat.formatTime(seekPosition));
						}
						else
						{
							Audio56862.this.seekBar.setProgress(seekPosition);
							Audio56862.this.setCurrentTime("0:00"); //$NON-NLS-1$
						}

						if (Audio56862.this.audioService.isPlaying())
						{
							Audio56862.this.seekBar.postDelayed(Audio56862.this.progressUpdater, 1000L);
						}
					}
				}
			}

		};

	private ServiceConnection audioConnection =
		new ServiceConnection()
		{
			// Keeps a reference to the service and refreshes the bar, resumes the pause blink,
			// reconciles the service's playlist with this one, runs any pending auto-play and
			// finally redraws the mode icons.
			@Override
			public void onServiceConnected(
				ComponentName componentName,
				IBinder iBinder)
			{
				// The code below allows the binder's reference to yield null, and checks
				// audioService before use.
				Audio56862.this.audioService =
					(AudioService) ((ServiceBinder) iBinder).serviceReference.get();
				Audio56862.this.serviceConnected = true;

				// Called before the playlist reconciliation below, so the bar reflects the
				// service's state as it stood on connect.
				updateNowPlaying();

				if (Audio56862.this.audioService != null)
				{
					if (isCurrentPlaylistPlaying())
					{
						if (Audio56862.this.audioService.getPlaybackState() == PlaybackState.Paused)
						{
							if (Audio56862.this.blinker != null)
							{
								Audio56862.this.blinker.start();
							}
						}
					}
				}

				if (Audio56862.this.playlist != null)
				{
					if (Audio56862.this.audioService != null)
					{
						final Playlist servicePlaylist = Audio56862.this.audioService.getPlaylist();
						// The three cases: a service with no playlist, or an empty one, receives
						// ours without starting playback; a service on the same source keeps its
						// own instance, which this activity adopts; a service on another source is
						// left alone.
						if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
						{
							Audio56862.this.audioService.setPlaylist(Audio56862.this.playlist);
							Audio56862.this.audioService.startPosition = 0;
							Audio56862.this.audioService.setAutoResume(false);
						}
						else
							if (Audio56862.this.playlist.isSameSource(servicePlaylist))
							{
								// Adopting the service's instance means the current index and
								// playback state seen here are the service's own, and the adapter
								// is pointed at that same instance.
								Audio56862.this.playlist = servicePlaylist;
								Audio56862.this.audioService.startPosition = 0;
								Audio56862.this.audioService.setAutoResume(false);

								final PlaylistAdapter adapter =
									(PlaylistAdapter) Audio56862.this.recyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.setPlaylist(servicePlaylist);
								}
							}

						// A track named by the launch intent wins over the default auto-play of
						// track 0, which, as in refreshPlaylistView, starts only a stopped service
						// or one paused on another playlist. Both flags are cleared so auto-play
						// happens once per launch.
						if (Audio56862.this.autoPlayTrack >= 0)
						{
							playTrack(Audio56862.this.autoPlayTrack);
							Audio56862.this.autoPlayTrack = -1;
							Audio56862.this.autoPlayPending = false;
						}
						else
							if (Audio56862.this.autoPlayPending)
							{
								if (Audio56862.this.audioService.isStopped()
									|| (Audio56862.this.audioService.isPaused()
										&& !Audio56862.this.playlist.isSameSource(Audio56862.this.audioService.getPlaylist())))
								{
									playTrack(0);
								}
								Audio56862.this.autoPlayPending = false;
							}
					}
				}

				// The icons reflect the saved preference first; see getShuffleMode and
				// getRepeatMode.
				updateShuffleIcon(getShuffleMode());
				updateRepeatIcon(getRepeatMode());
			}

			@Override
			public void onServiceDisconnected(
				ComponentName componentName)
			{
				// Only the flag is cleared. audioService keeps its last reference until onDestroy.
				Audio56862.this.serviceConnected = false;
			}
		};

	// Cache service interface
	private boolean cacheBound;

	private ServiceConnection cacheConnection =
		new ServiceConnection()
		{
			@Override
			public void onServiceConnected(
				ComponentName componentName,
				IBinder iBinder)
			{
				// Selects the shared cache data file, prefetches this activity's own file, then
				// starts a sync pass. refreshPlaylistView also calls startCacheTask, so whichever
				// of playlist and service arrives last starts the pass.
				Audio56862.this.audioCacheService =
					(AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
				Audio56862.this.cacheBound = true;

				Audio56862.this.audioCacheService.selectFile("audio_cache.dat");
				Audio56862.this.audioCacheService.prefetch("Audio56862_cache.dat");
				Audio56862.this.startCacheTask();
			}

			@Override
			public void onServiceDisconnected(
				ComponentName componentName)
			{
				// pendingTask is cleared together with the bound flag.
				Audio56862.this.cacheBound = false;
				Audio56862.this.pendingTask = null;
			}
		};

	// Track info
	int trackInfoScrollY;
	/**
	 * The track info dialog's contents. They are filled by fillTrackInfo, written to the saved
	 * state and read back in onCreate, so the dialog can be rebuilt after the activity is
	 * recreated.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Inflated anew in each onCreateDialog, then read by onPrepareDialog to fill the rows and by
	 * onSaveInstanceState to save the scroll offset.
	 */
	private View trackInfoView;
	private CacheSession pendingTask;

	/**
	 * The track whose info is being fetched. A non-null value means the progress dialog was up, so
	 * it is saved as "GettingTrackInfo" and, once restored, makes onCreate load the playlist with
	 * a max age of 0.
	 */
	AudioItem pendingItem;
	/**
	 * The running loader; it is cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	InfoLoadTask infoTask;
	/**
	 * volatile makes writes from any thread visible to the UI-thread reads in isNotLastBadUrl. A
	 * live stream whose uri equals this value gets no network fetch, only an empty result.
	 */
	volatile String lastBadUrl;

	/**
	 * Builds "title (artist, album, year)" from whichever of those parts are non-empty, in
	 * that order. For example, title "Song", album "A" and year "B" give "Song (A, B)"; with
	 * none of the parts it is just "Song". An item with no title shows only its uri. A titled
	 * remote item gets its uri appended after a space. The result is always wrapped in the
	 * listening_to string.
	 */
	private String nowPlayingText(
		AudioItem item)
	{
		String nowPlaying = "";

		// A null item leaves the text empty, so the result is listening_to formatted with an empty
		// argument.
		if (item != null)
		{
			final String title = item.title;
			if ((title == null) || (title.length() <= 0))
			{
				final String trackUri = item.uri;
				if ((trackUri != null) && (trackUri.length() > 0))
				{
					nowPlaying = item.uri;
				}
			}
			else
			{
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;

				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear)
				{
					nowPlaying = title + " ("; //$NON-NLS-1$

					// Only the parts that are present are joined, with ", ". For example, artist
					// "X", no album and year "Y" give "Song (X, Y)".
					if (hasArtist)
					{
						String info = nowPlaying + artist;
						if (hasAlbum)
						{
							info += ", " + album; //$NON-NLS-1$
							if (hasYear)
							{
								info += ", " + year; //$NON-NLS-1$
							}
						}
						else
							if (hasYear)
							{
								info += ", " + year; //$NON-NLS-1$
							}

						nowPlaying = info;
					}
					else
						if (hasAlbum)
						{
							String info = nowPlaying + album;
							if (hasYear)
							{
								info += ", " + year; //$NON-NLS-1$
							}

							nowPlaying = info;
						}
						else
							if (hasYear)
							{
								nowPlaying += year;
							}

					nowPlaying += ")"; //$NON-NLS-1$
				}
				else
				{
					nowPlaying = title;
				}

				if (item.hasShareableUri())
				{
					if (nowPlaying.length() > 0)
					{
						nowPlaying += " ";
					}

					nowPlaying += item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Records the request first, because both the rationale dialog and onRequestPermissionsResult
	 * read it back. Without WRITE_EXTERNAL_STORAGE it asks for it, showing a rationale first when
	 * the platform says one is due; with the permission already granted it calls setRingtone at
	 * once and clears the pending state.
	 */
	private void setSoundWithPermission(
		int type,
		int position)
	{
		this.pendingPermissionType = type;
		this.pendingTrackIndex = position;

		if (ContextCompat.checkSelfPermission(Audio56862.this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio56862.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(
							DialogInterface dialog,
							int which)
						{
							// showConfirmDialog passes this listener to both buttons, so the else
							// branch is the Cancel button; it drops the pending request.
							if (which == DialogInterface.BUTTON_POSITIVE)
							{
								// The request code is the pending type itself, which
								// onRequestPermissionsResult maps back to a RingtoneManager type.
								ActivityCompat.requestPermissions(Audio56862.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									Audio56862.this.pendingPermissionType);
							}
							else
							{
								Audio56862.this.pendingPermissionType = -1;
								Audio56862.this.pendingTrackIndex = -1;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{

						@Override
						public void onCancel(
							DialogInterface dialog)
						{
							Audio56862.this.pendingPermissionType = -1;
							Audio56862.this.pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(Audio56862.this, new String[]
				{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
					type);
			}
		}
		else
		{
			// An unknown type only clears the pending state.
			switch (type)
			{
				case RINGTONE_PERMISSION_REQUEST_CODE:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_PERMISSION_REQUEST_CODE:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_PERMISSION_REQUEST_CODE:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			this.pendingPermissionType = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read the saved JSON playlist, accepting it only if it
	 * is no older than maxPlaylistAge milliseconds. The answer arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and the second starts expandPlaylist.
	 */
	private void loadPlaylist(
		long maxPlaylistAge)
	{
		final Intent intent = new Intent("renlevo.sampleapp.Audio56862.PlaylistManager.action.LOAD", null, this,
			Audio56862_PlaylistManager.class);

		intent.putExtra("renlevo.sampleapp.PlaylistManager.extra.FILENAME", "Audio56862_playlist.json");
		intent.putExtra("renlevo.sampleapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
		startService(intent);
	}

	/**
	 * With a real stream result, the title gains the stream title after a blank line, and the
	 * statistics block lists status, listeners, peak, max and bitrate. For example, title "Radio"
	 * and stream title "Song" give "Radio", an empty line, then "Song". Artist, album and year are
	 * always cleared, so onPrepareDialog hides those rows.
	 */
	private void fillTrackInfo(
		final AudioItem item,
		final DownloadResult result)
	{
		// != compares references, so passing the DownloadResult.empty() instance, as
		// onPrepareDialog does for a known bad url, selects the plain branch.
		if ((result != null) && (result != DownloadResult.empty()))
		{
			final String newline = System.getProperty("line.separator"); //$NON-NLS-1$
			if (result.getStreamTitle().length() > 0)
			{
				this.trackInfoTitle = item.title + newline
					+ newline
					+ result.getStreamTitle();
			}
			else
			{
				this.trackInfoTitle = item.title;
			}

			// Any non-zero streamStatus counts as online.
			final int statusId = (result.streamStatus != 0) ? R.string.metadata_status_online
				: R.string.metadata_status_offline;

			final StringBuilder sb = new StringBuilder();
			sb.append(getString(statusId));
			sb.append(newline);
			sb.append(getString(R.string.metadata_current_listeners, result.currentListeners,
				result.uniqueListeners));
			sb.append(newline);
			sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
			sb.append(newline);
			sb.append(getString(R.string.metadata_max_listeners, result.maxListeners));
			sb.append(newline);
			sb.append(getString(R.string.metadata_bitrate, result.bitrate));

			this.trackInfoShoutcast = sb.toString();
		}
		else
		{
			this.trackInfoTitle = item.title;
			this.trackInfoShoutcast = "";
		}

		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * May be called from a loader callback off the UI thread, so everything that touches a dialog
	 * is posted to the handler. The task and pending item are cleared at once, so a save before
	 * the post runs does not reopen the progress dialog.
	 */
	void showTrackInfo(
		final AudioItem item,
		final DownloadResult result)
	{
		this.infoTask = null;
		this.pendingItem = null;

		if (this.handler != null)
		{
			// Inside the post, the progress dialog is removed, the fields are filled, the scroll
			// is reset to the top, and the info dialog is shown with showingTrackInfo set so that
			// onPrepareDialog fills it.
			this.handler.post(
				new Runnable()
				{
					@Override
					public void run()
					{
						Audio56862.this.removeDialog(GET_TRACK_INFO_DIALOG);
						fillTrackInfo(item, result);
						Audio56862.this.trackInfoScrollY = 0;
						Audio56862.this.showingTrackInfo = true;
						Audio56862.this.showDialog(TRACK_INFO_DIALOG);
						isNotLastBadUrl(item.uri);
					}
				});
		}
	}

	private void updateShuffleIcon(
		ShuffleMode m)
	{
		final ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			// SHUFFLE only changes the tint to the accent color; the other modes also reset the
			// drawable and tint it with the secondary color.
			switch (m)
			{
				case SHUFFLE:
					button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

			}
		}

	}

	/**
	 * Applies the mode to the local playlist, then to the service's playlist, redraws the icon,
	 * saves the mode name and shows the status toast. The service's list is reshuffled only when
	 * hasSameOrder reports that it differs from the local list, and always when there is no local
	 * list.
	 */
	private void setShuffleMode(
		ShuffleMode m,
		String status)
	{
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = m;
			if (m == ShuffleMode.SHUFFLE)
			{
				this.playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (this.audioService != null)
		{
			servicePlaylist = this.audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = m;

			if (m == ShuffleMode.SHUFFLE)
			{
				if (this.playlist != null)
				{
					if (!servicePlaylist.hasSameOrder(this.playlist))
					{
						servicePlaylist.shuffle();
					}
				}
				else
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(m);

		// Save playlist mode

		final SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			final Editor editor = prefs.edit();
			if (editor != null)
			{
				// commit writes synchronously, so the saved mode is in place before getShuffleMode
				// next reads it.
				editor.putString(PLAYLIST_MODE_NAME, m.name());
				editor.commit();
			}
		}

		// Menu paths pass null to change the mode silently; the toggle button passes a message.
		if (status != null)
		{
			if (status.length() > 0)
			{
				showToast(status);
			}
		}
	}

	/**
	 * ALL_TRACKS and ONE_TRACK are tinted with the accent color and ONE_TRACK uses the repeat-one
	 * drawable; OFF and any other value use the plain drawable tinted with the secondary color.
	 */
	private void updateRepeatIcon(
		RepeatMode mode)
	{
		final ImageView button = findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			switch (mode)
			{
				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.resolveColor(this,
						R.attr.colorPrimary));
					button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the local playlist, redraws the icon, saves the mode
	 * name, then shows the toast when status is non-empty.
	 */
	private void setRepeatMode(
		RepeatMode mode,
		String status)
	{
		if (this.audioService != null)
		{
			this.audioService.setRepeatMode(mode);
		}

		if (this.playlist != null)
		{
			this.playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		// Save repeat mode
		final SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			final Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_NAME, mode.name());
				editor.commit();
			}
		}

		if (status != null)
		{
			if (status.length() > 0)
			{
				showToast(status);
			}
		}
	}

	/**
	 * Both buttons share one listener, so callers tell them apart by `which`; the cancel listener
	 * covers dismissal by back press or by touching outside.
	 */
	private void showConfirmDialog(
		final String message,
		final DialogInterface.OnClickListener listener,
		final DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * A true argument counts only when this playlist is the service's, so another activity's
	 * playback shows the play button here. The buttons are looked up lazily on first use.
	 */
	private void updatePlayPauseButtons(
		boolean playing)
	{
		if (playing)
		{
			playing = isCurrentPlaylistPlaying();
		}

		if (this.playButton == null)
		{
			this.playButton = findViewById(R.id.play);
		}

		if (this.playButton != null)
		{
			if (playing)
			{
				this.playButton.setVisibility(View.GONE);
			}
			else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null)
		{
			this.pauseButton = findViewById(R.id.pause);
		}

		if (this.pauseButton != null)
		{
			if (playing)
			{
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Resolves the stored relative path against the cache service's current directory; for example
	 * "x.mp3" under directory "dir" checks dir/x.mp3. It returns false with no service or an empty
	 * path.
	 */
	private boolean isCachedFileAvailable(
		final String path)
	{
		return (this.audioCacheService != null) && (path != null) && (path.length() > 0)
			&& new File(this.audioCacheService.getCurrentPath(), path).exists();
	}

	/**
	 * Runs the cache sync task once the cache service and the playlist are both there.
	 */
	private void startCacheTask()
	{
		// Runs only once both the service and the playlist exist, and never starts a second pass
		// while one is pending or running.
		if ((this.audioCacheService != null) && (this.playlist != null)
			&& ((this.cacheTask == null) || (this.cacheTask.getStatus() == AsyncTask.Status.FINISHED)))
		{
			this.cacheTask = new CacheSyncTask();
			// host has to be in place before execute, since doInBackground reads everything
			// through it.
			this.cacheTask.host = this;
			this.cacheTask.execute();
		}
	}

	/**
	 * A null url returns false, the same as a known bad one.
	 */
	private boolean isNotLastBadUrl(
		final String url)
	{
		return (url != null) && !url.equals(this.lastBadUrl);
	}

	/**
	 * Keeps the request pending, then on OK opens the system write-settings screen for this
	 * package. The answer comes back through onActivityResult with START_WRITE_SETTINGS_MANAGER,
	 * which resumes with setSoundWithPermission when access was granted.
	 */
	private void requestWriteSettingsPermission(
		int type,
		int position)
	{
		this.pendingPermissionType = type;
		this.pendingTrackIndex = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(
					DialogInterface dialog,
					int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_NEGATIVE:
							Audio56862.this.pendingPermissionType = -1;
							Audio56862.this.pendingTrackIndex = -1;
							break;

						case DialogInterface.BUTTON_POSITIVE:
							final Intent intent =
								new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:renlevo.dutacristian"));
							Audio56862.this.startActivityForResult(intent,
								START_WRITE_SETTINGS_MANAGER);
							break;

						default:
							Audio56862.this.pendingPermissionType = -1;
							Audio56862.this.pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(
					DialogInterface dialog)
				{
					Audio56862.this.pendingPermissionType = -1;
					Audio56862.this.pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Hands newPlaylist to the service without disturbing what it is playing. When the service
	 * holds a different list from the same source, the new list's current index is moved to the
	 * service's current track. A service list from another source stops the method before anything
	 * is handed over.
	 */
	private void syncWithServicePlaylist(
		final Playlist newPlaylist)
	{
		if ((this.audioService != null) && (newPlaylist != null))
		{
			final Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkIntegrity();
				// Callers assign this.playlist before calling, so this compares the service's list
				// with the new list itself.
				if (!servicePlaylist.isSamePlaylist(this.playlist))
				{
					if (!servicePlaylist.isSameSource(newPlaylist))
					{
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only while it still points at the
					// service's current item. Otherwise the item is looked up in the new list,
					// first by identity through indexOf and then by uri. For example, index 3
					// holding a different track after a reorder leads to the lookup.
					if ((index == -1)
						|| !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
					{
						final AudioItem current = this.audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(current.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index that was not found stays -1 and leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new list takes the service's playback state only when the service already
				// had a playlist.
				newPlaylist.playbackState = this.audioService.getPlaybackState();
			}

			// startPosition is reset to 0 each time a list is handed over.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}
	}

	private void showToast(
		String status)
	{
		if (status != null)
		{
			if (status.length() > 0)
			{
				// Built once with empty text, then reused with setText so repeated messages
				// replace each other.
				if (this.toast == null)
				{
					this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); //$NON-NLS-1$
				}

				if (this.toast != null)
				{
					this.toast.setText(status);
					this.toast.show();
				}
			}
		}
	}

	/**
	 * A color of -1 means that none was supplied: the accent then comes from the toolbar theme's
	 * primary text color, or keeps its current value when there is no toolbar theme. The secondary
	 * color starts equal to the accent and is replaced by the theme's secondary text color when a
	 * toolbar theme exists. All controls are then tinted with those colors.
	 */
	private void applyThemeColors(
		int color)
	{
		if (color == -1)
		{
			final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainToolbarStyle(this, toolbarTheme));
				this.accentColor = color;
			}
		}
		else
		{
			this.accentColor = color;
		}

		this.secondaryColor = this.accentColor;
		final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			this.secondaryColor = ThemeUtils.getSecondaryTextColor(
				ThemeUtils.obtainToolbarStyle(this, toolbarTheme), this.accentColor);
		}

		final ImageView imageView = findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView text = findViewById(R.id.track_title);
		if (text != null)
		{
			text.setTextColor(this.accentColor);
		}

		final TextView timeText = findViewById(R.id.time_current);
		if (timeText != null)
		{
			timeText.setTextColor(this.accentColor);
		}

		final ImageView previousButton = findViewById(R.id.prev);
		if (previousButton != null)
		{
			previousButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView nextButton = findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator
				.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator
				.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView endText = findViewById(R.id.time_total);
		if (endText != null)
		{
			endText.setTextColor(this.accentColor);
		}
	}

	/**
	 * Checks, in order, that storage is mounted, a playlist exists, the index is valid, the track
	 * is not a live stream, and, for the ringtone type only, that a phone is present. It then
	 * hands the item, folder and type to SetRingtoneService. Each failed check shows a long toast
	 * and stops.
	 */
	private void setRingtone(
		int position,
		int type)
	{
		if (isExternalStorageMounted())
		{
			if (this.playlist != null)
			{
				AudioItem item = null;
				if (this.playlist.isValidIndex(position))
				{
					item = this.playlist.getItem(position);
				}

				if (item != null)
				{
					if (item.trackType.isLiveStream())
					{
						Toast.makeText(Audio56862.this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(Audio56862.this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
						return;
					}

					final Intent intent = new Intent(Audio56862.this,
						SetRingtoneService.class);
					intent.putExtra("renlevo.dutacristian.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("renlevo.dutacristian.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
					intent.putExtra("renlevo.dutacristian.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
				{
					Toast.makeText(Audio56862.this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio56862.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
			}
		}
		else
		{
			Toast.makeText(Audio56862.this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(
		final String time)
	{
		if (this.totalTimeView == null)
		{
			this.totalTimeView = findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null)
		{
			this.totalTimeView.setText(time);
		}
	}

	/**
	 * Moves the local current index, fetches the item through the adapter, gives the service this
	 * playlist and sends a play intent carrying the index. With the service unbound nothing plays;
	 * the adapter must already be set, and recyclerView is dereferenced without a check.
	 */
	private void playTrack(
		int position)
	{
		if (this.playlist != null)
		{
			this.playlist.setCurrentIndex(position);
		}

		AudioItem item = null;
		final PlaylistAdapter adapter = (PlaylistAdapter) Audio56862.this.recyclerView.getAdapter();
		if (adapter != null)
		{
			item = adapter.getItem(position);
		}

		if (item != null)
		{
			if (this.audioService != null)
			{
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startPosition = 0;
				this.audioService.setAutoResume(false);

				final Intent intent =
					new Intent(this.audioService.getPlayAction(), null, this,
					this.audioService.getClass());

				// The service reads the track from the TRACK_INDEX extra, not from the playlist's
				// current index.
				intent.putExtra("renlevo.dutacristian.extra.TRACK_INDEX", position);

				startService(intent);

				// Clearing the view reference forces the next setTrackTitle to look the view up
				// again.
				this.trackTitleView = null;

				// If not yet connected, the same play intent is used to bind, and serviceBinding
				// keeps onStart from binding a second time.
				if (!this.serviceConnected)
				{
					this.serviceBinding = true;
					bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateNowPlaying();
				}
			}
		}
	}

	private void setCurrentTime(
		final String time)
	{
		if (this.currentTimeView == null)
		{
			this.currentTimeView = findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null)
		{
			this.currentTimeView.setText(time);
		}
	}

	private static String getEventName()
	{
		final String activityName = ACTIVITY_TYPE_FOR_ANALYTICS.toLowerCase();

		return activityName + "_event";
	}

	/**
	 * Only the three RingtoneManager types are mapped; anything else throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(
		int type)
	{
		int nameId = -1;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(nameId);
	}

	/**
	 * The last title text set, kept even when the view is missing. It is saved across recreation
	 * and compared with the no_track string to tell a real title from the placeholder.
	 */
	private String statusText;

	private void setTrackTitle(
		final String text)
	{
		this.statusText = text;
		if (this.trackTitleView == null)
		{
			this.trackTitleView = findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null)
		{
			this.trackTitleView.setText(text);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ACTIVITY_TYPE_FOR_ANALYTICS;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio56862_activity_title);
	}

	/**
	 * The parent activity classes come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Delegates to the shared static checker with the "material" style name.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Stores an empty playlist carrying this activity's id, modes and owner as the manager's
	 * current playlist, then asks the manager to fill it from the track resource arrays and save
	 * it. The result returns as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING; both stop the
	 * spinner started here.
	 */
	private void expandPlaylist()
	{
		final Intent intent = new Intent("renlevo.sampleapp.Audio56862.PlaylistManager.action.EXPAND", null,
			this.getApplicationContext(), Audio56862_PlaylistManager.class);

		final PlaylistBuilder factory = new PlaylistBuilder(this);

		factory.id = "Audio56862/playlist_3";

		factory.source = PlaylistSource.AUTOMATIC;

		factory.shuffleMode = getShuffleMode();
		factory.repeatMode = getRepeatMode();

		factory.ownerClassName = this.getClass().getName();

		// The manager reads the playlist through this static slot, so it must be set before
		// startService.
		Audio56862_PlaylistManager.setCurrentPlaylist(factory.build());

		intent.putExtra("renlevo.sampleapp.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio56862_track_files);
		intent.putExtra("renlevo.sampleapp.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio56862_track_titles);
		intent.putExtra("renlevo.sampleapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio56862_track_descriptions);
		intent.putExtra("renlevo.sampleapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio56862_track_types);
		intent.putExtra("renlevo.sampleapp.PlaylistManager.extra.FILENAME", "Audio56862_playlist.json");
		intent.putExtra("renlevo.sampleapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and swaps its playlist on later calls, then restores
	 * the scroll position and starts a cache pass. Auto-play follows once the service is bound:
	 * the requested track, or otherwise track 0 if pending, and only when the service is stopped
	 * or paused on another playlist.
	 */
	private void refreshPlaylistView()
	{
		if (this.recyclerView == null)
		{
			return;
		}

		if (this.recyclerView.getAdapter() == null)
		{
			this.recyclerView.setAdapter(
				new PlaylistAdapter(this,
					this,
					this,
					this.playlist,
					R.layout.audio_list_row_audio56862));
		}
		else
		{
			final PlaylistAdapter adapter =
				(PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(this.playlist);
			}
		}

		restoreListPosition();
		startCacheTask();

		// Automatically play the desired track

		if (this.playlist != null)
		{
			if (this.audioService != null)
			{
				// With the service not yet bound, both auto-play fields stay as they are, so
				// onServiceConnected can act on them.
				if (this.autoPlayTrack >= 0)
				{
					final boolean playlistPlaying = this.playlist
						.isSameSource(this.audioService.getPlaylist());
					if (this.audioService.isStopped()
						|| (this.audioService.isPaused()
							&& !playlistPlaying))
					{
						playTrack(this.autoPlayTrack);
					}

					this.autoPlayTrack = -1;
					this.autoPlayPending = false;
				}
				else
					if (this.autoPlayPending)
					{
						final boolean playlistPlaying = this.playlist
							.isSameSource(this.audioService.getPlaylist());
						if (this.audioService.isStopped()
							|| (this.audioService.isPaused()
								&& !playlistPlaying))
						{
							playTrack(0);
						}

						// Cleared even when nothing was played, so auto-play is tried only once.
						this.autoPlayPending = false;
					}
			}
		}
	}

	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences(AUDIO_PREFERENCES_NAME, MODE_PRIVATE);
	}

	/**
	 * getSavedRepeatMode falls back to OFF whenever preferences exist, so the playlist and service
	 * fallbacks apply only when getSharedPreferences returns null.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode repeat = getSavedRepeatMode();
		if (repeat == null)
		{
			if (this.playlist != null)
			{
				repeat = this.playlist.repeatMode;
			}
			else
				if (this.audioService != null)
				{
					repeat = this.audioService.getRepeatMode();
				}
				else
				{
					repeat = RepeatMode.OFF;
				}
		}

		return repeat;
	}

	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default.
	 */
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode shuffle = getSavedShuffleMode();
		if (shuffle == null)
		{
			if (this.playlist != null)
			{
				shuffle = this.playlist.shuffleMode;
			}
			else
				if (this.audioService != null)
				{
					shuffle = this.audioService.getShuffleMode();
				}
				else
				{
					shuffle = ShuffleMode.SEQUENTIAL;
				}
		}

		return shuffle;
	}

	private RepeatMode getSavedRepeatMode()
	{
		RepeatMode repeat = null;
		final SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			final String repeatString = prefs.getString(REPEAT_MODE_NAME,
				RepeatMode.OFF.name());

			// valueOf throws IllegalArgumentException on a saved name that matches no constant.
			repeat = RepeatMode.valueOf(repeatString);
		}

		return repeat;
	}

	private ShuffleMode getSavedShuffleMode()
	{
		ShuffleMode shuffle = null;
		final SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			final String shuffleString = prefs.getString(PLAYLIST_MODE_NAME,
				ShuffleMode.SEQUENTIAL.name());

			shuffle = ShuffleMode.valueOf(shuffleString);
		}

		return shuffle;
	}

	/**
	 * Uses the activity's own preferences (getPreferences), not the shared audio preferences; with
	 * nothing saved it scrolls to row 0.
	 */
	private void restoreListPosition()
	{
		final SharedPreferences prefs = getPreferences(0);
		if (prefs != null)
		{
			final String PLAYLIST_POSITION_KEY = "listIndex"; //$NON-NLS-1$
			final int listIndex = prefs.getInt(PLAYLIST_POSITION_KEY, 0);

			if (this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, using 0 when none is fully visible, plus the playlist's
	 * playback state name and current index. It runs in onPause and before a manual refresh.
	 */
	private void saveListPosition()
	{
		if (this.layoutManager != null)
		{
			int first = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (first == -1)
			{
				first = 0;
			}

			final SharedPreferences prefs = getPreferences(0);
			if (prefs != null)
			{
				final Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", first);

					if (this.playlist != null)
					{
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Tests ownership, not activity: it is true whenever the service's playlist comes from this
	 * playlist's source, even while paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		final boolean isPlaying =
			(this.audioService != null)
				&& (this.playlist != null)
				&& this.playlist.isSameSource(this.audioService.getPlaylist());

		return isPlaying;
	}

	/**
	 * Below Android M, writing system settings needs no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	@SuppressWarnings("deprecation")
	private boolean hasPhoneService()
	{
		final TelephonyManager telephony =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony == null)
		{
			// A phone is always assumed to be present

			return true;
		}

		// A device reporting PHONE_TYPE_NONE counts as having no phone, which hides the ringtone
		// entry and makes setRingtone refuse the ringtone type.
		final int type = telephony.getPhoneType();
		return type != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount returns false.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * With no menu item yet, the request is kept in refreshAnimating and replayed by
	 * onCreateOptionsMenu; it is also saved across recreation.
	 */
	private void startRefreshAnimation()
	{
		final MenuItem item = this.refreshItem;
		if (item != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(item);
			this.refreshAnimating = false;
		}
		else
		{
			this.refreshAnimating = true;
		}
	}

	/**
	 * Always clears the pending flag, even when the menu item does not exist.
	 */
	private void stopRefreshAnimation()
	{
		final MenuItem item = this.refreshItem;
		if (item != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(item);
		}

		this.refreshAnimating = false;
	}

	/**
	 * With this playlist owning the service, it enables the seek bar, sets its range from the
	 * duration, the title, the times and the seek listener, and starts the progress updater while
	 * playing. Otherwise it resets the bar to a disabled, empty state with the no_track title and
	 * redraws every row.
	 */
	private void updateNowPlaying()
	{
		this.seekBar = findViewById(R.id.seekbar);
		if (this.seekBar != null)
		{
			if ((this.audioService != null) && isCurrentPlaylistPlaying())
			{
				this.seekBar.setEnabled(true);

				// Until the player is prepared, only the progress is reset; range, times and title
				// keep their earlier values.
				if (this.audioService.isPrepared())
				{
					this.seekBar.setMax(this.audioService.getDuration());

					// The title is replaced only when there is no view or text yet, or when it
					// shows the placeholder, so text from NOW_PLAYING_TEXT_CHANGED broadcasts is
					// kept.
					if ((this.trackTitleView == null) || (this.statusText == null)
						|| this.statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(this.audioService.getNowPlayingText());
					}

					final int position = this.audioService.getCurrentPosition();
					if (position != -1)
					{
						this.seekBar.setProgress(position);
						setCurrentTime(TimeFormat.formatTime(position));
					}
					else
					{
						this.seekBar.setProgress(0);
						setCurrentTime("0:00"); //$NON-NLS-1$
					}

					final int total = this.audioService.getDuration();
					if (total != -1)
					{
						setTotalTime(TimeFormat.formatTime(total));
					}
					else
					{
						setTotalTime("0:00"); //$NON-NLS-1$
					}

					// Each call while playing posts a new updater run one second ahead.
					if (this.audioService.isPlaying())
					{
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				}
				else
				{
					this.seekBar.setProgress(0);
				}

				this.seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onProgressChanged(
							SeekBar seekBar,
							int progress,
							boolean fromUser)
						{
							// Only user drags seek, and only while this playlist owns the service;
							// the time label follows the drag either way.
							if (fromUser && (Audio56862.this.audioService != null))
							{
								if (Audio56862.this.isCurrentPlaylistPlaying())
								{
									Audio56862.this.audioService.seekTo(progress);
								}

								setCurrentTime(TimeFormat.formatTime(progress));
							}
						}

						@Override
						public void onStartTrackingTouch(
							SeekBar seekBar)
						{
						}

						@Override
						public void onStopTrackingTouch(
							SeekBar seekBar)
						{
						}

					});

				updatePlayPauseButtons(this.audioService.isPlaying());
			}
			else
			{
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTime("0:00"); //$NON-NLS-1$
				setTotalTime("0:00"); //$NON-NLS-1$

				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				// recyclerView is assumed to be set by onCreate here.
				final RecyclerView.Adapter< ? > adapter = this.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Publishes this playlist through the manager's static slot, then asks the manager to write it
	 * to the JSON file. The resulting PLAYLIST_SAVED broadcast changes nothing here.
	 */
	private void savePlaylist()
	{
		final Intent intent =
			new Intent("renlevo.sampleapp.Audio56862.PlaylistManager.action.SAVE", null, this,
				Audio56862_PlaylistManager.class);

		intent.putExtra("renlevo.sampleapp.PlaylistManager.extra.FILENAME", "Audio56862_playlist.json");
		Audio56862_PlaylistManager.setCurrentPlaylist(this.playlist);

		startService(intent);
	}

	/**
	 * Does nothing until the time view has been looked up; afterwards the view is left visible, so
	 * a stop halfway through a blink does not leave it hidden.
	 */
	private void stopBlinking()
	{
		if (this.blinker != null)
		{
			if (this.currentTimeView != null)
			{
				this.blinker.stop();
				this.currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onItemClick(
		int trackIndex)
	{
		// A negative index, such as a click on a row with no position, is ignored.
		if (trackIndex < 0)
		{
			return;
		}

		playTrack(trackIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds entries only for a valid position. The track info entry needs a non-null item, and
	 * the ringtone entry also needs a phone; each entry's item id is the row position.
	 */
	@Override
	public void onCreateItemContextMenu(
		ContextMenu menu,
		int position)
	{
		if ((this.playlist != null) && this.playlist.isValidIndex(position))
		{
			final AudioItem track = this.playlist.getItem(position);
			if (track != null)
			{
				menu.setHeaderTitle(track.title);
				menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.ringtoneEnabled && hasPhoneService())
			{
				menu.add(RINGTONE_PERMISSION_REQUEST_CODE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationEnabled)
			{
				menu.add(NOTIFICATION_PERMISSION_REQUEST_CODE, position, 0,
					R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmEnabled)
			{
				menu.add(ALARM_PERMISSION_REQUEST_CODE, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareEnabled)
			{
				menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}

			// The cache entries, each where its handler in onContextItemSelected applies.
			AudioCacheService.addMenuEntries(menu, position, track, this.playlist, this.audioService, this.audioCacheService);
		}
	}

	/**
	 * Only the write-settings screen's result is handled. When access was granted and a request is
	 * still pending, setSoundWithPermission resumes it and then checks the storage permission;
	 * otherwise the request is dropped.
	 */
	@Override
	public void onActivityResult(
		int requestCode,
		int resultCode,
		Intent data)
	{
		switch (requestCode)
		{
			case START_WRITE_SETTINGS_MANAGER:
				if (Audio56862.this.canWriteSettings())
				{
					if ((Audio56862.this.pendingPermissionType != -1)
						&& (Audio56862.this.pendingTrackIndex != -1))
					{
						setSoundWithPermission(Audio56862.this.pendingPermissionType,
							Audio56862.this.pendingTrackIndex);
					}
				}
				else
				{
					Audio56862.this.pendingPermissionType = -1;
					Audio56862.this.pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Called when the user clicks the system Back button
	 */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play, pause and stop go to the service as start intents. Previous and next go to the service
	 * only when this playlist owns it, and otherwise only move the local selection. Shuffle
	 * toggles between two modes and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
	 */
	@Override
	public void onClick(
		View v)
	{
		// A null view maps to id 0 and falls through to default.
		switch (v != null ? v.getId() : 0)
		{
			case R.id.play:
				if (this.audioService != null)
				{
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startPosition = 0;

					final Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
						this.audioService.getClass());

					// The index sent is the playlist's current index, or 0 when there is no
					// playlist.
					intent.putExtra("renlevo.dutacristian.extra.TRACK_INDEX", this.playlist != null ? this.playlist
						.getCurrentIndex() : 0);
					intent.putExtra("renlevo.dutacristian.extra.PLAYER_TYPE", 0);

					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (this.audioService != null)
				{
					final Intent intent = new Intent(this.audioService.getPauseAction(), null, this,
						this.audioService
							.getClass());

					startService(intent);
				}
				break;

			case R.id.stop:
				if (this.audioService != null)
				{
					final Intent intent = new Intent(this.audioService.getStopAction(), null, this,
						this.audioService
							.getClass());

					startService(intent);
				}
				break;

			case R.id.prev:
				if (isCurrentPlaylistPlaying())
				{
					final Intent intent = new Intent(this.audioService.getPreviousAction(), null, this,
						this.audioService
							.getClass());

					startService(intent);
				}
				else
					if (this.playlist != null)
					{
						// With the service on another list, only the local selection moves and the
						// rows redraw; nothing starts playing.
						this.playlist.previous();

						final RecyclerView.Adapter< ? > adapter = this.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Audio56862.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				break;

			case R.id.next:
				if (isCurrentPlaylistPlaying())
				{
					final Intent intent = new Intent(this.audioService.getNextAction(), null, this,
						this.audioService
							.getClass());

					startService(intent);
				}
				else
					if (this.playlist != null)
					{
						this.playlist.next(AdvanceReason.MANUAL);

						final RecyclerView.Adapter< ? > adapter = this.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Audio56862.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				break;

			// Any mode other than SEQUENTIAL counts as on, so the tap turns shuffle off.
			case R.id.indicator_shuffle:
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
				final RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
				break;

			default:
				break;
		}
	}

	/**
	 * The item id is the row position and the group id is the action. An id of -1 goes to super,
	 * and so does any group not handled here.
	 */
	@Override
	public boolean onContextItemSelected(
		MenuItem item)
	{
		final int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		final int groupId = item.getGroupId();
		// Track info only records the item and shows the progress dialog; onPrepareDialog starts
		// the actual load.
		if (groupId == MENU_TRACK_INFO)
		{
			if (this.playlist != null)
			{
				final AudioItem track = this.playlist.getItem(position);
				if (track != null)
				{
					this.pendingItem = track;
					showDialog(GET_TRACK_INFO_DIALOG);
				}
			}

			return true;
		}

		switch (groupId)
		{
			case RINGTONE_PERMISSION_REQUEST_CODE:
				if (this.ringtoneEnabled)
				{
					// Sound setting is a two-step permission chain: write-settings access first,
					// then the storage permission inside setSoundWithPermission.
					if (canWriteSettings())
					{
						setSoundWithPermission(RINGTONE_PERMISSION_REQUEST_CODE, position);
					}
					else
					{
						requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_CODE, position);
					}
				}
				break;

			case NOTIFICATION_PERMISSION_REQUEST_CODE:
				if (this.notificationEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, position);
					}
					else
					{
						requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST_CODE,
							position);
					}
				}
				break;

			case ALARM_PERMISSION_REQUEST_CODE:
				if (this.alarmEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(ALARM_PERMISSION_REQUEST_CODE, position);
					}
					else
					{
						requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST_CODE, position);
					}
				}
				break;

			case MENU_SHARE:
				if (this.shareEnabled)
				{
					Intent intent = null;

					if (this.playlist != null)
					{
						final AudioItem track = this.playlist.getItem(position);
						if (track != null)
						{
							String text = "";

							// The share text comes from nowPlayingText; the app-name fallback
							// applies only if that text is empty.
							final String nowPlaying = nowPlayingText(track);
							if (nowPlaying.length() > 0)
							{
								text = nowPlaying;
							}
							else
							{
								text = getString(R.string.listening_to, AppInfo.getAppName(this,
									Audio56862.this.themeId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain"); //$NON-NLS-1$
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(Audio56862.this,
								R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
								.show();
						}
					}
					else
					{
						Toast.makeText(Audio56862.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;

			case MENU_CACHE_AND_PLAY:
				if (this.playlist != null)
				{
					final AudioItem track = this.playlist.getItem(position);
					if ((track != null) && track.isDownloadable() && !track.trackType.isLiveStream())
					{
						// Every PendingIntent gets its own request code. Intents that differ only
						// in extras match the same PendingIntent, and without FLAG_UPDATE_CURRENT an existing one
						// would be reused with its old extras.
						final int playRequestCode = RequestCodes.next();
						// Captured into locals before the intents are built, so later changes to
						// the fields do not affect these intents.
						final Playlist cacheList = Audio56862.this.playlist;
						final String trackTitle = track.title;
						final Intent autoPlayIntent = new Intent("renlevo.dutacristian.audio.action.PLAY",
							null, Audio56862.this, AudioService.class);

						autoPlayIntent.putExtra("renlevo.dutacristian.extra.TRACK_INDEX", position);
						autoPlayIntent.putExtra("renlevo.dutacristian.extra.PLAYER_TYPE", 0);

						if (cacheList != null)
						{
							autoPlayIntent.putExtra("renlevo.dutacristian.extra.PLAYLIST_ID",
								cacheList.id);
						}

						autoPlayIntent.putExtra("renlevo.dutacristian.extra.PLAYLIST_MANAGER_PREFIX",
							Audio56862_PlaylistManager.getPrefix());
						if (trackTitle != null && !trackTitle.isEmpty())
						{
							autoPlayIntent.putExtra("renlevo.dutacristian.extra.TITLE", trackTitle);
						}

						// The load intent is wrapped in its own PendingIntent, with another fresh
						// request code, and travels as the PLAYLIST_LOAD_INTENT extra of the play
						// intent.
						final Intent autoLoadIntent =
							Audio56862_PlaylistManager.createLoadIntent(Audio56862.this,
								"Audio56862_playlist.json");
						autoPlayIntent.putExtra("renlevo.dutacristian.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(Audio56862.this,
								RequestCodes.next(),
								autoLoadIntent, PendingIntent.FLAG_IMMUTABLE));

						final PendingIntent autoPlayPendingIntent =
							PendingIntent.getService(Audio56862.this, playRequestCode,
								autoPlayIntent, PendingIntent.FLAG_IMMUTABLE);
						if (autoPlayPendingIntent != null)
						{
							// With the cache service bound the download is requested directly;
							// otherwise a DOWNLOAD intent starts the service with the same uri,
							// auto-play flag and play intent.
							if (Audio56862.this.audioCacheService != null)
							{
								Audio56862.this.audioCacheService.download(track.uri,
									false, true, autoPlayPendingIntent);
							}
							else
							{
								final Intent downloadIntent =
									new Intent("renlevo.johndoe.AudioCache.action.DOWNLOAD",
										null,
										Audio56862.this
											.getApplicationContext(),
										AudioCacheService.class);

								downloadIntent.putExtra("renlevo.johndoe.extra.FROM_URI",
									track.uri);
								downloadIntent.putExtra("renlevo.johndoe.extra.AUTOPLAY",
									true);
								downloadIntent.putExtra("renlevo.johndoe.extra.AUTOPLAY_INTENT",
									autoPlayPendingIntent);
								Audio56862.this.startService(downloadIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(
								Audio56862.this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case MENU_CACHE:
				if (this.playlist != null)
				{
					final AudioItem track = this.playlist.getItem(position);
					if ((track != null) && track.isDownloadable() && !track.trackType.isLiveStream())
					{
						// With the cache service unbound, a DOWNLOAD intent with auto-play off
						// starts it; when it is bound, downloadDefault is called.
						if (this.audioCacheService == null)
						{
							final Intent downloadIntent =
								new Intent("renlevo.johndoe.AudioCache.action.DOWNLOAD",
									null, Audio56862.this.getApplicationContext(),
									AudioCacheService.class);

							downloadIntent.putExtra("renlevo.johndoe.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("renlevo.johndoe.extra.AUTOPLAY", false);
							Audio56862.this.startService(downloadIntent);
						}
						else
						{
							this.audioCacheService.downloadDefault(track.uri);
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; with it unbound the entry does nothing.
			case MENU_CANCEL_CACHE:
				if ((this.playlist != null) && (this.audioCacheService != null))
				{
					final AudioItem track = this.playlist.getItem(position);
					if (track != null)
					{
						this.audioCacheService.cancelDownload(track.uri);
					}
				}
				break;

			case MENU_PLAY:
			case MENU_PLAY_ANYWAY:
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when the row is the current track of the playlist the
			// service holds; for any other row they do nothing.
			case MENU_PAUSE:
				if ((this.audioService != null) && (this.playlist != null)
					&& this.playlist.isSameSource(this.audioService.getPlaylist())
					&& this.playlist.isCurrentIndex(position))
				{
					this.audioService.startPosition = 0;
					this.audioService.setAutoResume(false);

					final Intent intent = new Intent(this.audioService.getPauseAction(), null, this,
						this.audioService
							.getClass());

					startService(intent);
				}
				break;

			case MENU_STOP:
				if ((this.audioService != null) && (this.playlist != null)
					&& this.playlist.isSameSource(this.audioService.getPlaylist())
					&& this.playlist.isCurrentIndex(position))
				{
					this.audioService.startPosition = 0;
					this.audioService.setAutoResume(false);

					final Intent intent =
						new Intent(this.audioService.getStopAction(), null,
						this, this.audioService.getClass());

					startService(intent);
				}
				break;

			// Sets the stored resume value under the track's key to 0. For the row playing in the
			// service it also seeks to 0 and disables auto-resume. Rows redraw only when something
			// changed.
			case MENU_RESET_POSITION:
				if ((this.audioService != null) && (this.playlist != null))
				{
					boolean contentChanged = false;

					if (this.playlist.isSameSource(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(position))
					{
						this.audioService.startPosition = 0;
						this.audioService.setAutoResume(false);
						this.audioService.seekTo(0);

						if (this.audioCacheService != null)
						{
							this.audioCacheService.setItemValue(this.playlist.getTrackKey(position), 0);
						}

						contentChanged = true;
					}
					else
						if (this.audioCacheService != null)
						{
							this.audioCacheService.setItemValue(this.playlist.getTrackKey(position), 0);

							contentChanged = true;
						}

					if (contentChanged)
					{
						final RecyclerView.Adapter< ? > adapter =
							this.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deletion works whether or not the cache service is bound: directly when bound,
			// otherwise through a DELETE intent.
			case MENU_DELETE_CACHED:
				if (this.playlist != null)
				{
					final AudioItem track = this.playlist.getItem(position);
					if (track != null)
					{
						if (this.audioCacheService == null)
						{
							final Intent deleteIntent = new Intent("renlevo.johndoe.AudioCache.action.DELETE",
								null, Audio56862.this.getApplicationContext(),
								AudioCacheService.class);

							deleteIntent.putExtra("renlevo.johndoe.extra.FROM_URI", track.uri);
							Audio56862.this.startService(deleteIntent);
						}
						else
						{
							this.audioCacheService.deleteItem(track.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Inflates the controls, wires the buttons and list, restores saved state, reads the auto-play
	 * request, then obtains the playlist: built at once, loaded or expanded by the manager, or
	 * left to the manager when it is already busy. Ends by loading the banner and applying theme
	 * colors.
	 */
	@Override
	public void onCreate(
		Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio56862_activity_title);

		final ViewStub musicControlsStub = findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated controls keep the id from their own layout.
			musicControlsStub.setInflatedId(View.NO_ID);

			final View loadedView = musicControlsStub.inflate();
			if (loadedView == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null)
		{
			this.playButton = findViewById(R.id.play);
		}

		if (this.playButton != null)
		{
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null)
		{
			this.pauseButton = findViewById(R.id.pause);
		}

		if (this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener(this);
		}

		final ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		final ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain this view; later code dereferences it without checks.
		this.recyclerView = findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);

		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.themeId == -1)
		{
			this.themeId = AppInfo.getThemeIndex(this);
		}

		boolean showingInfo = false;
		// The info dialog's text, the bad url and the refresh flags come back from the saved
		// state. A restored pendingItem means a fetch was in progress.
		if (savedInstanceState != null)
		{
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			this.lastBadUrl = savedInstanceState.getString("LastBad7Html");

			this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null)
			{
				showingInfo = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
			{
				setTrackTitle(this.statusText);
			}

			this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		final Intent intent = getIntent();
		if (intent != null)
		{
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Example: a fresh launch from the launcher gives true; recreation after rotation
		// (non-null saved state) or a launch from the notification gives false.
		this.autoPlayPending = (savedInstanceState == null) && !fromNotification;

		// When the manager is already loading or expanding, no new request is sent; the result
		// still arrives through the receiver registered in onStart.
		final boolean loadingOrExpanding = Audio56862_PlaylistManager.isLoadingOrExpanding(this);
		if (!loadingOrExpanding)
		{
			this.playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Audio56862_track_types,
				R.array.Audio56862_track_files);
			if (this.playlistExpandable)
			{
				this.needRefresh = true;
				// 1000 * 60 * 60 * 24 is 86,400,000 ms, one day, which still fits in an int before
				// widening; while the info dialog is up or being fetched, 0 is passed instead.
				final long maxPlaylistAge = (this.showingTrackInfo || showingInfo) ? 0 : 1000
					* 60 * 60 * 24;
				loadPlaylist(maxPlaylistAge);
			}
			else
			{
				// A playlist that needs no expanding is built straight from the arrays and shown
				// at once.
				final PlaylistBuilder factory = new PlaylistBuilder(this);
				factory.id = "Audio56862/playlist_3";
				final PlaylistBuilder builder = factory.fromResources(
					this,
					R.array.Audio56862_track_files,
					R.array.Audio56862_track_titles,
					R.array.Audio56862_track_descriptions,
					R.array.Audio56862_track_types);

				builder.source = PlaylistSource.AUTOMATIC;

				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();

				builder.ownerClassName = this.getClass().getName();

				this.playlist = builder.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// Update the expandable flag in order to enable the refresh
			// action

			if (savedInstanceState == null)
			{
				this.needRefresh = this.playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio56862_track_types,
					R.array.Audio56862_track_files);
			}

			// A restored activity keeps its saved refresh flags; the spinner restarts only while
			// an expansion is running.
			if (Audio56862_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Volume keys then adjust the music stream while this activity is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout bannerView = findViewById(R.id.contentAdLayout);

		AdManager.loadBanner(this, bannerView);

		final Display defaultDisplay =
			((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
		{
			this.lastRotation = defaultDisplay.getRotation();
		}

		applyThemeColors(-1);
	}

	/**
	 * The info dialog inflates a fresh trackInfoView, and OK or cancel clears showingTrackInfo.
	 * Cancelling the progress dialog cancels the loader and removes the dialog, so the next
	 * showDialog creates and prepares a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(
		int dialogId)
	{
		Dialog dialog;

		switch (dialogId)
		{
			case TRACK_INFO_DIALOG:
				this.trackInfoView =
					LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which)
							{
								Audio56862.this.showingTrackInfo = false;
							}
						})
					.setOnCancelListener(
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								Audio56862.this.showingTrackInfo = false;
							}
						})
					.create();
				break;

			case GET_TRACK_INFO_DIALOG:
				final ProgressDialog infoDialog = new ProgressDialog(this);
				dialog = infoDialog;
				infoDialog.setMessage(getString(R.string.getting_track_info));
				infoDialog.setIndeterminate(true);

				infoDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(
							DialogInterface dialogInterface)
						{
							// With no loader running, cancelling leaves the dialog and pendingItem
							// as they are.
							if (Audio56862.this.infoTask != null)
							{
								Audio56862.this.infoTask.cancel(true);
								Audio56862.this.infoTask = null;
								Audio56862.this.pendingItem = null;

								Audio56862.this.removeDialog(GET_TRACK_INFO_DIALOG);
							}
						}
					});
				break;

			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}

		return dialog;
	}

	private MenuItem refreshItem;
	private boolean refreshAnimating;

	private boolean needRefresh;

	/**
	 * Share is pinned to the toolbar when enabled. Refresh is kept only when needRefresh is set,
	 * which happens for expandable playlists, and a spinner requested earlier is started once the
	 * item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(
		Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.shareMenuEnabled)
		{
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (this.needRefresh)
		{
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.refreshAnimating)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			this.refreshItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		final LinearLayout bannerView = findViewById(R.id.contentAdLayout);

		AdManager.loadBanner(this, bannerView);
	}

	/**
	 * Cancels any info loader and drops the service reference; unbinding has already happened in
	 * onStop.
	 */
	@Override
	public void onDestroy()
	{
		if (this.infoTask != null)
		{
			this.infoTask.cancel(true);
			this.infoTask = null;
		}

		this.pendingItem = null;

		this.audioService = null;

		super.onDestroy();
	}

	/**
	 * Each case sets handled, and only unhandled items reach super. The shuffle items change the
	 * mode but still report unhandled, so super also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(
		MenuItem menuItem)
	{
		final int itemId = menuItem.getItemId();
		boolean handled = true;

		switch (itemId)
		{
			case R.id.goto_current_track:
				Toast.makeText(Audio56862.this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
				break;

			case R.id.refresh:
				// The scroll position is saved before the list is replaced, so the restore in
				// refreshPlaylistView brings the user back to the same row.
				saveListPosition();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.repeat_mode_all:
				if (this.playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_off:
				if (this.playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (this.playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}
				break;

			// Shares the service's now-playing text and uri when its player is prepared, otherwise
			// the local current item, and otherwise a generic line with the app name.
			case R.id.share:
			{
				String shareText = "";
				if ((this.audioService != null) && this.audioService.isPrepared())
				{
					// Show the currently playing track info
					final String nowPlaying = this.audioService.getNowPlayingText();
					if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, nowPlaying);
					}

					final AudioItem currentItem = this.audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.hasShareableUri())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}

						shareText += currentItem.uri;
					}
				}
				else
					if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
					{
						shareText = nowPlayingText(this.playlist.getCurrentItem());
					}

				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this,
						this.themeId));
				}

				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain"); //$NON-NLS-1$
				intent.putExtra(Intent.EXTRA_TEXT, shareText);

				startActivity(intent);
				break;
			}

			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
				if (this.audioService != null)
				{
					final Intent intent =
						new Intent(this.audioService.getStopAction(), null,
						this, this.audioService.getClass());

					startService(intent);
				}
				break;

			default:
				handled = false;
				break;
		}

		// The || short-circuits, so super runs only for items left unhandled.
		return handled || super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Saved on every pause, so the scroll position and current track survive leaving the
		// activity.
		saveListPosition();

		this.retainingInstance = false;
	}

	/**
	 * Runs before each showing. For the info dialog it fills each section and hides the heading,
	 * line and text of any empty one. For the progress dialog it starts the loader that suits the
	 * track; each loader reports back through showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(
		int dialogId,
		Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);

		switch (dialogId)
		{
			case TRACK_INFO_DIALOG:
				if (this.showingTrackInfo)
				{
					if (this.trackInfoView != null)
					{
						final TextView titleText = this.trackInfoView
							.findViewById(R.id.title_text);
						if (titleText != null)
						{
							// An empty title is replaced by the track_has_no_title string.
							if ((this.trackInfoTitle == null)
								|| (this.trackInfoTitle.length() <= 0))
							{
								titleText.setText(getString(R.string.track_has_no_title));
							}
							else
							{
								titleText.setText(this.trackInfoTitle);
							}
						}

						final View artistHeading = this.trackInfoView
							.findViewById(R.id.artist_heading);
						final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
						final TextView artistText = this.trackInfoView
							.findViewById(R.id.artist_text);
						if ((this.trackInfoArtist == null)
							|| (this.trackInfoArtist.length() <= 0))
						{
							if (artistHeading != null)
							{
								artistHeading.setVisibility(View.GONE);
							}

							if (artistLine != null)
							{
								artistLine.setVisibility(View.GONE);
							}

							if (artistText != null)
							{
								artistText.setVisibility(View.GONE);
							}
						}
						else
						{
							if (artistHeading != null)
							{
								artistHeading.setVisibility(View.VISIBLE);
							}

							if (artistLine != null)
							{
								artistLine.setVisibility(View.VISIBLE);
							}

							if (artistText != null)
							{
								artistText.setText(this.trackInfoArtist);
								artistText.setVisibility(View.VISIBLE);
							}
						}

						final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
						final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
						final TextView albumText = this.trackInfoView
							.findViewById(R.id.album_text);
						if ((this.trackInfoAlbum == null)
							|| (this.trackInfoAlbum.length() <= 0))
						{
							if (albumHeading != null)
							{
								albumHeading.setVisibility(View.GONE);
							}

							if (albumLine != null)
							{
								albumLine.setVisibility(View.GONE);
							}

							if (albumText != null)
							{
								albumText.setVisibility(View.GONE);
							}
						}
						else
						{
							if (albumHeading != null)
							{
								albumHeading.setVisibility(View.VISIBLE);
							}

							if (albumLine != null)
							{
								albumLine.setVisibility(View.VISIBLE);
							}

							if (albumText != null)
							{
								albumText.setText(this.trackInfoAlbum);
								albumText.setVisibility(View.VISIBLE);
							}
						}

						final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
						final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
						final TextView yearText = this.trackInfoView
							.findViewById(R.id.year_text);
						if ((this.trackInfoYear == null)
							|| (this.trackInfoYear.length() <= 0))
						{
							if (yearHeading != null)
							{
								yearHeading.setVisibility(View.GONE);
							}

							if (yearLine != null)
							{
								yearLine.setVisibility(View.GONE);
							}

							if (yearText != null)
							{
								yearText.setVisibility(View.GONE);
							}
						}
						else
						{
							if (yearHeading != null)
							{
								yearHeading.setVisibility(View.VISIBLE);
							}

							if (yearLine != null)
							{
								yearLine.setVisibility(View.VISIBLE);
							}

							if (yearText != null)
							{
								yearText.setText(this.trackInfoYear);
								yearText.setVisibility(View.VISIBLE);
							}
						}

						final View shoutcastHeading = this.trackInfoView
							.findViewById(R.id.shoutcast_heading);
						final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
						final TextView shoutcastText = this.trackInfoView
							.findViewById(R.id.shoutcast_text);
						if ((this.trackInfoShoutcast == null)
							|| (this.trackInfoShoutcast.length() <= 0))
						{
							if (shoutcastHeading != null)
							{
								shoutcastHeading.setVisibility(View.GONE);
							}

							if (shoutcastLine != null)
							{
								shoutcastLine.setVisibility(View.GONE);
							}

							if (shoutcastText != null)
							{
								shoutcastText.setVisibility(View.GONE);
							}
						}
						else
						{
							if (shoutcastHeading != null)
							{
								shoutcastHeading.setVisibility(View.VISIBLE);
							}

							if (shoutcastLine != null)
							{
								shoutcastLine.setVisibility(View.VISIBLE);
							}

							if (shoutcastText != null)
							{
								shoutcastText.setText(this.trackInfoShoutcast);
								shoutcastText.setVisibility(View.VISIBLE);
							}
						}

						final View descriptionHeading = this.trackInfoView
							.findViewById(R.id.description_heading);
						final View descriptionLine = this.trackInfoView
							.findViewById(R.id.description_line);
						final TextView descriptionText = this.trackInfoView
							.findViewById(R.id.description_text);
						if ((this.trackInfoDescription == null)
							|| (this.trackInfoDescription.length() <= 0))
						{
							if (descriptionHeading != null)
							{
								descriptionHeading.setVisibility(View.GONE);
							}

							if (descriptionLine != null)
							{
								descriptionLine.setVisibility(View.GONE);
							}

							if (descriptionText != null)
							{
								descriptionText.setVisibility(View.GONE);
							}
						}
						else
						{
							if (descriptionHeading != null)
							{
								descriptionHeading.setVisibility(View.VISIBLE);
							}

							if (descriptionLine != null)
							{
								descriptionLine.setVisibility(View.VISIBLE);
							}

							if (descriptionText != null)
							{
								descriptionText.setText(this.trackInfoDescription);
								descriptionText.setVisibility(View.VISIBLE);

								// Restore the saved scroll position
								final ScrollView scrollView = this.trackInfoView
									.findViewById(R.id.scrollview);
								if (scrollView != null)
								{
									// The scroll is posted so it runs after layout, when the
									// scroll view has its content height.
									scrollView.post(
										new Runnable() {

											@Override
											public void run()
											{
												scrollView.scrollTo(
													0,
													Audio56862.this.trackInfoScrollY);
											}
										});
								}
							}
						}
					}
				}
				break;

			case GET_TRACK_INFO_DIALOG:
			{
				final AudioItem item = this.pendingItem;
				if (item != null)
				{
					// Live streams are queried as a stream unless their uri matches lastBadUrl, in
					// which case an empty result is shown at once without any network call.
					if (item.trackType.isLiveStream())
					{
						if (isNotLastBadUrl(item.uri))
						{
							this.pendingItem = item;

							final Audio56862StreamInfoCallback listener = new Audio56862StreamInfoCallback(this, item);

							final StreamInfoLoader streamTask = new StreamInfoLoader(listener);
							this.infoTask = streamTask;
							streamTask.execute(item.uri);
							return;
						}

						showTrackInfo(item, DownloadResult.empty());
						return;
					}

					// Non-stream tracks use the track callback: assets are read from the APK, and
					// everything else by uri.
					this.pendingItem = item;

					final Audio56862TrackInfoCallback listener = new Audio56862TrackInfoCallback(this, item);

					if (item.isAsset())
					{
						final AssetInfoTask assetTask = new AssetInfoTask(listener);
						this.infoTask = assetTask;
						try
						{
							// The path is relative to the assets directory
							final String uri = item.uri;
							final String folder = this.playlist != null ? this.playlist.audioFolder : null;
							// Asset paths are relative to the assets directory and prefixed with
							// the playlist folder. For example, folder "music" and uri "a.mp3"
							// open "music/a.mp3"; a null or empty folder opens "a.mp3". A dialog
							// restored before an expandable playlist has arrived has no folder.
							final String path = (folder != null) && !"".equals(folder) ? folder + "/" + uri : uri;

							// openFd throws IOException when the asset cannot be opened as a
							// descriptor, which sends control to the catch below.
							assetTask.execute(getAssets().openFd(path));
							return;
						}
						catch (final IOException e)
						{
							// On failure, the state is cleared and the fallback runnable is
							// posted, so the progress dialog does not stay up.
							e.printStackTrace();

							this.infoTask = null;
							this.pendingItem = null;

							if (this.handler != null)
							{
								this.handler.post(new Audio56862ItemInfoRunnable(this, item));
							}
							return;
						}
					}

					final RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
					this.infoTask = remoteTask;
					remoteTask.execute(item.uri);
					return;
				}

				// Reached only with no pending item, for example when nothing was recorded; the
				// failure runnable is posted instead.
				if (this.handler != null)
				{
					this.handler.post(new Audio56862InfoFailureRunnable(this));
				}
				break;
			}

			default:
				break;
		}
	}

	/**
	 * Ticks the submenu entries that match the current modes; any repeat mode other than ONE_TRACK
	 * and ALL_TRACKS ticks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(
		Menu menu)
	{
		// Select the desired shuffle mode

		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			final SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				final MenuItem modeItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		// Select the desired repeat mode

		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			final SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				int itemId = R.id.repeat_mode_off;

				final RepeatMode repeat = getRepeatMode();
				switch (repeat)
				{
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				final MenuItem modeItem = subMenu.findItem(itemId);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		String permissions[],
		int[] grantResults)
	{
		switch (requestCode)
		{
			case RINGTONE_PERMISSION_REQUEST_CODE:
				// The request code equals the type stored earlier, and the track comes from
				// pendingTrackIndex; a denial only falls through to the reset below.
				if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case NOTIFICATION_PERMISSION_REQUEST_CODE:
				if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case ALARM_PERMISSION_REQUEST_CODE:
				if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is dropped after every outcome, including denial and unrelated
		// codes.
		this.pendingPermissionType = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * For expandable playlists, the manager's last status picks the reload: EXPANDED expands
	 * again, SAVED loads with a one-day (86,400,000 ms) max age, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (this.playlistExpandable)
		{
			final long maxPlaylistAge = 1000 * 60 * 60 * 24;

			AdManager.resetAds();

			final PlaylistStatus playlistStatus = Audio56862_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else
				if (playlistStatus == PlaylistStatus.SAVED)
				{
					loadPlaylist(maxPlaylistAge);
				}
		}
	}

	@Override
	protected void onRestoreInstanceState(
		Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that the instance is being retained; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the same keys that onCreate reads. The scroll offset is read only while the info
	 * dialog is showing; otherwise the last stored value is not written.
	 */
	@Override
	public void onSaveInstanceState(
		Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (this.pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}

		outState.putString("LastBad7Html", this.lastBadUrl);

		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo)
		{
			if (this.trackInfoView != null)
			{
				final View scrollView = this.trackInfoView
					.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					this.trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
		outState.putBoolean("NeedRefreshAction", this.needRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds the audio service with a START intent rather than starting it, binds the cache
	 * service, registers the four local receivers, then refreshes the bar. Each step checks its
	 * own flag or field, so a second onStart without onStop repeats none of them.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// playerType is refreshed from the podcast preferences on every start.
		this.playerType = PodcastPreferences.getPlayerType(this);

		if (!this.serviceConnected)
		{
			if (!this.serviceBinding)
			{
				this.serviceBinding = true;

				final Intent intent =
					new Intent("renlevo.dutacristian.audio.action.START", null,
					this, AudioService.class);

				intent.putExtra("renlevo.dutacristian.extra.PLAYER_TYPE", 0);

				bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// cacheBound takes bindService's return value, so a failed bind is retried on the next
		// start.
		if (!this.cacheBound)
		{
			this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection,
				Context.BIND_AUTO_CREATE);
		}

		if (this.audioServiceReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("renlevo.dutacristian.broadcast.STATE_CHANGED");
			intentFilter.addAction("renlevo.dutacristian.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("renlevo.dutacristian.broadcast.POSITION_CHANGED");
			intentFilter.addAction("renlevo.dutacristian.broadcast.TRACK_CHANGED");
			intentFilter.addAction("renlevo.dutacristian.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
			{
				this.localBroadcast.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}

		if (this.setRingtoneReceiver == null)
		{
			final IntentFilter intentFilter =
				new IntentFilter("renlevo.dutacristian.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("renlevo.dutacristian.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null)
			{
				this.localBroadcast.registerReceiver(this.setRingtoneReceiver, intentFilter);
			}
		}

		if (this.playlistManagerReceiver == null)
		{
			final IntentFilter intentFilter =
				new IntentFilter("renlevo.sampleapp.Audio56862.PlaylistManager.broadcast.PLAYLIST_LOADED");

			intentFilter.addAction("renlevo.sampleapp.Audio56862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("renlevo.sampleapp.Audio56862.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("renlevo.sampleapp.Audio56862.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("renlevo.sampleapp.Audio56862.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null)
			{
				this.localBroadcast.registerReceiver(this.playlistManagerReceiver, intentFilter);
			}
		}

		if (this.cacheReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("renlevo.johndoe.AudioCache.broadcast.LOADED");
			intentFilter.addAction("renlevo.johndoe.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.cacheReceiver = new AudioCacheServiceReceiver();
			this.localBroadcast.registerReceiver(this.cacheReceiver, intentFilter);
		}

		updateNowPlaying();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache pass, unbinds both services, unregisters all receivers, drops cached views and stops
	 * the spinner.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (this.playlistExpandable)
		{
			if (!Audio56862_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (this.cacheTask != null)
		{
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		// An unfinished bind is also undone, because bindService has already registered the
		// connection.
		if (this.serviceConnected || this.serviceBinding)
		{
			unbindService(this.audioConnection);
			this.serviceConnected = false;
			this.serviceBinding = false;
		}

		if (this.cacheBound)
		{
			unbindService(this.cacheConnection);
			this.cacheBound = false;
		}

		if (this.audioServiceReceiver != null)
		{
			this.localBroadcast.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null)
		{
			this.localBroadcast.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null)
		{
			this.localBroadcast.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		if (this.cacheReceiver != null)
		{
			this.localBroadcast.unregisterReceiver(this.cacheReceiver);
			this.cacheReceiver = null;
		}

		// The cached views are dropped, so the next lookup fetches them again.
		this.trackTitleView = null;
		this.seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * The layout is supplied through the base class's content-view hook.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * A light color other than -1 becomes the controls' background. The dark color is passed to
	 * applyThemeColors, where -1 means the toolbar theme is used instead.
	 */
	@Override
	protected void onToolbarSwatchReady(
		final int lightIntrinsicColor,
		final int darkIntrinsicColor)
	{
		if (lightIntrinsicColor != -1)
		{
			this.toolbarColor = lightIntrinsicColor;

			final LinearLayout musicControls =
				findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(darkIntrinsicColor);
	}

	/**
	 * Listens for the two actions registered in onStart; neither branch changes the activity's
	 * state.
	 */
	public class SetRingtoneReceiver
		extends
			BroadcastReceiver
	{
		@Override
		public void onReceive(
			Context context,
			Intent intent)
		{
			final String action = intent.getAction();
			if ("renlevo.dutacristian.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else
				if ("renlevo.dutacristian.SetRingtoneService.ERROR".equals(action))
				{
				}
		}
	}

	/**
	 * This broadcast receiver handles the playlist manager service broadcasts
	 */
	public class PlaylistManagerReceiver
		extends
			BroadcastReceiver
	{
		/**
		 * Handles the playlist manager's answers: a loaded or expanded list replaces the local
		 * one, a missing saved list starts an expansion, and an expansion error stops the spinner.
		 */
		@Override
		public void onReceive(
			Context context,
			Intent intent)
		{
			final String action = intent.getAction();

			if ("renlevo.sampleapp.Audio56862.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the list is replaced. It is false when no service is bound or the
				// service holds a list from another source, and true when the service has no list
				// or one from this source.
				boolean playlistPlaying = true;
				if ((Audio56862.this.audioService == null)
					|| ((Audio56862.this.audioService.getPlaylist() != null)
						&& !Audio56862.this.audioService.getPlaylist().isSameSource(Audio56862.this.playlist)))
				{
					playlistPlaying = false;
				}

				// The modes are read before the new list is installed, so the saved preferences
				// override whatever the loaded file holds.
				final RepeatMode oldRepeat = getRepeatMode();
				final ShuffleMode oldShuffle = getShuffleMode();

				final Playlist playlist = Audio56862_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Audio56862.this.playlist = playlist;

					Audio56862.this.playlist.repeatMode = oldRepeat;
					Audio56862.this.playlist.shuffleMode = oldShuffle;

					syncWithServicePlaylist(Audio56862.this.playlist);

					refreshPlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The loaded list is saved straight back, with the modes chosen here.
					savePlaylist();

					// playlistPlaying is only true with a bound service, so audioService is
					// non-null here.
					if (playlistPlaying)
					{
						Audio56862.this.audioService.setPlaylist(Audio56862.this.playlist);
						Audio56862.this.audioService.startPosition = 0;
					}

					updateNowPlaying();

					if (Audio56862.this.audioService != null)
					{
						if (isCurrentPlaylistPlaying())
						{
							if (Audio56862.this.audioService.getPlaybackState() == PlaybackState.Paused)
							{
								if (Audio56862.this.blinker != null)
								{
									Audio56862.this.blinker.start();
								}
							}
						}
					}
				}
			}
			else
				if ("renlevo.sampleapp.Audio56862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				{
					// No usable saved list, so the list is rebuilt from the track resources.
					expandPlaylist();
				}
				else
					if ("renlevo.sampleapp.Audio56862.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
					{
						// Same replacement as PLAYLIST_LOADED, without the save, the bar refresh
						// or the blink, and followed by stopping the spinner.
						boolean playlistPlaying = true;
						if ((Audio56862.this.audioService == null)
							|| ((Audio56862.this.audioService.getPlaylist() != null)
								&& !Audio56862.this.audioService.getPlaylist().isSameSource(Audio56862.this.playlist)))
						{
							playlistPlaying = false;
						}

						final RepeatMode oldRepeat = getRepeatMode();
						final ShuffleMode oldShuffle = getShuffleMode();

						final Playlist playlist = Audio56862_PlaylistManager.getCurrentPlaylist();
						if (playlist != null)
						{
							Audio56862.this.playlist = playlist;

							Audio56862.this.playlist.repeatMode = oldRepeat;
							Audio56862.this.playlist.shuffleMode = oldShuffle;

							syncWithServicePlaylist(Audio56862.this.playlist);

							refreshPlaylistView();

							updateShuffleIcon(getShuffleMode());
							updateRepeatIcon(getRepeatMode());

							if (playlistPlaying)
							{
								Audio56862.this.audioService.setPlaylist(Audio56862.this.playlist);
								Audio56862.this.audioService.startPosition = 0;
							}
						}

						// Stop the progress spinner animation
						stopRefreshAnimation();
					}
					else
						if ("renlevo.sampleapp.Audio56862.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
						{
						}
						else
							if ("renlevo.sampleapp.Audio56862.PlaylistManager.broadcast.ERROR".equals(action))
							{
								final String statusString =
									intent.getStringExtra("renlevo.sampleapp.PlaylistManager.extra.STATUS");
								if (statusString != null)
								{
									// valueOf throws IllegalArgumentException on a status name it
									// does not know.
									final PlaylistStatus status =
										PlaylistStatus.valueOf(statusString);
									switch (status)
									{
										case ERROR_EXPANDING:
											// Stop the spinner but keep the old entries
											stopRefreshAnimation();
											break;

										default:
											break;
									}
								}
							}
		}
	}

	// Cache service interface
	public class AudioCacheServiceReceiver
		extends
			BroadcastReceiver
	{
		@Override
		public void onReceive(
			Context context,
			Intent intent)
		{
			// The index has loaded: reconcile it with the list; any entry change: redraw the rows.
			if ("renlevo.johndoe.AudioCache.broadcast.LOADED".equals(intent.getAction()))
			{
				startCacheTask();
			}
			else
				if ((Audio56862.this.recyclerView != null) && (Audio56862.this.recyclerView.getAdapter() != null))
				{
					Audio56862.this.recyclerView.getAdapter().notifyDataSetChanged();
				}
		}
	}

	// Audio service interface
	public class AudioServiceReceiver
		extends
			BroadcastReceiver
	{
		/**
		 * Every service broadcast is ignored unless this playlist owns the service, so another
		 * activity's playback leaves this bar untouched.
		 */
		@Override
		public void onReceive(
			Context context,
			Intent intent)
		{
			final String action = intent.getAction();

			if (!isCurrentPlaylistPlaying())
			{
				return;
			}

			if ("renlevo.dutacristian.broadcast.STATE_CHANGED".equals(action))
			{
				final String value = intent.getStringExtra("renlevo.dutacristian.extra.STATE");
				intent.getIntExtra("renlevo.dutacristian.extra.PLAYER_TYPE", 0);

				final PlaybackState state = PlaybackState.valueOf(value);
				switch (state)
				{
					// Preparing shows the pause button and resets the progress before the new
					// track's duration is known.
					case Preparing:
						if (Audio56862.this.audioService != null)
						{
							setTrackTitle(Audio56862.this.audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();

						if (Audio56862.this.seekBar != null)
						{
							Audio56862.this.seekBar.setProgress(0);
						}

						setCurrentTime("0:00"); //$NON-NLS-1$
						break;

					// Stopped resets the bar, and blanks a real title while keeping the
					// placeholder.
					case Stopped:
						if (Audio56862.this.seekBar == null)
						{
							Audio56862.this.seekBar = findViewById(R.id.seekbar);
						}

						if (Audio56862.this.seekBar != null)
						{
							Audio56862.this.seekBar.setProgress(0);
						}

						setCurrentTime("0:00"); //$NON-NLS-1$

						updatePlayPauseButtons(false);
						stopBlinking();

						if ((Audio56862.this.statusText != null)
							&& !Audio56862.this.statusText
								.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					// Playing re-runs updateNowPlaying, which sets the range and times and
					// restarts the progress updater.
					case Playing:
						updateNowPlaying();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Paused shows the play button and starts the blink on the elapsed time.
					case Paused:
						updatePlayPauseButtons(false);

						if (Audio56862.this.blinker != null)
						{
							Audio56862.this.blinker.start();
						}
						break;

					default:
						break;
				}

				// Every state change redraws the rows so their status icons follow the player.
				final RecyclerView.Adapter< ? > adapter = Audio56862.this.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
				if ("renlevo.dutacristian.broadcast.POSITION_CHANGED".equals(action))
				{
					// The SEEK_POSITION extra defaults to 0 when absent.
					if (Audio56862.this.seekBar != null)
					{
						final int seekPosition =
							intent.getIntExtra("renlevo.dutacristian.extra.SEEK_POSITION", 0);
						Audio56862.this.seekBar.setProgress(seekPosition);

						setCurrentTime(TimeFormat.formatTime(seekPosition));
					}
				}
				else
					if ("renlevo.dutacristian.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
					{
						// Empty text becomes the placeholder. A real title arriving while the
						// service is stopped, with a real title already shown, is blanked,
						// matching the Stopped case.
						String value = intent.getStringExtra("renlevo.dutacristian.extra.NOW_PLAYING_TEXT");
						if ((value == null)
							|| (value.length() == 0))
						{
							value = getString(R.string.no_track);
						}
						else
							if ((Audio56862.this.audioService != null)
								&& (Audio56862.this.audioService.getPlaybackState() == PlaybackState.Stopped)
								&& (Audio56862.this.statusText != null)
								&& !Audio56862.this.statusText.equals(getString(R.string.no_track)))
							{
								value = "";
							}

						setTrackTitle(value);
					}
					else
						if ("renlevo.dutacristian.broadcast.TRACK_CHANGED".equals(action))
						{
						}
						else
							if ("renlevo.dutacristian.broadcast.ERROR".equals(action))
							{
								// The service's error message replaces the title; a null message
								// leaves the title as it was.
								final String errorMessage =
									intent.getStringExtra("renlevo.dutacristian.extra.ERROR_MESSAGE");

								if (errorMessage != null)
								{
									setTrackTitle(errorMessage);
								}
							}
		}

	}

}
