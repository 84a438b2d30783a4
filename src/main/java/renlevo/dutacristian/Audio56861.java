/*
 * Shows one playlist of audio tracks in a list and drives playback by binding to AudioService,
 * while a bound AudioCacheService tracks downloaded copies of the tracks. The playlist is either
 * built at once from resource arrays or, when it is expandable, loaded or expanded by
 * Audio56861_PlaylistManager, which answers through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers four broadcast receivers;
 * onStop saves the playlist and stopPlaylist undoes the binds and registrations, so the two calls
 * must stay paired. Shuffle and repeat modes are stored in shared preferences and copied into both
 * the activity's playlist and the service's playlist. Context-menu groups route to sound-setting
 * permission flows, sharing, a track info dialog and cache actions, and CacheSyncTask reconciles
 * cache flags off the main thread.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

/**
 * Acts as the click listener for every bottom player button and as the adapter's row-click and
 * row-context-menu listener, so all user input on the list and the controls arrives through this
 * one object.
 */
public class Audio56861 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Protected rather than private because CacheSyncTask reads it from its own instance to redraw
	 * the rows after a sync.
	 */
	protected RecyclerView recyclerView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists yet. It is saved
	 * across recreation, and several branches compare it with the no_track string to decide
	 * whether a service-supplied title may replace it.
	 */
	private String statusText;
	private View trackInfoView;
	/**
	 * The trackInfo fields hold what the track info dialog (id 2) shows: showTrackInfoDialog fills
	 * them and onPrepareDialog reads them, and they are saved in onSaveInstanceState so a
	 * recreated dialog shows the same text and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched for the loading dialog (id 3). It is non-null only while a
	 * fetch is pending; it is saved as a parcelable so a recreated activity restarts the fetch,
	 * and onCreate then loads the playlist with a zero maximum age.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running info loader, kept so the loading dialog's cancel listener and onDestroy can cancel
	 * it.
	 */
	InfoLoadTask trackInfoTask;
	/**
	 * Compared against a stream uri by isNotLastBadUrl; a live stream whose uri matches skips the
	 * network fetch and shows an empty result instead. It is volatile because it may be read and
	 * written on different threads.
	 */
	volatile String lastBadUrl;
	/**
	 * True while the track info dialog is open; OK and cancel clear it, and onPrepareDialog fills
	 * the dialog only while it is set.
	 */
	boolean showingTrackInfo;

	private static AndromoActivity.ThemeStyle parentChecker = new AndromoActivity.ThemeStyle();

	/**
	 * The value -1 means the theme index is not yet resolved; onCreate then fetches it from
	 * AppInfo, and the share text uses it to look up the app name.
	 */
	int themeId = -1;
	private boolean playlistExpandable;
	/**
	 * True only for a fresh launch with no saved state that was not opened from the notification.
	 * The first auto-play decision, in onServiceConnected or refreshPlaylistView, clears it so
	 * playback starts at most once per launch.
	 */
	private boolean autoPlayOnStart;
	private static boolean shouldAutoStart = true;
	/**
	 * Set true when the base class is asked to retain a non-configuration instance and reset to
	 * false in onPause.
	 */
	private boolean retainingInstance;

	// Stuff to handle permission checks previous to saving a file under the
	// external storage
	private static final int REQUEST_RINGTONE_PERMISSION = 1;
	/**
	 * Codes 1 to 3 serve as context-menu group ids, as the runtime permission request codes, and
	 * as the keys that onRequestPermissionsResult and setAsSoundType map to a RingtoneManager
	 * type. WRITE_SETTINGS (50) is the activity-result code for the system write-settings screen.
	 */
	private static final int REQUEST_NOTIFICATION_SOUND_PERMISSION = 2;
	private static final int REQUEST_ALARM_SOUND_PERMISSION = 3;
	private static final int WRITE_SETTINGS = 50;

	/**
	 * Both hold -1 when no sound-setting request is in flight. They carry the request type and
	 * list position across the asynchronous permission or settings round trip; onActivityResult
	 * resumes only when both are set.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;

	protected LinearLayoutManager layoutManager;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast is created lazily and reused, so a new message replaces the shown text instead of
	 * queuing another toast.
	 */
	private Toast toast = null;
	private Playlist playlist;
	private int toolbarColor;
	/**
	 * Starting tint values that stay in use until applyToolbarColors derives colors from the
	 * toolbar theme or swatch; the indicator methods read them on every update.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * Refresh action item, or null when the menu is not yet created or the refresh item was
	 * removed; startRefreshSpinner falls back to setting progressPending in that case.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start the
	 * spinner once the refresh item is available. It is saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * Decides whether the refresh item stays in the options menu. It is true for expandable
	 * playlists and is saved across recreation.
	 */
	private boolean refreshNeeded;
	/**
	 * Set by the connection callbacks; together with bindPending it stops onStart and playTrackAt
	 * from binding twice, and stopPlaylist uses both to decide whether to unbind.
	 */
	private boolean serviceBound = false;
	/**
	 * True from the bindService call until stopPlaylist, so a bind whose callback has not fired
	 * yet still counts and is undone on stop.
	 */
	private boolean bindPending = false;
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Toggled on every blink tick to alternate the current-time view between visible and
	 * invisible.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Handler bound to the thread that creates the activity, used so that info results from loader
	 * callbacks touch the dialogs and views on that thread.
	 */
	private final Handler mainHandler = new Handler();
	private CacheSession cacheSession;
	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. It takes priority over
	 * autoPlayOnStart and is cleared once acted on.
	 */
	private int pendingAutoPlayTrack = -1;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheTask;

	/**
	 * Connection to AudioService. On connect it refreshes the controls, resumes the pause blink,
	 * reconciles the playlist held by the service with the activity's playlist, performs any
	 * pending auto-play and finally redraws the shuffle and repeat indicators.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			// The binder carries a reference to the service instance; this works only because the
			// service runs in the same process.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();
			// Update title blink state based on current status of service
			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			}
			// Send the playlist to the service
			if (playlist != null && audioService != null) {
				// When the service already holds a non-empty playlist from the same source, the
				// activity adopts the service's instance so both sides share one object and its
				// current index. A non-empty playlist from another source is left in the service
				// untouched; only an empty or missing one is replaced by the activity's playlist.
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameSource(servicePlaylist)) {
						playlist = servicePlaylist;
						// Each playlist hand-off also resets the service's startPosition to 0 and
						// turns auto-resume off.
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service had no playlist or an empty one, so it receives the activity's
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				// An explicit track from the launching intent wins over the generic
				// start-at-track-0 auto-play, which, as in refreshList, only takes over a stopped
				// service or one paused on a different playlist. Both paths clear autoPlayOnStart.
				if (pendingAutoPlayTrack >= 0) {
					// Plays the track named by the launching intent regardless of the service's
					// current state.
					playTrackAt(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					// Auto-play at track 0 takes over only a stopped service, or one paused on a
					// different playlist. Example: the service is paused on this same playlist, so
					// isPaused is true but the source matches, the condition is false and the
					// paused session is kept.
					if (audioService.isStopped() || (audioService.isPaused()
							&& !playlist.isSameSource(audioService.getPlaylist()))) {
						playTrackAt(0);
					}
					autoPlayOnStart = false;
				}
			}
			updateIndicators();
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference, and the other code
			// checks that reference rather than this flag.
			serviceBound = false;
		}
	};

	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			// After the cache service connects, it selects its data file and prefetches this
			// activity's cache file. startCacheTask then runs a sync, which happens only if the
			// playlist already exists; otherwise refreshPlaylistView starts it later.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.prefetch("Audio56861_cache.dat");
			startCacheTask();
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
			// The cache session is dropped with the connection; audioCacheService keeps its
			// reference, so code that checks it for null still sees the old instance.
			cacheBound = false;
			cacheSession = null;
		}
	};

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Each tick flips the current-time view between visible and invisible. It is started when
	 * playback of this playlist is paused and stopped through stopTitleBlink, which also leaves
	 * the view visible.
	 */
	private BlinkHelper titleBlinker = new BlinkHelper(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility((titleBlinkVisible ? View.VISIBLE : View.INVISIBLE));
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Copies the service's position into the seek bar and time label, then reposts itself after
	 * 1000 ms only while the service is playing, so the loop ends on its own after pause or stop.
	 * A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				final int seekPosition = audioService.getCurrentPosition();
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.formatTime(seekPosition));
				} else {
					seekBar.setProgress(seekPosition);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Lower-cases "Audio" and appends "_event", giving "audio_event". Callers ignore the returned
	 * value.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio56861_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A swatch of -1 means no swatch: the controls background keeps its color and titleColor is
	 * passed on unchanged, and a titleColor of -1 makes applyToolbarColors fall back to the
	 * toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int titleColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			// Set toolbar background color of player controls
			final LinearLayout controlsLayout = findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(titleColor);
	}

	/**
	 * Builds the controls and list, restores saved fields, decides on auto-play and then either
	 * starts loading the playlist or builds it at once. Playback and cache state arrive later
	 * through the service connections bound in onStart.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio56861_activity_title);
		// The controls come from a ViewStub. Setting NO_ID as the inflated id leaves the inflated
		// root's own id in place, and the stub is hidden if inflation returns nothing.
		final ViewStub musicControlsStub = findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			final View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		// Each button is looked up only if not already cached and wired only if the layout has it,
		// so a layout missing any control still works.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		final ImageButton previousButton = findViewById(R.id.prev);
		if (previousButton != null) {
			previousButton.setOnClickListener(this);
		}
		final ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = findViewById(R.id.recycler);
		// The list's size does not depend on its contents, which lets the RecyclerView skip full
		// relayouts when rows change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		//
		if (themeId == -1) {
			themeId = AppInfo.getThemeIndex(this);
		}
		// Restores dialog and spinner state so a recreated activity reopens the same dialog,
		// spinner and title. The keys must match those written in onSaveInstanceState exactly.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// This key must stay identical to the one used in onSaveInstanceState.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			//
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			//
			statusText = savedInstanceState.getString("StatusText");
			// Restored text goes straight to the title view so the title does not flash back to
			// the default.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		//
		final Intent activityIntent = getIntent();
		boolean fromNotification = false;
		if (activityIntent != null) {
			// AutoPlayTrack and fromNotification default to -1 and false when the launching intent
			// lacks them.
			pendingAutoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = activityIntent.getBooleanExtra("fromNotification", false);
		}
		//
		boolean stopAudioAtOpening = false;
		// With the local flag false, the else branch decides: for example, after a rotation
		// savedInstanceState is non-null, so autoPlayOnStart becomes false and playback is not
		// restarted.
		if (stopAudioAtOpening) {
			autoPlayOnStart = false;
		} else {
			autoPlayOnStart = (savedInstanceState == null && !fromNotification);
		}
		//
		if (!Audio56861_PlaylistManager.isBusyLoading(this)) {
			// The manager is idle, so this activity starts the work itself: an expandable list is
			// loaded from the saved file, and any other list is built directly from the four
			// resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio56861_track_types,
					R.array.Audio56861_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// A pending or shown track info dialog forces a maximum age of 0; otherwise a
				// saved list up to one day old is accepted. The result arrives as a
				// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
				loadPlaylistWithMaxAge((showingTrackInfo || pendingTrackInfoItem != null) ? 0L
						: DateUtils.DAY_IN_MILLIS);
			} else {
				// The fixed playlist gets the same id, source, modes and owner class that
				// expandPlaylist gives the expandable one, and it is shown at once.
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio56861/playlist_2";
				final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Audio56861_track_files, R.array.Audio56861_track_titles,
						R.array.Audio56861_track_descriptions, R.array.Audio56861_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// The manager is still busy from an earlier request, so no new load starts. The result
			// arrives by broadcast, and only a fresh start recomputes the expandable flag, because
			// restored state already holds it.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio56861_track_types,
						R.array.Audio56861_track_files);
				refreshNeeded = playlistExpandable;
			}
			// Only an expansion, not a plain load, shows the refresh spinner; the spinner is
			// deferred if the menu does not exist yet.
			if (Audio56861_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		// Allow volume buttons to only adjust loudness of music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Start loading ad
		final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		// Starts the banner ad load into the content ad container; onDelayedAdLoad loads the
		// banner again later.
		AdManager.loadBanner(this, adLayout);
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			// getDefaultDisplay can be null, and lastRotation then keeps its initial value of -1.
			lastRotation = display.getRotation();
		}
		// Apply initial color filters using default arguments
		applyToolbarColors(-1);
	}

	/**
	 * A titleColor of -1 means the tint comes from the toolbar theme's primary text color. When
	 * the theme attribute is missing, primaryColor keeps its previous value. Any other value is
	 * used directly as the primary tint.
	 */
	private void applyToolbarColors(int titleColor) {
		if (titleColor == -1) {
			// A resource id of 0 means the theme does not define a toolbar style.
			final int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				titleColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainToolbarStyle(this, toolbarThemeId));
				primaryColor = titleColor;
			}
		} else {
			// Toolbar is set to a non-default swatch color --> use it for icon
			// tints
			primaryColor = titleColor;
		}
		// Apply title tint to secondary icons also
		secondaryColor = primaryColor;
		// The secondary tint defaults to the primary one and is replaced by the theme's secondary
		// text color when a toolbar style exists, with primaryColor passed as that lookup's
		// fallback.
		final int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainToolbarStyle(this, toolbarThemeId),
					primaryColor);
		}
		//
		final ImageView playView = findViewById(R.id.play);
		// Play, pause, previous and next icons plus the title and time labels get the primary
		// tint; the shuffle and repeat indicators get the secondary tint, matching how the
		// indicator methods show an off mode.
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackLabel = findViewById(R.id.track_title);
		if (trackLabel != null) {
			trackLabel.setTextColor(primaryColor);
		}
		final TextView timeView = findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(primaryColor);
		}
		final ImageView prevView = findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextView = findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleView = findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatView = findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(primaryColor);
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, accepting it only if it
	 * is no older than maxAgeMillis. The outcome comes back as a broadcast, and a not-loaded
	 * result triggers expandPlaylist.
	 */
	private void loadPlaylistWithMaxAge(final long maxAgeMillis) {
		final Intent playlistIntent = new Intent("renlevo.exampleuser.Audio56861.PlaylistManager.action.LOAD", null, this,
				Audio56861_PlaylistManager.class);
		playlistIntent.putExtra("renlevo.exampleuser.PlaylistManager.extra.FILENAME", "Audio56861_playlist.json");
		playlistIntent.putExtra("renlevo.exampleuser.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(playlistIntent);
	}

	/**
	 * Inflates the menu, pins share as an always-visible icon or removes it, and keeps the refresh
	 * item only when refreshNeeded is true. A spinner that was requested before the menu existed
	 * is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The second null check repeats the first, so the item ends up always shown with the share
		// icon.
		if (shareActionEnabled) {
			final MenuItem shareAction = menu.findItem(R.id.share);
			if (shareAction != null) {
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareAction != null) {
					shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareAction.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Holding on to the refresh item lets startRefreshSpinner and stopRefreshSpinner expand
		// and collapse its action view later.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Passes false to the base class's three-argument overload together with the inflater and
		// menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the radio item that matches the current stored modes each time the menu opens. Any
	 * shuffle mode other than SEQUENTIAL checks "on", and any repeat mode other than the two
	 * listed checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null) {
			final SubMenu subMenu = shuffleModeMenu.getSubMenu();
			if (subMenu != null) {
				final int subItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				final MenuItem subItem = subMenu.findItem(subItemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		final MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null) {
			final SubMenu subMenu = repeatModeMenu.getSubMenu();
			if (subMenu != null) {
				// Starts at off and is switched only for ONE_TRACK or ALL_TRACKS.
				int subItemId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case ONE_TRACK:
						subItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						subItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				final MenuItem subItem = subMenu.findItem(subItemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the shuffle and repeat items, refresh, share, stop and go-to-current-track. Cases
	 * fall through on purpose, and an item is passed to the base class whenever consumed stays
	 * false.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean consumed = false;
		int itemId = item.getItemId();
		Playlist.RepeatMode repeatMode = null;
		Playlist.ShuffleMode shuffleMode = null;
		switch (itemId) {
			// Shuffle-on sets SHUFFLE and falls into the off case, which keeps a mode that is
			// already set. consumed stays false in both cases, so the base class also receives
			// these items.
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				// Fallthrough
			case R.id.shuffle_mode_off:
				if (shuffleMode == null) {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
				setPlaylistMode(shuffleMode, null);
				break;
			// The repeat cases fall through: each sets the mode only if it is still null and a
			// playlist exists. Example: repeat_mode_single skips the first case, sets ONE_TRACK,
			// and the third case leaves it unchanged and applies it. With no playlist nothing is
			// set and the item goes to the base class.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					// Fallthrough
				}
			case R.id.repeat_mode_single:
				if (repeatMode == null && playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					// Fallthrough
				}
			case R.id.repeat_mode_all:
				if (repeatMode == null && playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				}
				if (repeatMode != null) {
					setRepeatMode(repeatMode, null);
					consumed = true;
				}
				break;
			// Saves the scroll position before the expansion replaces the list contents, then
			// starts the expansion, which also shows the spinner.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				consumed = true;
				break;
			// The share text comes from the first available source: the service's now-playing text
			// when it is prepared, with a shareable uri appended; otherwise the activity
			// playlist's current item; and if both give nothing, the app name.
			case R.id.share: {
				String listeningTo = "";
				// A now-playing text that is empty or equal to no_track counts as nothing to
				// share. Example: text "Song" becomes the listening_to string formatted with
				// "Song", followed by a space and the item's uri when it is shareable.
				if (audioService != null && audioService.isPrepared()) {
					listeningTo = audioService.getNowPlayingText();
					if (listeningTo == null || listeningTo.length() <= 0
							|| listeningTo.equals(getString(R.string.no_track))) {
						listeningTo = "";
					} else {
						listeningTo = getString(R.string.listening_to, listeningTo);
					}
					final AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (listeningTo.length() > 0) {
							listeningTo += " ";
						}
						listeningTo += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Used only when the service is missing or not prepared and the activity
					// playlist has a current index.
					listeningTo = formatListeningText(playlist.getCurrentItem());
				}
				// Fallback that names the app, so the share text is never empty.
				if (listeningTo.length() == 0) {
					listeningTo = getString(R.string.listening_to,
							AppInfo.getAppName(this, themeId));
				}
				final Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", listeningTo);
				startActivity(shareIntent);
				consumed = true;
			}
				break;
			// Stop is sent as an intent to the service rather than as a direct call; nothing
			// happens before the service has connected.
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				consumed = true;
				break;
			// This item only shows a toast and never scrolls the list.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
		}
		// Items that no case consumed go to the base class.
		return consumed || super.onOptionsItemSelected(item);
	}

	/**
	 * Builds "title (artist, album, year)" using only the non-empty parts, then appends the uri
	 * when it is shareable, and wraps the result in the listening_to string. Example: title "T",
	 * artist "A", no album, year "1999" gives "T (A, 1999)". An item with no title uses its uri
	 * alone.
	 */
	private String formatListeningText(final AudioItem feedItem) {
		String listeningTo = "";
		if (feedItem != null) {
			String itemTitle = feedItem.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				final String artist = feedItem.artist;
				final String album = feedItem.album;
				final String year = feedItem.year;
				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);
				// The parentheses are added only when at least one of artist, album or year is
				// non-empty, and the parts inside are separated by ", ".
				if (hasArtist || hasAlbum || hasYear) {
					itemTitle += " (";
					if (hasArtist) {
						itemTitle += artist;
						if (hasAlbum) {
							itemTitle += ", " + album;
						}
						if (hasYear) {
							itemTitle += ", " + year;
						}
					} else if (hasAlbum) {
						itemTitle += album;
						if (hasYear) {
							itemTitle += ", " + year;
						}
					} else if (hasYear) {
						itemTitle += year;
					}
					itemTitle += ")";
				}
				// The uri follows the title after one space.
				if (feedItem.hasShareableUri()) {
					itemTitle = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + feedItem.uri;
				}
				listeningTo = itemTitle;
			} else {
				// An item without a title but with a uri is described by the uri alone; otherwise
				// the text stays empty.
				final String uri = feedItem.uri;
				if (uri != null && uri.length() > 0) {
					listeningTo = feedItem.uri;
				}
			}
		}
		// The formatting is applied even to an empty string.
		listeningTo = getString(R.string.listening_to, listeningTo);
		return listeningTo;
	}

	/**
	 * Applies the mode to the service and to the activity playlist, redraws the indicator and
	 * stores the mode name under REPEAT_MODE. commit writes synchronously, so getRepeatMode reads
	 * the new value at once. A null or empty msg shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, final String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		// The name stored here must stay a valid RepeatMode constant, because loadRepeatModePref
		// reads it back with valueOf.
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Sets the mode on the activity playlist and on the service's playlist, shuffles when SHUFFLE
	 * is chosen, redraws the indicator and stores the mode name under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode mode, final String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// If user explicitly asks for shuffle mode, do an initial random
			// shuffle
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Choosing shuffle reorders the list at once instead of waiting for the next
				// advance.
				playlist.shuffle();
			}
		}
		// When hasSameOrder reports a match with the activity playlist, the service's list is not
		// shuffled a second time, so both keep the order just produced; with no activity playlist
		// the service list is shuffled on its own.
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// Shuffle the service playlist too, unless it already shares the
			// order of the activity playlist
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!servicePlaylist.hasSameOrder(playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}
		// The indicator is redrawn and the preference stored even when neither playlist exists.
		updateShuffleIndicator(mode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Reads both modes through the preference-first getters, so the indicators show the stored
	 * values.
	 */
	private void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Only ONE_TRACK uses a different icon. ONE_TRACK and ALL_TRACKS use the primary tint, while
	 * OFF and any other mode use the secondary tint, so an active repeat mode stands out.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
		// Update repeat indicator based on repeat settings
		final ImageView repeatView = findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			int drawableResId = -1;
			// The second setColorFilter call in the ALL_TRACKS case replaces the first one.
			switch (mode) {
				case OFF:
					drawableResId = R.drawable.ic_repeat_black_24dp;
					repeatView.setImageDrawable(getResources().getDrawable(drawableResId));
					repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					drawableResId = R.drawable.ic_repeat_one_black_24dp;
					repeatView.setImageDrawable(getResources().getDrawable(drawableResId));
					repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					drawableResId = R.drawable.ic_repeat_black_24dp;
					repeatView.setImageDrawable(getResources().getDrawable(drawableResId));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					drawableResId = R.drawable.ic_repeat_black_24dp;
					repeatView.setImageDrawable(getResources().getDrawable(drawableResId));
					repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * SEQUENTIAL and any other mode reset the standard icon with the secondary tint; SHUFFLE only
	 * switches to the primary tint and keeps the current drawable.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
		// Update shuffle indicator based on shuffle settings
		final ImageButton shuffleView = findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			int drawableResId = -1;
			switch (mode) {
				case SEQUENTIAL:
					drawableResId = R.drawable.ic_shuffle_black_24dp;
					shuffleView.setImageDrawable(getResources().getDrawable(drawableResId));
					shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					drawableResId = R.drawable.ic_shuffle_black_24dp;
					shuffleView.setImageDrawable(getResources().getDrawable(drawableResId));
					shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The group id selects the action and the item id carries the list position, as added in
	 * onCreateItemContextMenu. Groups 1 to 3 equal the REQUEST_* codes and are passed on as the request
	 * type.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// consumed starts true and is cleared only for an unknown group or a missing position.
		boolean consumed = true;
		final int groupId = item.getGroupId();
		final int menuItemId = item.getItemId();
		// An item id of -1 carries no list position, so the item goes to the base class.
		if (menuItemId != -1) {
			switch (groupId) {
				// Groups 1 to 3 act only while their menu flag is on. With write-settings access
				// granted they go straight on; otherwise they ask for it first, keeping the same
				// request code and position for the resume in onActivityResult.
				case 1:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							setAsSoundType(REQUEST_RINGTONE_PERMISSION, menuItemId);
						} else {
							requestWriteSettings(REQUEST_RINGTONE_PERMISSION, menuItemId);
						}
					}
					break;
				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							setAsSoundType(REQUEST_NOTIFICATION_SOUND_PERMISSION, menuItemId);
						} else {
							requestWriteSettings(REQUEST_NOTIFICATION_SOUND_PERMISSION,
									menuItemId);
						}
					}
					break;
				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							setAsSoundType(REQUEST_ALARM_SOUND_PERMISSION, menuItemId);
						} else {
							requestWriteSettings(REQUEST_ALARM_SOUND_PERMISSION, menuItemId);
						}
					}
					break;
				// Shares one row's description. A missing playlist or item shows an error toast
				// instead.
				case 4:
					if (shareMenuEnabled) {
						Intent shareIntent = null;
						int toastResId = -1;
						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem(menuItemId);
							if (audioItem != null) {
								String listeningTo = formatListeningText(audioItem);
								if (listeningTo.length() == 0) {
									listeningTo = getString(R.string.listening_to,
											AppInfo.getAppName(this, themeId));
								}
								shareIntent = new Intent("android.intent.action.SEND");
								shareIntent.setType("text/plain");
								shareIntent.putExtra("android.intent.extra.TEXT", listeningTo);
							} else {
								toastResId = R.string.error_could_not_get_selected_item;
							}
						} else {
							toastResId = R.string.error_no_playlist;
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						} else {
							Toast.makeText(this, toastResId, Toast.LENGTH_LONG).show();
						}
					}
					break;
				// Stores the item and shows the loading dialog; onPrepareDialog for id 3 then
				// starts the fetch that later opens the info dialog.
				case 6:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(menuItemId);
						if (audioItem != null) {
							pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				// Downloads a non-live, downloadable item and then plays it. A PLAY intent for
				// AudioService carries the track index, playlist id, manager prefix, title and a
				// pending intent that reloads the playlist. That intent is wrapped in a
				// PendingIntent and handed either to the bound cache service's download call or to
				// a DOWNLOAD intent as its autoplay extra.
				case 11:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(menuItemId);
						if (audioItem != null && audioItem.isDownloadable()
								&& !audioItem.trackType.isLiveStream()) {
							// Each PendingIntent gets its own request code from RequestCodes.next.
							// Two PendingIntents for the same component that differ only in extras
							// would otherwise match each other.
							final int requestCode = RequestCodes.next();
							final Playlist currentPlaylist = playlist;
							final String title = audioItem.title;
							final Intent playIntent = new Intent("renlevo.dutacristian.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("renlevo.dutacristian.extra.TRACK_INDEX", menuItemId);
							playIntent.putExtra("renlevo.dutacristian.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("renlevo.dutacristian.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("renlevo.dutacristian.extra.PLAYLIST_MANAGER_PREFIX",
									Audio56861_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("renlevo.dutacristian.extra.TITLE", title);
							}
							// The reload intent lets whoever fires the play request restore the
							// same playlist from its saved JSON file.
							final Intent loadIntent = Audio56861_PlaylistManager.createLoadIntent(this,
									"Audio56861_playlist.json");
							playIntent.putExtra("renlevo.dutacristian.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
							// FLAG_IMMUTABLE keeps the wrapped play intent from being altered by
							// the component that fires it.
							final PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode,
									playIntent, PendingIntent.FLAG_IMMUTABLE);
							if (autoPlayIntent != null) {
								// Without a bound cache service, the same request is sent as a
								// started-service intent.
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
								} else {
									final Intent downloadIntent = new Intent("renlevo.johndoe.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("renlevo.johndoe.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("renlevo.johndoe.extra.AUTOPLAY", true);
									downloadIntent.putExtra("renlevo.johndoe.extra.AUTOPLAY_INTENT",
											autoPlayIntent);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Same download request as group 11 but with autoplay off; it uses the default
				// download when the cache service is bound.
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(menuItemId);
						if (audioItem != null && audioItem.isDownloadable()
								&& !audioItem.trackType.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadDefault(audioItem.uri);
							} else {
								final Intent downloadIntent = new Intent("renlevo.johndoe.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("renlevo.johndoe.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("renlevo.johndoe.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				case 13:
					// Cancelling needs the bound cache service, so without one nothing happens.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(menuItemId);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// Both groups start playback of the row.
				case 14:
				case 15:
					playTrackAt(menuItemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop act only when the row is the current item of a service playing
				// this playlist's source, and they reset startPosition and auto-resume before
				// sending the intent.
				case 16:
					if (audioService != null && playlist != null
							&& playlist.isSameSource(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(menuItemId)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null
							&& playlist.isSameSource(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(menuItemId)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				case 18:
					{
						// Resets a row's saved position to 0. The current track of the service's
						// playlist is also sought to 0; any other row only has its stored value
						// reset, which needs the cache service. Either path redraws the rows.
						boolean needRefresh = false;
						if (audioService != null && playlist != null) {
							if (playlist.isSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
								audioService.startPosition = 0;
								audioService.setAutoResume(false);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setItemValue(playlist.getTrackKey(menuItemId), 0);
								}
								needRefresh = true;
							} else if (audioCacheService != null) {
								// The reset is keyed by the playlist's track key for that
								// position.
								audioCacheService.setItemValue(playlist.getTrackKey(menuItemId), 0);
								needRefresh = true;
							}
							if (needRefresh) {
								final RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				// Deletes the row's cached file, using the bound service or a DELETE intent.
				case 19:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(menuItemId);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.uri);
							} else {
								final Intent deleteIntent = new Intent("renlevo.johndoe.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("renlevo.johndoe.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				// Unknown groups are passed to the base class.
				default:
					consumed = false;
			}
		} else {
			consumed = false;
		}
		return consumed || super.onContextItemSelected(item);
	}

	/**
	 * Negative indexes from the adapter, such as a position that no longer exists, are ignored.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrackAt(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	// Start playing given track
	private void playTrackAt(int index) {
		// Update current track index
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// The item is looked up through the adapter, so without an adapter nothing plays, although
		// the playlist index was already moved. With a service present, the playlist is handed
		// over and a PLAY intent with TRACK_INDEX is sent.
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if (item != null) {
			// Trigger playing of the file by the audio service:
			if (audioService != null) {
				// The service receives the activity's playlist on every explicit play, with
				// startPosition reset and auto-resume off.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("renlevo.dutacristian.extra.TRACK_INDEX", index);
				startService(playIntent);
				// Dropping the cached title view makes refreshPlaybackUi's title check pass, so
				// the service's now-playing text replaces any custom title.
				trackTitleView = null;
				if (serviceBound) {
					refreshPlaybackUi();
				} else {
					bindPending = true;
					// The play intent itself is used for binding when the service is not yet
					// connected, and onServiceConnected refreshes the UI afterwards.
					bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Asks the playlist manager to rebuild the list from the four resource arrays and save it
	 * afterwards. The builder's empty playlist, given to the manager beforehand, carries the id,
	 * source, modes and owner class. The result arrives as a PLAYLIST_EXPANDED broadcast, and the
	 * spinner shows until then.
	 */
	private void expandPlaylist() {
		final Intent playlistIntent = new Intent("renlevo.exampleuser.Audio56861.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio56861_PlaylistManager.class);
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio56861/playlist_2";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		// The manager reads this static hand-off when it handles the intent, so it must be set
		// before startService.
		Audio56861_PlaylistManager.setCurrentPlaylist(builder.build());
		playlistIntent.putExtra("renlevo.exampleuser.PlaylistManager.extra.FILES_RES_ID", R.array.Audio56861_track_files);
		playlistIntent.putExtra("renlevo.exampleuser.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio56861_track_titles);
		playlistIntent.putExtra("renlevo.exampleuser.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio56861_track_descriptions);
		playlistIntent.putExtra("renlevo.exampleuser.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio56861_track_types);
		playlistIntent.putExtra("renlevo.exampleuser.PlaylistManager.extra.FILENAME", "Audio56861_playlist.json");
		// The manager saves the expanded list itself, which is why the expanded broadcast handler
		// does not call savePlaylist.
		playlistIntent.putExtra("renlevo.exampleuser.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);
		startRefreshSpinner();
	}

	/**
	 * Shows the current playlist, restores the scroll position, starts a cache sync and then makes
	 * the pending auto-play decision. When the service is not connected yet, that decision waits
	 * for onServiceConnected.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once; later calls only swap its playlist, so the listeners and
		// row layout stay in place.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio56861));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Scrolls to the index that saveListState stored, or to 0.
		restoreListPosition();
		startCacheTask();
		// The pending track is played only if the service is stopped or paused on another source,
		// and it is cleared either way. Example: service paused on this playlist, so sameSource is
		// true and the pending track is dropped without playing.
		if (playlist != null && audioService != null) {
			boolean playingService = false;
			// pendingAutoPlayTrack is cleared whether or not it played, and autoPlayOnStart is
			// cleared after either auto-play path.
			if (pendingAutoPlayTrack >= 0) {
				boolean sameSource = playlist.isSameSource(audioService.getPlaylist());
				playingService = audioService.isStopped()
						|| (audioService.isPaused() && !sameSource);
				if (playingService) {
					playTrackAt(pendingAutoPlayTrack);
				}
				pendingAutoPlayTrack = -1;
			} else if (autoPlayOnStart) {
				// Same takeover rule, starting at track 0.
				boolean sameSource = playlist.isSameSource(audioService.getPlaylist());
				playingService = audioService.isStopped()
						|| (audioService.isPaused() && !sameSource);
				if (playingService) {
					playTrackAt(0);
				}
			} else {
				// With neither a pending track nor auto-play, the method ends without touching
				// autoPlayOnStart.
				return;
			}
			autoPlayOnStart = false;
		}
	}
	/**
	 * Runs the cache sync task once the cache service and the playlist are both there.
	 */
	private void startCacheTask() {
		// A task that is still pending or running blocks a new one. AsyncTask instances run only
		// once, so each sync needs a new object.
		if (audioCacheService != null && playlist != null
				&& (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
			cacheTask = new CacheSyncTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	/**
	 * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE. The scroll position lives
	 * separately in the activity's own getPreferences file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("renlevo.demoapp.AudioActivity", MODE_PRIVATE);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle state) {
		super.onRestoreInstanceState(state);
	}

	/**
	 * A missing key yields SEQUENTIAL, so null comes back only when the preferences object is
	 * null. valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode name.
	 */
	private Playlist.ShuffleMode loadShuffleModePref() {
		final SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private Playlist.RepeatMode loadRepeatModePref() {
		final SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	/**
	 * Reads listIndex from the activity's private preferences, defaulting to 0, and scrolls there.
	 */
	private void restoreListPosition() {
		final SharedPreferences activityPrefs = getPreferences(MODE_PRIVATE);
		if (activityPrefs != null) {
			int listIndex = activityPrefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleModePref();
		// Use as fallback: playlist / AudioService / default (in this
		// order)
		if (mode == null) {
			// Fallback order: the playlist's mode, then the service's, then SEQUENTIAL. The repeat
			// getter below uses the same order with OFF.
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Preference first; the fallbacks apply only when loadRepeatModePref returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatModePref();
		// Use as fallback: playlist / AudioService / default (in this
		// order)
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Maps request codes 1 to 3 back to the three ringtone types and resumes with the stored track
	 * index. An empty result array means the request was cancelled. The pending pair is cleared in
	 * every case, including codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String permissions[], final int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE_PERMISSION:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Uses the position stored before the permission dialog opened.
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_NOTIFICATION_SOUND_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_ALARM_SOUND_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * May be called from any thread: it clears the loader state, then on the handler's thread
	 * closes the loading dialog, fills the info fields and opens dialog 2. Artist, album and year
	 * are always reset to empty here, so their sections stay hidden.
	 */
	void showTrackInfoDialog(final AudioItem audioItem,
			final DownloadResult downloadResult) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// Removing, not only dismissing, the loading dialog makes the next
					// showDialog(3) create it afresh.
					removeDialog(3);
					String text = "";
					// DownloadResult.empty() is compared by reference, so only a real result adds
					// the metadata text.
					if (downloadResult != null && downloadResult != DownloadResult.empty()) {
						final String newline = System.getProperty("line.separator");
						trackInfoTitle = audioItem.title;
						// A non-empty stream title is added below the item title after a blank
						// line.
						if (downloadResult.getStreamTitle().length() > 0) {
							trackInfoTitle = trackInfoTitle + newline + newline
									+ downloadResult.getStreamTitle();
						}
						// A non-zero streamStatus reads as online and 0 as offline.
						final String statusText = getString(downloadResult.streamStatus != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						final String listeners = getString(R.string.metadata_current_listeners,
								downloadResult.currentListeners, downloadResult.uniqueListeners);
						final String peakListeners = getString(R.string.metadata_peak_listeners,
								downloadResult.peakListeners);
						final String maxListeners = getString(R.string.metadata_max_listeners,
								downloadResult.maxListeners);
						final String bitRate = getString(R.string.metadata_bitrate,
								downloadResult.bitrate);
						// Five lines joined by the platform line separator: status, current and
						// unique listeners, peak, maximum, bitrate.
						text = statusText + newline + listeners + newline + peakListeners
								+ newline + maxListeners + newline + bitRate;
					} else {
						trackInfoTitle = audioItem.title;
					}
					trackInfoShoutcast = text;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNotLastBadUrl(audioItem.uri);
				}
			});
		}
	}

	/**
	 * The text is kept in statusText even when the view cannot be found, so later comparisons and
	 * instance saving still see it.
	 */
	private void setTrackTitle(final String text) {
		statusText = text;
		// The view is looked up again after playTrackAt or stopPlaylist clears the cached
		// reference.
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTime(final String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(final String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Before API 23 (M) the write-settings permission is granted at install time, so only newer
	 * versions ask the system.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * A null url returns false, so a live stream without a uri shows an empty info result instead
	 * of fetching.
	 */
	private boolean isNotLastBadUrl(final String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * Resolves the relative path against the cache service's current directory. It is false
	 * without a bound service or with an empty path.
	 */
	private boolean cacheFileExists(final String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCurrentPath(), path).exists();
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A missing TelephonyManager counts as phone hardware; only PHONE_TYPE_NONE turns it off.
	 */
	private boolean hasPhoneHardware() {
		boolean hasPhone = true;
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			// 0 means it is NOT a phone => no ringtone option
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				// Without phone hardware, the ringtone menu entry is not offered and setRingtone
				// refuses the ringtone type.
				hasPhone = false;
			}
		}
		return hasPhone;
	}

	/**
	 * Null or empty messages are ignored; otherwise the shared toast's text is replaced and shown
	 * again.
	 */
	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			// The toast is created lazily with empty text and reused for later messages.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Stores the request so it survives the permission round trip. Without WRITE_EXTERNAL_STORAGE
	 * it shows a rationale dialog or requests the permission directly, and returns;
	 * onRequestPermissionsResult resumes the work. With the permission, it sets the sound at once
	 * and clears the pending pair.
	 */
	private void setAsSoundType(final int requestCode, final int listPosition) {
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = listPosition;
		int ringtoneType = -1;
		// The request code passed on (1 to 3) is the one that the switch in
		// onRequestPermissionsResult maps back to a ringtone type.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the rationale dialog is shown, only its OK button issues the request; cancel or
			// dismiss clears the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String msg = getString(R.string.file_save_permission_request);
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								// The stored request code is reused as the permission request
								// code, so onRequestPermissionsResult can map it back to a
								// ringtone type.
								ActivityCompat.requestPermissions(Audio56861.this, new String[]{
										Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				};
				// The operation stops here; only the dialog's outcome continues it.
				showConfirmDialog(msg, listener, cancelListener);
				// Cancel operation for now
				return;
			} else {
				// Any path without the permission returns before the switch, so the sound is set
				// only after a later grant.
				ActivityCompat.requestPermissions(this, new String[]{
						Manifest.permission.WRITE_EXTERNAL_STORAGE},
						pendingPermissionRequest);
			}
			// Cancel operation for now
			return;
		}
		// Codes outside 1 to 3 set nothing but still clear the pending pair.
		switch (requestCode) {
			case REQUEST_RINGTONE_PERMISSION:
				ringtoneType = RingtoneManager.TYPE_RINGTONE;
				setRingtone(listPosition, ringtoneType);
				break;
			case REQUEST_NOTIFICATION_SOUND_PERMISSION:
				ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
				setRingtone(listPosition, ringtoneType);
				break;
			case REQUEST_ALARM_SOUND_PERMISSION:
				ringtoneType = RingtoneManager.TYPE_ALARM;
				setRingtone(listPosition, ringtoneType);
				break;
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Shows a confirmation dialog and, on OK, opens the system write-settings screen for this
	 * package. onActivityResult with code 50 then resumes or clears the stored request.
	 */
	private void requestWriteSettings(final int requestCode, final int listPosition) {
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = listPosition;
		final String msg = getString(R.string.write_settings_permission_request);
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						// The package uri limits the settings screen to this app's own toggle.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent, Audio56861.WRITE_SETTINGS);
						break;
					case Dialog.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(msg, listener, cancelListener);
	}

    /**
     * On return from the settings screen, a granted permission resumes through setAsSoundType,
     * which then checks storage permission. A refusal clears the pending pair. Other result codes
     * go only to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Audio56861.WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both values must still be set; the dialog's cancel path may have cleared them.
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    setAsSoundType(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position is valid
	 * and the track is not a live stream, and that a phone exists when the type is TYPE_RINGTONE.
	 * It then hands the item, audio folder and type to SetRingtoneService. Each failed check shows
	 * its own toast.
	 */
	private void setRingtone(final int position, final int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				// An invalid position leaves the item null, which leads to the could-not-get-item
				// toast.
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.trackType.isLiveStream()) {
						final String errorMessage = getString(
								R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					} else if (hasPhoneHardware() || type != RingtoneManager.TYPE_RINGTONE) {
						// Notification and alarm sounds skip the phone check; only the ringtone
						// type needs phone hardware.
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("renlevo.dutacristian.SetRingtoneService.AUDIO_ITEM", audioItem);
						ringtoneIntent.putExtra("renlevo.dutacristian.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
						ringtoneIntent.putExtra("renlevo.dutacristian.SetRingtoneService.RINGTONE_TYPE", type);
						startService(ringtoneIntent);
					} else {
						// On devices with no phone hardware, a ringtone can't
						// be set
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			final String errorMessage = getString(
					R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types are valid; any other value throws
	 * IllegalArgumentException, so callers must pass a mapped type.
	 */
	private String getSoundTypeName(final int type) {
		int resId = -1;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private void showConfirmDialog(final String message,
			final DialogInterface.OnClickListener clickListener,
			final DialogInterface.OnCancelListener cancelListener) {
		final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, clickListener);
		// One listener serves both buttons and tells them apart by the which argument.
		builder.setNegativeButton(android.R.string.cancel, clickListener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise it sets progressPending
	 * so onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * progressPending is cleared even without a menu item, so a spinner deferred earlier is not
	 * started afterwards.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Exactly one of play and pause is visible: pause only when playback is reported and the
	 * service's playlist has this playlist's source.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		final boolean isPlayingThisPlaylist = (isPlaying && isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlayingThisPlaylist ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlayingThisPlaylist ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The blink stops only once the time view is resolved, and the view is forced visible so a
	 * stop during an invisible phase cannot leave it hidden.
	 */
	private void stopTitleBlink() {
		if (titleBlinker != null) {
			if (currentTimeView != null) {
				titleBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * True whenever the service's playlist has the same source as the activity's, whatever the
	 * playback state; false without a service or playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean isPlaying = false;
		if (audioService != null) {
			if (playlist != null) {
				isPlaying = playlist.isSameSource(audioService.getPlaylist());
			}
		}
		return isPlaying;
	}

	/**
	 * Syncs the controls with the service. Without a service or with another playlist playing it
	 * resets everything to no_track. Otherwise it enables seeking, copies duration, position and
	 * title, starts the progress loop while playing and installs the seek listener.
	 */
	private void refreshPlaybackUi() {
		// Looked up on every call because stopPlaylist clears the cached seek bar.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The reset branch also stops the blink and redraws the rows so no row still shows
			// playback state.
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				// Call refresh after every view modification:
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				// Duration and position are read only once the service is prepared; before that
				// the bar is only reset to 0.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// A custom title, meaning a cached title view and text other than no_track, is
					// kept. playTrackAt clears the cached view, so the service's now-playing text
					// wins after a track is picked.
					if (trackTitleView != null && statusText != null
							&& statusText.equals(getString(R.string.no_track)) == false) {
						// Do not switch track title back to service
					} else {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// A position of -1 shows as 0 and 0:00. The same rule applies to a duration of
					// -1.
					final int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormat.formatTime(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					final int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormat.formatTime(duration));
					} else {
						setTotalTime("0:00");
					}
					// Only a playing service starts the one-second progress loop.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is installed again on each refresh. User drags seek only while this
				// playlist is in the service, but the time label follows the thumb whenever a
				// service exists.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(final SeekBar seekbar, final int progress,
							final boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormat.formatTime(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(final SeekBar seekbar) {
					}

					@Override
					public void onStopTrackingTouch(final SeekBar seekbar) {
					}
				});
				// Called last, after the prepared checks, so the buttons follow the service's
				// current playing flag.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	@Override
	public void onClick(final View v) {
		// Which bottom player button did the user trigger?
		if (v != null) {
			// The player buttons act only once the service is connected; next and previous fall
			// back to moving the activity playlist when the service plays another list.
			final int id = v.getId();
			if (id == R.id.play) {
				// Trigger playing of the file by the audio service:
				if (audioService != null) {
					// Play hands over the activity playlist and starts at its current index, or at
					// 0 without a playlist, with player type 0.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("renlevo.dutacristian.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("renlevo.dutacristian.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.next) {
				// When the service plays this playlist it advances itself. Otherwise only the
				// activity playlist's index moves, as a manual advance, and the rows are redrawn.
				if (isPlayingThisPlaylist()) {
					final Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						// Call update after every view modification:
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					final Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(previousIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						// Call update after every view modification:
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_repeat) {
				// User changed the repeat setting:
				Playlist.RepeatMode mode = getRepeatMode();
				// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
				// the new mode. Any other mode leaves the setting unchanged.
				switch (mode) {
					case OFF:
						mode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(mode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						mode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(mode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						mode = Playlist.RepeatMode.OFF;
						setRepeatMode(mode, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			} else if (id == R.id.indicator_shuffle) {
				// User changed the shuffle setting:
				Playlist.ShuffleMode mode = getShuffleMode();
				// The shuffle toggle treats every mode other than SEQUENTIAL as on, so a tap then
				// turns shuffle off.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					mode = Playlist.ShuffleMode.SHUFFLE;
					setPlaylistMode(mode, getString(R.string.audio_shuffle_is_on));
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					setPlaylistMode(mode, getString(R.string.audio_shuffle_is_off));
				}
			}
		}
	}

	/**
	 * Managed dialogs are created once here and refilled in onPrepareDialog on every show. Id 2 is
	 * the track info view and id 3 the loading progress dialog; other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				final LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in a field so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			// The indeterminate loading dialog stays up until showTrackInfoDialog or a cancel
			// removes it.
			case 3:
				final ProgressDialog loadingDialog = new ProgressDialog(this);
				dialog = loadingDialog;
				loadingDialog.setMessage(getString(R.string.getting_track_info));
				loadingDialog.setIndeterminate(true);
				// Cancelling stops the running fetch and removes the dialog, so the next show
				// creates a fresh one and starts a new fetch.
				loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						if (trackInfoTask != null) {
							// Cancel the track info task if it is still running
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Id 2 refills the info sections from the saved fields; id 3 starts the fetch for
	 * pendingTrackInfoItem. Since id 3 is prepared on every show, including after recreation, each
	 * show of the loading dialog starts one fetch.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Fill the track info view each time the dialog opens
				if (showingTrackInfo && trackInfoView != null) {
					// An empty title shows the track_has_no_title text.
					TextView titleView = trackInfoView
							.findViewById(R.id.title_text);
					if (titleView != null) {
						if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
							titleView.setText(getString(R.string.track_has_no_title));
						} else {
							titleView.setText(trackInfoTitle);
						}
					}
					View headingView = trackInfoView
							.findViewById(R.id.artist_heading);
					View lineView = trackInfoView
							.findViewById(R.id.artist_line);
					TextView textView = trackInfoView
							.findViewById(R.id.artist_text);
					// Artist, album, year, shoutcast and description follow one pattern: the
					// heading, line and text views are shown only when the field is non-empty and
					// hidden otherwise.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = trackInfoView
							.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = trackInfoView
							.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null
							&& trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = trackInfoView
									.findViewById(R.id.scrollview);
							// The scroll offset is applied after layout through post, because
							// scrolling before the text is measured would have no effect.
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				// A null item posts the failure runnable. A live stream uses StreamInfoLoader, an
				// asset uses AssetInfoTask and any other uri uses RemoteInfoTask; each stores its
				// task so it can be cancelled.
				final AudioItem audioItem = pendingTrackInfoItem;
				if (audioItem != null) {
					if (audioItem.trackType.isLiveStream()) {
						// A stream whose uri equals lastBadUrl, or has no uri, shows an empty
						// result at once without a network fetch.
						if (isNotLastBadUrl(audioItem.uri)) {
							pendingTrackInfoItem = audioItem;
							final Audio56861StreamInfoCallback callback = new Audio56861StreamInfoCallback(this, audioItem);
							final StreamInfoLoader loadTask = new StreamInfoLoader(callback);
							trackInfoTask = loadTask;
							loadTask.execute(audioItem.uri);
						} else {
							// Passing the empty result makes the info dialog show only the item's
							// title and description.
							showTrackInfoDialog(audioItem, DownloadResult.empty());
						}
					} else {
						pendingTrackInfoItem = audioItem;
						final Audio56861TrackInfoCallback callback = new Audio56861TrackInfoCallback(this, audioItem);
						// Assets are opened as file descriptors from the APK's assets, with the
						// playlist's audio folder in front of the path.
						if (audioItem.isAsset()) {
							final AssetInfoTask assetTask = new AssetInfoTask(callback);
							trackInfoTask = assetTask;
							try {
								String assetPath = audioItem.uri;
								// A non-empty audioFolder prefixes the asset path. Example: folder
								// "audio" and uri "a.mp3" give "audio/a.mp3". A dialog restored
								// before an expandable list has arrived has no folder to add.
								if (playlist != null && playlist.audioFolder != null
										&& !"".equals(playlist.audioFolder)) {
									assetPath = playlist.audioFolder + "/" + assetPath;
								}
								assetTask.execute(getAssets().openFd(assetPath));
							} catch (final IOException e) {
								e.printStackTrace();
								// A missing asset clears the loader state and posts the item-info
								// runnable so the user still gets a response.
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (mainHandler != null) {
									mainHandler.post(new Audio56861ItemInfoRunnable(this, audioItem));
								}
							}
						} else {
							final RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
							trackInfoTask = remoteTask;
							remoteTask.execute(audioItem.uri);
						}
					}
				} else if (mainHandler != null) {
					// Nothing to load; the failure runnable is posted instead of starting a fetch.
					mainHandler.post(new Audio56861InfoFailureRunnable(this));
				}
				break;
		}
	}

	/**
	 * Reads the player type, binds the audio and cache services unless already bound or pending,
	 * and registers each of the four receivers once. Then it refreshes the controls; stopPlaylist
	 * undoes each step so onStart can repeat it.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Determine which type of player to use:
		playerType = PodcastPreferences.getPlayerType(this);
		// Connect to the audio service:
		if (!serviceBound && !bindPending) {
			// bindPending is set before the call so a second onStart before the connection
			// callback does not bind again.
			bindPending = true;
			Intent playIntent = new Intent("renlevo.dutacristian.audio.action.START", null, this,
					AudioService.class);
			playIntent.putExtra("renlevo.dutacristian.extra.PLAYER_TYPE", 0);
			bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound takes bindService's return value, so a failed bind leaves it false and the
		// next onStart tries again.
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), audioCacheConnection,
					Context.BIND_AUTO_CREATE);
		}
		// Receivers are created only when null; stopPlaylist unregisters them and nulls the fields
		// so each registration happens once per start.
		if (audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
					"renlevo.dutacristian.broadcast.STATE_CHANGED");
			intentFilter.addAction("renlevo.dutacristian.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("renlevo.dutacristian.broadcast.POSITION_CHANGED");
			intentFilter.addAction("renlevo.dutacristian.broadcast.TRACK_CHANGED");
			intentFilter.addAction("renlevo.dutacristian.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
					"renlevo.dutacristian.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("renlevo.dutacristian.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			final IntentFilter playlistIntentFilter = new IntentFilter(
					"renlevo.exampleuser.Audio56861.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("renlevo.exampleuser.Audio56861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("renlevo.exampleuser.Audio56861.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("renlevo.exampleuser.Audio56861.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("renlevo.exampleuser.Audio56861.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
			}
		}
		if (cacheReceiver == null) {
			final IntentFilter cacheIntentFilter = new IntentFilter("renlevo.johndoe.AudioCache.broadcast.LOADED");
			cacheIntentFilter.addAction("renlevo.johndoe.AudioCache.broadcast.STATUS_CHANGE");
			cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, cacheIntentFilter);
		}
		// Runs before the service connects as well, showing the no_track state until the
		// connection refreshes again.
		refreshPlaybackUi();
	}

	/**
	 * For an expandable playlist the ads are reset, and the manager's saved status picks the work:
	 * EXPANDED re-expands and SAVED reloads a list up to a day old. Any other status starts
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resetAds();
			final PlaylistStatus playlistStatus = Audio56861_PlaylistManager
					.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Reloads the banner into the same container as onCreate.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving here keeps the scroll position, playback state and current track even if the
		// activity is killed while in the background.
		saveListState();
		retainingInstance = false;
	}

	/**
	 * Stores the first fully visible row, the playlist's playback state name and its current index
	 * in the activity's preferences. commit writes synchronously.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			// NO_POSITION means no row is fully visible, and the index is stored as 0.
			int listViewIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listViewIndex == RecyclerView.NO_POSITION) {
				listViewIndex = 0;
			}
			final SharedPreferences activityPrefs = getPreferences(MODE_PRIVATE);
			if (activityPrefs != null) {
				final SharedPreferences.Editor prefsEditor = activityPrefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", listViewIndex);
					// The playback state and track are stored only when a playlist exists; the
					// list index is always written.
					if (playlist != null) {
						prefsEditor.putString(
								"playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog only while it is showing; otherwise no offset
	 * is saved and the restore falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(final Bundle state) {
		super.onSaveInstanceState(state);
		//
		if (pendingTrackInfoItem != null) {
			// Saving the pending item makes a recreated activity restart the info fetch.
			state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		state.putString("LastBad7Html", lastBadUrl);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", progressPending);
		state.putBoolean("NeedRefreshAction", refreshNeeded);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	/**
	 * An expandable playlist is saved unless the manager is already saving. stopPlaylist then
	 * releases the bindings and receivers taken in onStart.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio56861_PlaylistManager.isBusySaving(this)) {
			savePlaylist();
		}
		stopPlaylist();
	}

	/**
	 * Cancels the cache sync, unbinds both services, unregisters the receivers and clears the
	 * cached views, mirroring onStart so that a later start can redo every step.
	 */
	private void stopPlaylist() {
		// Cancel asks the running task to stop; its loops check isCancelled once per item.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// A bind still pending is undone too; clearing bindPending lets the next onStart bind again.
		if (serviceBound || bindPending) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindPending = false;
		}
		// The cache service reference is kept, like audioService, for a sync task still running.
		if (cacheBound) {
			unbindService(audioCacheConnection);
			cacheBound = false;
		}
		// Each receiver is unregistered and nulled so the next onStart registers it again.
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Cached views are dropped so they are looked up again after restart.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	/**
	 * Hands the current playlist to the manager through its static hand-off before starting the
	 * save, so the manager writes the JSON file from that object.
	 */
	private void savePlaylist() {
		final Intent playlistIntent = new Intent("renlevo.exampleuser.Audio56861.PlaylistManager.action.SAVE", null, this,
				Audio56861_PlaylistManager.class);
		playlistIntent.putExtra("renlevo.exampleuser.PlaylistManager.extra.FILENAME", "Audio56861_playlist.json");
		Audio56861_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	/**
	 * Cancels any running info fetch and drops the service reference. The service itself was
	 * already unbound in onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			// Cancel the track info task if it is still running
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		//
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Group ids select the action and each item id is the list position, matching
	 * onContextItemSelected. Track info is offered only for an existing item, and the ringtone
	 * entry also needs phone hardware.
	 */
	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int listPosition) {
		if (playlist != null) {
			if (playlist.isValidIndex(listPosition)) {
				final AudioItem audioItem = playlist.getItem(listPosition);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					// Track info uses group 6, which onContextItemSelected routes to the loading
					// dialog.
					menu.add(6, listPosition, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneMenuEnabled && hasPhoneHardware()) {
					menu.add(1, listPosition, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationMenuEnabled) {
					menu.add(2, listPosition, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled) {
					menu.add(3, listPosition, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled) {
					menu.add(4, listPosition, 0, R.string.audio_context_menu_share);
				}
				// The cache entries, each where its handler in onContextItemSelected applies.
				AudioCacheService.addMenuEntries(menu, listPosition, audioItem, playlist, audioService, audioCacheService);
			}
		}
	}

	/**
	 * Handles the playlist manager's broadcasts. Loaded and expanded lists replace the activity
	 * playlist, inherit the stored modes, update the service's queue and refresh the views. A
	 * not-loaded list starts an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("renlevo.exampleuser.Audio56861.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// We expect the service playlist is identical to local instance
				boolean needReconnection = false;
				// The relink check compares with the old playlist, so it must run before the field
				// is replaced.
				if (audioService != null) {
					if (audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSameSource(playlist)) {
						// We may need to relink service's instance
						needReconnection = true;
					}
				}
				// The stored modes are read before the playlist is replaced, so the new list
				// inherits them.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio56861_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Aligns the service's queue with the new list before the view and indicators
					// are refreshed.
					updateQueue(playlist);
					// Call update after every view modification:
					refreshPlaylistView();
					updateIndicators();
					// A loaded playlist is written back to the saved file.
					savePlaylist();
					// When the service had no playlist or one from the same source, it receives
					// the new instance.
					if (needReconnection) {
						// Update service instance's data
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					// Update title blink state based on current status of
					// service
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (titleBlinker != null) {
									titleBlinker.start();
								}
							}
						}
					}
				}
			} else if ("renlevo.exampleuser.Audio56861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// We could not load a playlist, so initiate an expansion
				expandPlaylist();
			} else if ("renlevo.exampleuser.Audio56861.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// We expect the service playlist is identical to local instance
				boolean needReconnection = false;
				// The expanded branch repeats the loaded one without saving, because the expansion
				// was asked to save itself, and it always stops the spinner, even when no playlist
				// arrived.
				if (audioService != null) {
					if (audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSameSource(playlist)) {
						// We may need to relink service's instance
						needReconnection = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio56861_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateQueue(playlist);
					// Call update after every view modification:
					refreshPlaylistView();
					updateIndicators();
					if (needReconnection) {
						// Update service instance's data
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshSpinner();
			} else if ("renlevo.exampleuser.Audio56861.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("renlevo.exampleuser.Audio56861.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf throws IllegalArgumentException for a status that is not a
				// PlaylistStatus name. Only ERROR_EXPANDING acts, by stopping the spinner.
				final String statusStr = intent.getStringExtra(
						"renlevo.exampleuser.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					switch (PlaylistStatus.valueOf(statusStr)) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}

		/**
		 * Called after the playlist field already points at the new list. Moves the service's
		 * queue to the new list while keeping its current track. A service list from another
		 * source is left alone, and the method returns before the hand-off.
		 */
		private void updateQueue(final Playlist playlistThatLoaded) {
			// If we just got an activity playlist, update a lingering
			// service playlist
			if (audioService != null && playlistThatLoaded != null) {
				// A service without a playlist receives the new list directly, with no index or
				// state carried over.
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null) {
					Playlist.checkIntegrity();
					// Sanity check for allowing the update
					if (!servicePlaylist
							.isSamePlaylist(playlist)) {
						// A list from another source means the service plays something else, so
						// the service is left untouched.
						if (!servicePlaylist
								.isSameSource(playlistThatLoaded)) {
							return;
						}
						// The service's own index is reused when it still names the service's
						// current item. Otherwise the item is searched in the new list, first by
						// item and then by uri. Example: index -1 and the current item sits at
						// position 6 of the new list, so indexOf returns 6.
						int index = servicePlaylist.getCurrentIndex();
						if (index == -1
								|| !AudioItem.areSame(servicePlaylist.getItem(index),
								audioService.getCurrentItem())) {
							final AudioItem serviceAudioItem = audioService.getCurrentItem();
							if (serviceAudioItem != null) {
								index = playlistThatLoaded
										.indexOf(serviceAudioItem);
								if (index == -1) {
									index = playlistThatLoaded
											.indexOfUri(serviceAudioItem.uri);
								}
							} else {
								index = -1;
							}
						}
						// An index not found in the new list leaves the new list's current index
						// unchanged.
						if (playlistThatLoaded.isValidIndex(index)) {
							playlistThatLoaded.setCurrentIndex(index);
						}
					}
					// The playback state is copied so the new list reflects whether the service is
					// playing or paused.
					playlistThatLoaded.playbackState = audioService.getPlaybackState();
				}
				// The service gets the new instance and startPosition is reset, as on every
				// hand-off in this activity.
				audioService.setPlaylist(playlistThatLoaded);
				audioService.startPosition = 0;
			}
		}
	}

	/**
	 * Handles AudioService broadcasts, ignoring all of them unless the service's playlist shares
	 * this playlist's source. State changes update buttons, blink, seek bar and title; position,
	 * now-playing text and error broadcasts update single views.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			//
			if (isPlayingThisPlaylist() == false) {
				// Without a matching source the service is playing another playlist, and these
				// controls must not follow it.
				return;
			}
			if ("renlevo.dutacristian.broadcast.STATE_CHANGED".equals(action)) {
				final String playerStateStr = intent.getStringExtra(
						"renlevo.dutacristian.extra.STATE");
				intent.getIntExtra("renlevo.dutacristian.extra.PLAYER_TYPE", 0);
				// valueOf throws for a state string that is not a PlaybackState name or is null,
				// so the service must always send a valid STATE extra.
				switch (AudioService.PlaybackState.valueOf(playerStateStr)) {
					// Preparing shows pause and the service's title and resets the position,
					// before the track is actually playing.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// A full refresh restarts the one-second progress loop for the new playback.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					// Paused shows play and starts the time blink.
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					// Stopped resets the position and buttons. A custom title is blanked, while
					// the no_track text is left as it is.
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Call refresh after every view modification:
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Rows are redrawn after every state change so each row shows the current track's
				// state.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("renlevo.dutacristian.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar and label follow the broadcast position, and the broadcast is
				// ignored while no seek bar is cached.
				if (seekBar != null) {
					final int seekPosition = intent.getIntExtra(
							"renlevo.dutacristian.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.formatTime(seekPosition));
				}
			} else if ("renlevo.dutacristian.broadcast.TRACK_CHANGED".equals(action)) {
				//
			} else if ("renlevo.dutacristian.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty or missing text shows no_track. While stopped, a custom title turns the
				// new text into an empty string instead of replacing it.
				String newText = intent.getStringExtra(
						"renlevo.dutacristian.extra.NOW_PLAYING_TEXT");
				if (newText != null && newText.length() != 0) {
					// Check if playback is stopped and current title should be
					// preserved
					if (audioService != null) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null
									&& statusText.equals(getString(R.string.no_track)) == false) {
								newText = "";
							}
						}
					}
				} else {
					newText = getString(R.string.no_track);
				}
				setTrackTitle(newText);
			} else if ("renlevo.dutacristian.broadcast.ERROR".equals(action)) {
				// A null message leaves the title untouched.
				String newText = intent.getStringExtra("renlevo.dutacristian.extra.ERROR_MESSAGE");
				if (newText != null) {
					setTrackTitle(newText);
				}
			}
		}
	}

	/**
	 * Registered in onStart for the cache service's LOADED and STATUS_CHANGE broadcasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// The index has loaded: reconcile it with the playlist. Any entry change: redraw the rows.
			if ("renlevo.johndoe.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
				startCacheTask();
			} else if (recyclerView != null && recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	/**
	 * Receives the two outcomes that SetRingtoneService broadcasts; neither branch acts on them.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			//
			if ("renlevo.dutacristian.SetRingtoneService.RINGTONE_SET".equals(action)) {
				//
			} else if ("renlevo.dutacristian.SetRingtoneService.ERROR".equals(action)) {
				//
			}
		}
	}

	// Synchronizes the cache state of the playlist items with the files on disk
	// and with the current playback state
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by startCacheTask before execute. The task reads the activity's fields directly from
		 * its worker thread.
		 */
		Audio56861 activity;

		@Override
		protected final Object doInBackground(final Object[] arguments) {
			final Playlist currentPlaylist = activity.playlist;
			boolean updated = false;
			// Both the playlist and the cache service are required; otherwise nothing changes and
			// false is returned.
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// The two cache preferences are read once per run, so a change applies from the
				// next sync.
				final boolean cacheEnabled = CachePrefs.isCacheEnabled();
				final boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// Decides whether playback marks belong to this list; with another list in the
					// service, every playing or streaming mark here is stale.
					final boolean isServicePlaylist = activity.playlist
							.isSameSource(activity.audioService.getPlaylist());
					// When the service plays another playlist, a placeholder item is used. Every
					// check that uses isCurrent also requires isServicePlaylist, so the
					// placeholder never marks a row.
					final AudioItem currentAudioItem = isServicePlaylist ? activity.audioService
							.getCurrentItem() : AudioItem.empty();
					final int size = activity.playlist.size();
					for (int index = 0; index < size && !isCancelled(); index++) {
						final AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem == null) {
							continue;
						}
						final String uri = audioItem.uri;
						final boolean isCurrent = audioItem.isSameAs(currentAudioItem);
						// Only entries the cache service knows about are reconciled. A cached flag
						// stays only while caching is enabled and the file exists; for example, a
						// flagged entry whose file was deleted loses the flag.
						if (activity.audioCacheService.isDownloaded(uri)) {
							final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.cached) {
								if (!(cacheEnabled && activity.cacheFileExists(cacheItem.filePath))) {
									activity.audioCacheService.setItemFlag(uri, false);
									updated = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A DOWNLOADED entry without the flag gains it when caching is on
								// and the file exists; otherwise it falls back to NONE. Both cases
								// count as a change.
								if (cacheEnabled && activity.cacheFileExists(cacheItem.filePath)) {
									activity.audioCacheService.setItemFlag(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								updated = true;
							}
							// The state is read from the item fetched before the updates above.
							final CacheItem.CacheState state = cacheItem.state;
							// QUEUED entries start downloading only when automatic download is
							// enabled and the item is downloadable and not a live stream. Playing
							// or streaming marks on any row that is not the service's current one
							// become STOPPED.
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
									activity.audioCacheService.downloadDefault(audioItem.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING)
									&& (!isServicePlaylist || !isCurrent)) {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}
						// The service's current row is marked STREAMING or PLAYING while playing
						// and PAUSED while paused, whether or not it is cached.
						if (isServicePlaylist && isCurrent) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								}
								updated = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								updated = true;
							}
						}
					}
				} else {
					// Without a service only the file reconciliation runs; entries that are
					// already consistent skip to the next item without counting as changes.
					final int size = activity.playlist.size();
					for (int index = 0; index < size && !isCancelled(); index++) {
						final AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem == null) {
							continue;
						}
						final String uri = audioItem.uri;
						if (activity.audioCacheService.isDownloaded(uri)) {
							final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							// A flagged entry stays as it is only while caching is on and its file
							// exists.
							if (cacheItem.cached) {
								if (cacheEnabled && activity.cacheFileExists(cacheItem.filePath)) {
									continue;
								}
								activity.audioCacheService.setItemFlag(uri, false);
							} else {
								// Entries that are neither flagged nor DOWNLOADED are skipped
								// unchanged.
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cacheEnabled && activity.cacheFileExists(cacheItem.filePath)) {
									activity.audioCacheService.setItemFlag(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							updated = true;
						}
					}
				}
			}
			// The boolean is boxed to Object and cast back to Boolean in onPostExecute.
			return updated;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the rows on the main thread only when the task was not cancelled, something
		 * changed and the list still exists.
		 */
		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean updated = (Boolean) result;
			if (!isCancelled() && updated && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
