/*
 * An activity that lists one playlist of audio tracks and controls a bound playback service,
 * partly by direct calls and partly by start-service intents, redrawing its controls from the
 * local broadcasts that service sends back. The list is built from resource arrays in onCreate,
 * or, when those arrays make it expandable, it is loaded, expanded and saved by a separate
 * playlist manager service that replies through PlaylistManagerReceiver. onStart binds the player
 * and the cache service and registers four local receivers, and onStop undoes all of it, so
 * callbacks only reach a started activity. CacheSyncTask brings cache entries in line with the
 * cached files and the player. Setting a ringtone runs through a write-settings step and a
 * storage-permission step, then SetRingtoneService. The track info dialogs 3 and 2 fetch metadata
 * in the background and keep it in fields that survive recreation.
 */
package renlevo.dutacristian;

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
 * Acts as click listener for the control buttons and as row-click and row-context-menu listener
 * for PlaylistAdapter. The adapter therefore calls back into onItemClick and
 * onCreateItemContextMenu, and the chosen context entries come back through onContextItemSelected.
 */
public class Audio56863 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by all instances and read only by isParentReachable.
     */
    private static AndromoActivity.ThemeStyle parentChecker = new AndromoActivity.ThemeStyle();
    /**
     * Swatch colour from onToolbarSwatchReady, painted as the background of the music controls
     * bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * with instance state and compared with the no_track string to decide whether a new title may
     * replace it.
     */
    private String statusText;
    /**
     * Set from bindService's return value in onStart and again in the connection callback, so it
     * is already true while the bind is pending.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one run at a time: startCacheTask makes a new task only when this is null or
     * finished, and onStop cancels it.
     */
    private Audio56863.CacheSyncTask cacheSyncTask;
    /**
     * Inflated once by onCreateDialog for dialog 2, refilled by onPrepareDialog each time that
     * dialog is shown, and read for its scroll offset in onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, restored after layout in onPrepareDialog and reset to
     * 0 whenever new info is loaded.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the progress dialog 3 is fetching. It is saved as a parcelable so that a
     * recreated activity starts the fetch again, and cleared when the result arrives or the fetch
     * is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    InfoLoadTask infoTask;
    /**
     * Uri of the live stream whose last status lookup gave no data. That stream is then shown
     * without a new lookup until a later lookup of another stream succeeds and clears the field.
     * It is written from the lookup listener, so it is volatile.
     */
    volatile String lastBadUrl;
    /**
     * Chooses where the list comes from: true means the playlist manager loads or expands it,
     * false means onCreate builds it from the resource arrays. It is saved with instance state and
     * governs saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification. It is consumed,
     * together with autoPlayTrack, by whichever of refreshList and onServiceConnected first finds
     * both a list and a service.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when a configuration change retains state and cleared in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null while the menu is not built or refresh is not offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was asked for before the menu item existed.
     * onCreateOptionsMenu then starts it, and it is saved with instance state.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh entry stays in the options menu: true for expandable lists.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog 2 is meant to be on screen. It is cleared by that dialog's
     * OK and cancel and saved with instance state.
     */
    boolean showingTrackInfo;
    /**
     * The activity's list. When the service already holds a list from the same source, this is
     * replaced by the service's own instance, so both then share one object.
     */
    private Playlist playlist;
    private CacheSession infoLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves the theme index, which the share texts use for the app name.
     */
    int themeId = -1;
    /**
     * Permission flow state: the action code 1, 2 or 3, or -1 when nothing is pending. It is read
     * back when the permission result or the settings screen returns.
     */
    private int permissionRequestCode = -1;
    /**
     * List position the pending permission flow acts on, or -1.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playerMode;
    private Toast toast;
    /**
     * Tint for active controls, replaced by applyToolbarColors once in onCreate and again when the
     * toolbar swatch is ready.
     */
    private int primaryColor;
    /**
     * Tint for inactive shuffle and repeat indicators. applyToolbarColors sets it to primaryColor
     * unless the toolbar theme supplies its own.
     */
    private int secondaryColor;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop. Together with
     * serviceBinding it keeps onStart and playTrack from binding twice.
     */
    private boolean serviceBound;
    /**
     * True from the bind request until onStop, so that a bind still pending is also undone there.
     */
    private boolean serviceBinding;
    /**
     * Each feature flag adds its entry to the row context menu and lets onContextItemSelected act
     * on that entry. Ringtone, notification and alarm start false and share starts true.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * Whether the share item in the options menu is pinned to the toolbar or removed.
     */
    private boolean showShareAction;
    /**
     * Toggled on every blink tick. Starting at false makes the first tick hide the time.
     */
    private boolean blinkVisible;
    /**
     * Made in the constructor, which runs on the main thread, so work posted here from background
     * fetch callbacks runs on the UI thread.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 for none.
     */
    private int autoPlayTrack;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheConnection;
    private BlinkHelper blinker;
    /**
     * Self-rescheduling one-second update of the seek bar and current time.
     */
    private Runnable progressUpdater;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    /**
     * Builds the two service connections and the two runnables, then sets field defaults. The
     * handler and the connections must exist before onStart binds.
     */
    public Audio56863() {
        this.serviceConnection = new ServiceConnection() {
            // Called when the player binds: stores the service, syncs playlists in both directions
            // and runs the pending auto-play.
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The service object is taken from the binder's serviceReference, so it can come
                // back null; every later use checks audioService.
                Audio56863.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
                Audio56863.this.serviceBound = true;
                // Refreshes before the playlist sync below, so seek bar, times and buttons reflect
                // the service at once.
                Audio56863.this.refreshPlaybackUi();
                PlaylistAdapter adapter;
                // The service was paused on this list while the activity was away, so the time
                // blink resumes.
                if(Audio56863.this.audioService != null && Audio56863.this.isPlayingThisPlaylist() && Audio56863.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio56863.this.blinker != null) {
                    Audio56863.this.blinker.start();
                }

                // Nothing is synced until both a list and a service exist. If the list arrives
                // later, PlaylistManagerReceiver and refreshList do the same work.
                if(Audio56863.this.playlist != null && Audio56863.this.audioService != null) {
                    Playlist servicePlaylist = Audio56863.this.audioService.getPlaylist();
                    if(servicePlaylist != null && servicePlaylist.size() != 0) {
                        // The service's list wins when it comes from the same source. The adapter
                        // then shows the service's instance, with its current index and order.
                        if(Audio56863.this.playlist.isSameSource(servicePlaylist)) {
                            Audio56863.this.playlist = servicePlaylist;
                            // Start position 0 and auto-resume off go with every hand-over or
                            // adoption of the list here, as in playTrack and the pause, stop and
                            // reset actions.
                            Audio56863.this.audioService.startPosition = 0;
                            Audio56863.this.audioService.setAutoResume(false);
                            adapter = (PlaylistAdapter)Audio56863.this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // The service has no list or an empty one, so it is given the activity's
                        // list without starting playback.
                        Audio56863.this.audioService.setPlaylist(Audio56863.this.playlist);
                        Audio56863.this.audioService.startPosition = 0;
                        Audio56863.this.audioService.setAutoResume(false);
                    }

                    // autoPlayTrack, taken from the launching intent, wins over the first-launch
                    // auto-play, which, as in refreshList, starts only a stopped service or one
                    // paused on another list. Both are reset so the auto-play happens only once,
                    // even if the service reconnects.
                    if(Audio56863.this.autoPlayTrack >= 0) {
                        // Unlike the matching branch of refreshList, the requested track is played
                        // whatever state the service is in.
                        Audio56863.this.playTrack(Audio56863.this.autoPlayTrack);
                        Audio56863.this.autoPlayTrack = -1;
                        Audio56863.this.autoPlayOnStart = false;
                    } else if(Audio56863.this.autoPlayOnStart) {
                        // Example: a stopped service plays track 0, a service paused on another
                        // list plays track 0, and one paused on this list is left alone. The flag
                        // is cleared in every case.
                        if(Audio56863.this.audioService.isStopped() || Audio56863.this.audioService.isPaused() && !Audio56863.this.playlist.isSameSource(Audio56863.this.audioService.getPlaylist())) {
                            Audio56863.this.playTrack(0);
                        }
                        Audio56863.this.autoPlayOnStart = false;
                    }
                }

                // Both icons read the saved modes first, so a service holding other modes does not
                // change what is shown.
                Audio56863.this.updateShuffleIcon(Audio56863.this.getShuffleMode());
                Audio56863.this.updateRepeatIcon(Audio56863.this.getRepeatMode());
            }

            // Only the bound flag is cleared. audioService keeps its last reference until
            // onDestroy.
            @Override
            public final void onServiceDisconnected(ComponentName className) {
                Audio56863.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            // Called when the cache service binds: stores it, sets its files and starts a sync
            // pass.
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                Audio56863.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
                Audio56863.this.cacheBound = true;
                // The index file is selected first, then this list's own cache file is passed to
                // prefetch. The sync task started next reads entries through this service.
                Audio56863.this.cacheService.selectFile("audio_cache.dat");
                Audio56863.this.cacheService.prefetch("Audio56863_cache.dat");
                // The task also needs the list. If the list is not there yet, refreshList starts
                // the task once it arrives.
                Audio56863.this.startCacheTask();
            }

            // The cache reference itself stays set, so later menu actions may still call into it.
            @Override
            public final void onServiceDisconnected(ComponentName className) {
                Audio56863.this.cacheBound = false;
                Audio56863.this.infoLoader = null;
            }
        };
        // Blinks the current time while playback is paused.
        this.blinker = new BlinkHelper(new Runnable() {
            // One blink tick: shows the time if blinkVisible is set, hides it otherwise, then
            // flips the flag, so successive ticks alternate hidden, shown, hidden.
            @Override
            public final void run() {
                if(Audio56863.this.currentTimeView != null) {
                    if(Audio56863.this.blinkVisible) {
                        Audio56863.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio56863.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    Audio56863.this.blinkVisible = !Audio56863.this.blinkVisible;
                }

            }
        });
        this.progressUpdater = new Runnable() {
            // Runs on the seek bar's looper. It re-posts itself only while the service plays, so a
            // pause ends the loop, and refreshPlaybackUi restarts it.
            @Override
            public final void run() {
                if(Audio56863.this.audioService != null && Audio56863.this.seekBar != null) {
                    int pos = Audio56863.this.audioService.getCurrentPosition();
                    // A position of -1 means the service has none, and the time text reads 0:00.
                    if(pos != -1) {
                        Audio56863.this.seekBar.setProgress(pos);
                        Audio56863.this.setCurrentTime(TimeFormat.formatTime(pos));
                    } else {
                        Audio56863.this.seekBar.setProgress(pos);
                        Audio56863.this.setCurrentTime("0:00");
                    }

                    if(Audio56863.this.audioService.isPlaying()) {
                        // It is posted on the seek bar view. onStop nulls seekBar, so the next
                        // tick stops at the null check above.
                        Audio56863.this.seekBar.postDelayed(Audio56863.this.progressUpdater, 1000L);
                    }
                }

            }
        };
        this.handler = new Handler();
        // Stream mode until onStart reads the saved player type.
        this.playerMode = PlayerType.STREAM;
        this.toast = null;
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = true;
        this.showShareAction = true;
        this.blinkVisible = false;
        this.autoPlayTrack = -1;
    }

    /**
     * Builds the share text "title (artist, album, year) uri" from the parts that are present.
     * Example: title "Song", artist "A", no album, year "1999" and a shareable uri U give "Song
     * (A, 1999) U". Without a title only the uri is used, and a null item gives empty text. All of
     * these are wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of artist, album and year is
                // non-empty, and commas join just the parts that are present.
                if(hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if(hasArtist) {
                        title = title + artist;
                        if(hasAlbum) {
                            title = title + ", " + album;
                        }

                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasAlbum) {
                        title = title + album;
                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // The shareable uri follows the title after one space.
                if(item.hasShareableUri()) {
                    if(title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }

                text = title;
            } else {
                // No title: artist, album and year are ignored, and the uri alone is used if it is
                // non-empty.
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * Starts the second permission step of setting a sound. With storage already granted it acts
     * at once. Otherwise it asks, after an explanation dialog when the system advises one, and the
     * result continues in onRequestPermissionsResult.
     */
    private void ensureStoragePermission(final int requestCode, final int trackIndex) {
        // The request code and track are stored first. The result arrives asynchronously in
        // onRequestPermissionsResult or the dialog listeners, and they read these fields. Codes 1,
        // 2 and 3 lead to the ringtone, notification and alarm types of getTypeLabel.
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // On releases before runtime permissions this check passes, so the sound is set at once.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
            // True when the user has already denied once, so the explanation is shown before a new
            // request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button goes on to request the permission. Every other
                        // outcome clears the pending state so a stray result acts on nothing.
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio56863.this.permissionRequestCode = -1;
                                Audio56863.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code, which equals requestCode, so
                                // onRequestPermissionsResult can tell which sound type to set.
                                ActivityCompat.requestPermissions(Audio56863.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio56863.this.permissionRequestCode);
                                break;
                            default:
                                Audio56863.this.permissionRequestCode = -1;
                                Audio56863.this.pendingTrackIndex = -1;
                        }

                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio56863.this.permissionRequestCode = -1;
                        Audio56863.this.pendingTrackIndex = -1;
                    }
                };
                this.showPermissionDialog(message, onClickListener, onCancelListener);
            } else {
                // No explanation needed: the system dialog opens directly and answers with the
                // same code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Codes other than 1, 2 and 3 set nothing, yet still clear the pending state below.
            switch(requestCode) {
                case 1:
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            }

            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Asks the playlist manager to read the saved JSON list if it is no older than maxAgeMillis; 0
     * forces a fresh load. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
     * which makes PlaylistManagerReceiver expand the list from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The action, the file name and the receiver's filter must all use this list's prefix, or
        // the reply is not matched.
        Intent intent = new Intent("renlevo.dutacristian.Audio56863.PlaylistManager.action.LOAD", (Uri)null, this, Audio56863_PlaylistManager.class);
        intent.putExtra("renlevo.dutacristian.PlaylistManager.extra.FILENAME", "Audio56863_playlist.json");
        intent.putExtra("renlevo.dutacristian.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the info fields for a live stream and opens dialog 2. Fetch state is cleared on the
     * calling thread, and the dialog work is posted to the UI handler because the listener may
     * call from a background thread.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        this.infoTask = null;
        this.pendingItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio56863.this.removeDialog(3);
                    // The test against DownloadResult.empty() is by reference, so only that exact
                    // object counts as no data, as does null.
                    if(result != null && result != DownloadResult.empty()) {
                        String divider = System.getProperty("line.separator");
                        // Example: title "Radio" with stream title "Song" gives "Radio", two line
                        // separators, then "Song".
                        if(result.getStreamTitle().length() > 0) {
                            Audio56863.this.trackInfoTitle = item.title + divider + divider + result.getStreamTitle();
                        } else {
                            Audio56863.this.trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline, current and unique listeners, peak,
                        // maximum, and bitrate. A streamStatus of 0 counts as offline.
                        Audio56863.this.trackInfoShoutcast = Audio56863.this.getString(result.streamStatus != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + divider + Audio56863.this.getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + divider + Audio56863.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + divider + Audio56863.this.getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + divider + Audio56863.this.getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
                    } else {
                        Audio56863.this.trackInfoTitle = item.title;
                        Audio56863.this.trackInfoShoutcast = "";
                    }

                    // Streams have no artist, album or year here, so onPrepareDialog hides those
                    // three sections.
                    Audio56863.this.trackInfoArtist = "";
                    Audio56863.this.trackInfoAlbum = "";
                    Audio56863.this.trackInfoYear = "";
                    Audio56863.this.trackInfoDescription = item.description;
                    Audio56863.this.trackInfoScrollY = 0;
                    Audio56863.this.showingTrackInfo = true;
                    Audio56863.this.showDialog(2);
                    Audio56863.this.isNotLastBadUrl(item.uri);
                }
            });
        }

    }

    /**
     * Applies a shuffle mode to the activity's list, to the service's list, to the icon and to the
     * saved preference, then shows the optional message. Shuffling reorders the lists at once,
     * while SEQUENTIAL only changes the mode field.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled only when it is missing an activity list or its order
            // differs from the activity's. When hasSameOrder reports a match, it keeps the order
            // just produced above.
            if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(mode);
        SharedPreferences prefs = this.getAppPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                // Stored by enum name and read back with valueOf in getSavedShuffleMode. commit
                // writes before returning.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * SHUFFLE keeps the current drawable tinted with the primary colour. SEQUENTIAL and any other
     * mode show the shuffle icon tinted with the secondary colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton view = this.findViewById(R.id.indicator_shuffle);
        if(view != null) {
            int color;
            switch(mode) {
                case SHUFFLE:
                    color = this.primaryColor;
                    break;
                case SEQUENTIAL:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * ONE_TRACK shows the repeat-one icon, and every other mode the plain repeat icon. ONE_TRACK
     * and ALL_TRACKS are tinted with the primary colour, OFF and others with the secondary one.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = this.findViewById(R.id.indicator_repeat);
        if(view != null) {
            int color;
            switch(mode) {
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Sets the repeat mode in the same places as setShuffleMode. The service is told through
     * setRepeatMode instead of a field, and the list order never changes here.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);
        SharedPreferences prefs = this.getAppPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                // Read back by getSavedRepeatMode. An unknown stored name would make valueOf throw
                // there.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * One listener serves both buttons, so it tells them apart by the which value. The cancel
     * listener covers back presses and taps outside.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button shows only when the caller reports playing and the service plays this list;
     * otherwise play shows. Both views are looked up lazily and kept for later calls.
     */
    private void updatePlayPauseButtons(boolean lookLikePlaying) {
        boolean showPause = lookLikePlaying && this.isPlayingThisPlaylist();
        if(this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Resolves fileName against the cache service's current folder. Null or empty names, or no
     * cache service, give false. It is called from the background sync task.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getCurrentPath(), fileName).exists();
    }

    /**
     * A null uri gives false. While lastBadUrl is null, every non-null uri gives true.
     */
    private boolean isNotLastBadUrl(String uri) {
        return uri != null && !uri.equals(this.lastBadUrl);
    }

    /**
     * First permission step of setting a sound, used where WRITE_SETTINGS is missing. OK opens the
     * system screen for this app's own package with request code 50, and onActivityResult
     * continues to the storage step. Any other button or a cancel clears the pending state.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio56863.this.permissionRequestCode = -1;
                        Audio56863.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:renlevo.dutacristian"));
                        Audio56863.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio56863.this.permissionRequestCode = -1;
                        Audio56863.this.pendingTrackIndex = -1;
                }

            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio56863.this.permissionRequestCode = -1;
                Audio56863.this.pendingTrackIndex = -1;
            }
        };
        this.showPermissionDialog(message, onClickListener, onCancelListener);
    }

    // Hands the given playlist to the audio service, keeping the service's current track and state.
    private void applyServiceState(Playlist newPlaylist) {
        // Without a service or a new list nothing is handed over.
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            // When the service has no list, the index matching is skipped and the new list is
            // handed over as it is.
            if(servicePlaylist != null) {
                // Playlist.checkIntegrity is called for its effect only, and its result is not used.
                Playlist.checkIntegrity();
                // The same list needs no index matching. A list from another source is left
                // running, and this method returns without touching the service.
                if(!servicePlaylist.isSamePlaylist(this.playlist)) {
                    if(!servicePlaylist.isSameSource(newPlaylist)) {
                        return;
                    }

                    // The service list's index is kept only while it still points at the service's
                    // current item. Otherwise the current item is searched in the new list, first
                    // as an item, then by uri. Example: playing item X at index 5 of the old list
                    // and at 7 in the expanded one gives index 7.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if(current != null) {
                            index = newPlaylist.indexOf(current);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 leaves the new list's own current index unchanged.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied, so rows can mark the playing or paused track.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            // Reached also when the service had no list, so it is always given this one.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the visible one instead of queueing behind
     * it.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * A swatchTextColor of -1 means no swatch text colour: primary then comes from the toolbar
     * theme's primary text colour, if the theme has one. Secondary comes from the same theme,
     * based on primary, or equals primary. Then play, pause, prev, next, the title and both times
     * take the primary colour, and the shuffle and repeat indicators the secondary one.
     */
    private void applyToolbarColors(int swatchTextColor) {
        int toolbarTheme;
        if(swatchTextColor == -1) {
            toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                this.primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainToolbarStyle(this, toolbarTheme));
            }
        } else {
            this.primaryColor = swatchTextColor;
        }

        // Without a toolbar theme attribute both colours stay equal.
        this.secondaryColor = this.primaryColor;
        toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainToolbarStyle(this, toolbarTheme), this.primaryColor);
        }

        ImageView image = this.findViewById(R.id.play);
        if(image != null) {
            image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = this.findViewById(R.id.pause);
        if(image != null) {
            image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView view = this.findViewById(R.id.track_title);
        if(view != null) {
            view.setTextColor(this.primaryColor);
        }

        view = this.findViewById(R.id.time_current);
        if(view != null) {
            view.setTextColor(this.primaryColor);
        }

        image = this.findViewById(R.id.prev);
        if(image != null) {
            image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = this.findViewById(R.id.next);
        if(image != null) {
            image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = this.findViewById(R.id.indicator_shuffle);
        if(image != null) {
            image.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = this.findViewById(R.id.indicator_repeat);
        if(image != null) {
            image.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = this.findViewById(R.id.time_total);
        if(view != null) {
            view.setTextColor(this.primaryColor);
        }

    }

    /**
     * The checks run in order: storage mounted, playlist present, valid index, not a live stream,
     * and for ringtones a phone-capable device. Each failure shows its own long toast.
     */
    private void setRingtone(int pos, int ringtoneType) {
        if(isExternalStorageMounted()) {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(pos)) {
                    item = this.playlist.getItem(pos);
                }

                if(item != null) {
                    // A live stream is rejected for all three sound types.
                    if(item.trackType.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if(!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The copy is done by SetRingtoneService, and its outcome is broadcast to
                        // SetRingtoneReceiver. The item and the list's audio folder go in the
                        // intent.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("renlevo.dutacristian.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("renlevo.dutacristian.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                        intent.putExtra("renlevo.dutacristian.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Looks the view up once and keeps it. Without a layout view the text is dropped.
     */
    private void setTotalTime(String timeStr) {
        if(this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(timeStr);
        }

    }

    /**
     * Makes position the current track, hands the whole list to the service and starts the play
     * action for that index. The item comes from the adapter's list, so position must be valid
     * there. Nothing happens without a service or an item.
     */
    private void playTrack(int position) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        // recyclerView must already exist, which onCreate ensures.
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = adapter.getItem(position);
        }

        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            intent.putExtra("renlevo.dutacristian.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi take the title from the
            // service again, because its title test starts with a null view.
            this.trackTitleView = null;
            // When the service is known but no longer bound, the same play intent is used to bind,
            // and onServiceConnected then refreshes the UI.
            if(!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }
        }

    }

    /**
     * Lazy lookup as in setTotalTime. The view found here is also the one the blink toggles.
     */
    private void setCurrentTime(String timeStr) {
        if(this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(timeStr);
        }

    }

    /**
     * Gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the ringtone, notification and alarm types are valid. Any other value throws, including
     * through the error toasts in setRingtone.
     */
    private String getTypeLabel(int ringtoneType) {
        // The label fills the placeholder of the error strings in setRingtone.
        int labelId = 0;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return this.getString(labelId);
    }

    /**
     * statusText is updated before the view lookup, so saved state and the no_track comparisons
     * see the text even while the layout lacks the view.
     */
    private void setTrackTitle(String titleStr) {
        this.statusText = titleStr;
        if(this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(titleStr);
        }

    }

    /**
     * Rebuilds the list from resources through the playlist manager. A builder with this list's
     * id, source, modes and owner is placed in the manager's static slot, then the service is told
     * to fill it from the four resource arrays and save the result. The reply is
     * PLAYLIST_EXPANDED, and the refresh animation runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("renlevo.dutacristian.Audio56863.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio56863_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio56863/playlist_4";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        // The slot must be set before startService, since the manager reads it while handling the
        // intent.
        Audio56863_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("renlevo.dutacristian.PlaylistManager.extra.FILES_RES_ID", R.array.Audio56863_track_files);
        intent.putExtra("renlevo.dutacristian.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio56863_track_titles);
        intent.putExtra("renlevo.dutacristian.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio56863_track_descriptions);
        intent.putExtra("renlevo.dutacristian.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio56863_track_types);
        intent.putExtra("renlevo.dutacristian.PlaylistManager.extra.FILENAME", "Audio56863_playlist.json");
        intent.putExtra("renlevo.dutacristian.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Shows the current list, creating the adapter the first time and swapping its list
     * afterwards, restores the scroll position and starts a cache sync pass. Then, if the service
     * is known, it runs the pending auto-play once.
     */
    private void refreshList() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio56863));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.restoreListPosition();
            this.startCacheTask();
            // Without a service the auto-play flags stay set, and onServiceConnected acts on them
            // later.
            if(this.playlist != null && this.audioService != null) {
                boolean playlistIsPlaying;
                if(this.autoPlayTrack >= 0) {
                    // Unlike onServiceConnected, the requested track plays only when the service
                    // is stopped or paused on another list. Example: paused on this list means
                    // nothing plays, yet both flags are still cleared.
                    playlistIsPlaying = this.playlist.isSameSource(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !playlistIsPlaying) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                    this.autoPlayOnStart = false;
                } else if(this.autoPlayOnStart) {
                    playlistIsPlaying = this.playlist.isSameSource(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !playlistIsPlaying) {
                        this.playTrack(0);
                    }

                    this.autoPlayOnStart = false;
                }
            }

        }
    }

    /**
     * Named file for the shuffle and repeat modes. It is separate from getPreferences, which holds
     * the list position.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("renlevo.dutacristian.AudioActivity", 0);
    }

    /**
     * Prefers the saved mode. getSavedRepeatMode gives OFF for a missing key, so the list and
     * service fallbacks are reached only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.getSavedRepeatMode();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the default for a missing key and as the
     * last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.getSavedShuffleMode();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getAppPreferences();
        if(prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getAppPreferences();
        if(prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * Scrolls to the first fully visible row recorded by saveListPosition, or to row 0 when
     * nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

    }

    /**
     * Writes the scroll row and, with a list present, its playback state and current index to the
     * activity's own preferences. It runs on every onPause and before a refresh.
     */
    private void saveListPosition() {
        if(this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION is returned when no row is fully visible, e.g. a row taller than the
            // screen. It is stored as 0.
            if(index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Compares sources, not instances, so a reloaded list from the same source still counts. A
     * null list or null service gives false.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThisPlaylist = false;
        if(this.audioService != null && this.playlist != null && this.playlist.isSameSource(this.audioService.getPlaylist())) {
            playingThisPlaylist = true;
        }

        return playingThisPlaylist;
    }

    /**
     * Before Android M, changing system sounds needed no special grant, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }

        return canWriteSettings;
    }

    /**
     * True when there is no TelephonyManager or the phone type is not PHONE_TYPE_NONE. The
     * result depends on the device having a phone radio, not on call state.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return "mounted".equals(state);
    }

    /**
     * Expands the refresh item's action view. When the menu is not built yet it only records the
     * wish, and onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshSpinning = false;
        } else {
            this.refreshSpinning = true;
        }

    }

    /**
     * Always clears the pending flag, even when there is no menu item to collapse.
     */
    private void stopRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshSpinning = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. The seek bar is
     * looked up on every call because onStop drops it. With the service playing another list or
     * missing, everything is reset to an empty state.
     */
    private void refreshPlaybackUi() {
        this.seekBar = this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            int duration;
            if(this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                // Duration and position are read only once the player is prepared. Until then the
                // bar stays at 0.
                if(this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no view was cached yet, no text is set, or
                    // the text is no_track. Stream titles and error texts set by broadcasts
                    // therefore survive a refresh.
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int playTime = this.audioService.getCurrentPosition();
                    String timeStr;
                    if(playTime != -1) {
                        this.seekBar.setProgress(playTime);
                        timeStr = TimeFormat.formatTime(playTime);
                    } else {
                        this.seekBar.setProgress(0);
                        timeStr = "0:00";
                    }

                    this.setCurrentTime(timeStr);
                    duration = this.audioService.getDuration();
                    if(duration != -1) {
                        timeStr = TimeFormat.formatTime(duration);
                    } else {
                        timeStr = "0:00";
                    }

                    this.setTotalTime(timeStr);
                    if(this.audioService.isPlaying()) {
                        // Starts the one-second progress loop, which stops itself when playback
                        // does.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Installed only while this list plays. Dragging by the user seeks the service and
                // updates the time text, while programmatic updates are ignored.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && Audio56863.this.audioService != null) {
                            if(Audio56863.this.isPlayingThisPlaylist()) {
                                Audio56863.this.audioService.seekTo(progress);
                            }

                            Audio56863.this.setCurrentTime(TimeFormat.formatTime(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                boolean isPlaying;
                if(this.audioService.isPlaying()) {
                    isPlaying = true;
                } else {
                    isPlaying = false;
                }

                this.updatePlayPauseButtons(isPlaying);
            } else {
                // The service is missing or plays another list: the bar is disabled and the rows
                // are redrawn so no row stays marked as playing.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Publishes the current list through the manager's static slot and asks the manager to write
     * it to the JSON file. The PLAYLIST_SAVED reply leads to no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("renlevo.dutacristian.Audio56863.PlaylistManager.action.SAVE", (Uri)null, this, Audio56863_PlaylistManager.class);
        intent.putExtra("renlevo.dutacristian.PlaylistManager.extra.FILENAME", "Audio56863_playlist.json");
        Audio56863_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * A blink may have left the time hidden, so it is made visible after stopping.
     */
    private void stopBlinking() {
        if(this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Plays the tapped row. Negative positions, such as a row no longer bound to data, are
     * ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if(position >= 0) {
            this.playTrack(position);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Builds the row menu. Each entry's group id is the action and its item id is the row
     * position, which onContextItemSelected decodes. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int viewpos) {
        if(this.playlist != null && this.playlist.isValidIndex(viewpos)) {
            AudioItem item = this.playlist.getItem(viewpos);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item. The sound entries are added
                // regardless.
                menu.add(6, viewpos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, as setRingtone requires.
            if(this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, viewpos, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
                menu.add(2, viewpos, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
                menu.add(3, viewpos, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, viewpos, 0, R.string.audio_context_menu_share);
            }

            // The cache entries, each where its handler in onContextItemSelected applies.
            AudioCacheService.addMenuEntries(menu, viewpos, item, this.playlist, this.audioService, this.cacheService);
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio56863_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Checks parent reachability through the shared ThemeStyle with the "material" style name.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Code 50 is the return from the write-settings screen. If the grant is now there and a
     * request is pending, the flow continues to the storage step. Otherwise the pending state is
     * cleared. All results still go to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.permissionRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.ensureStoragePermission(this.permissionRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons by view id. Prev and next drive the service only while it plays
     * this list; otherwise they move this list's cursor without playing.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if(this.audioService != null) {
                    // Play hands this list to the service and plays its current index, or 0
                    // without a list, replacing whatever list the service had.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                    intent.putExtra("renlevo.dutacristian.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                    intent.putExtra("renlevo.dutacristian.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else {
                Intent intent;
                if(id == R.id.stop) {
                    if(this.audioService != null) {
                        intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                } else if(id == R.id.prev) {
                    // The service is not on this list, so only the highlighted row moves and the
                    // rows are redrawn.
                    if(this.isPlayingThisPlaylist()) {
                        intent = new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if(this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if(id == R.id.next) {
                    // The manual reason is passed to the list's own advance, which may treat
                    // repeat modes differently from automatic advances.
                    if(this.isPlayingThisPlaylist()) {
                        intent = new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if(this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if(id == R.id.indicator_shuffle) {
                    // Any mode other than SEQUENTIAL counts as on, so a click turns it off.
                    if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                } else if(id == R.id.indicator_repeat) {
                    // Each click moves one step along OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                    // showing a toast for the new mode.
                    switch(this.getRepeatMode()) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    }
                }
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id is the list position and the group id is the action, as set up in
        // onCreateItemContextMenu. An id of -1 is passed to super untouched.
        int pos = item.getItemId();
        // Every case that acts returns true. Unknown groups fall through to super.
        if(pos != -1) {
            Intent serviceIntent;
            String message;
            AudioItem audioItem;
            switch(item.getGroupId()) {
                // Sound actions 1 to 3 need WRITE_SETTINGS first and storage second. Both steps
                // record the code and row, so the asynchronous answers know what to set.
                case 1:
                    if(this.ringtoneEnabled) {
                        if(this.canWriteSettings()) {
                            this.ensureStoragePermission(1, pos);
                        } else {
                            this.requestWriteSettingsPermission(1, pos);
                        }
                    }
                    break;
                case 2:
                    if(this.notificationEnabled) {
                        if(this.canWriteSettings()) {
                            this.ensureStoragePermission(2, pos);
                        } else {
                            this.requestWriteSettingsPermission(2, pos);
                        }
                    }
                    break;
                case 3:
                    if(this.alarmEnabled) {
                        if(this.canWriteSettings()) {
                            this.ensureStoragePermission(3, pos);
                        } else {
                            this.requestWriteSettingsPermission(3, pos);
                        }
                    }
                    break;
                // Shares the row's now-playing text through an ACTION_SEND intent started
                // directly, with no chooser, or shows an error toast.
                case 4:
                    if(this.shareEnabled) {
                        Intent chooserIntent = null;
                        int errorStrId = 0;
                        if(this.playlist != null) {
                            // pos was checked by onCreateItemContextMenu with isValidIndex when the
                            // menu was built.
                            audioItem = this.playlist.getItem(pos);
                            // getNowPlayingText wraps even empty text in the listening_to string.
                            // The app-name text below is a fallback for an empty result.
                            if(audioItem != null) {
                                message = this.getNowPlayingText(audioItem);
                                if(message.length() == 0) {
                                    message = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeId));
                                }

                                chooserIntent = new Intent("android.intent.action.SEND");
                                chooserIntent.setType("text/plain");
                                chooserIntent.putExtra("android.intent.extra.TEXT", message);
                            } else {
                                errorStrId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, errorStrId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            errorStrId = R.string.error_no_playlist;
                            Toast.makeText(this, errorStrId, Toast.LENGTH_LONG).show();
                        }

                        if(chooserIntent != null) {
                            this.startActivity(chooserIntent);
                        }
                    }
                    break;
                // Remembers the row and opens progress dialog 3. onPrepareDialog for dialog 3
                // starts the actual fetch.
                case 6:
                    if(this.playlist != null) {
                        audioItem = this.playlist.getItem(pos);
                        if(audioItem != null) {
                            this.pendingItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Download then play: only downloadable, non-live items qualify. A play intent for
                // this row is wrapped in a PendingIntent and handed to the cache service's
                // download, together with a nested PendingIntent that reloads this list, so
                // playback can start once the file is in.
                case 11:
                    if(this.playlist != null) {
                        audioItem = this.playlist.getItem(pos);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            // A fresh request code per download keeps each track's PendingIntent
                            // apart. Android matches PendingIntents on the intent without its
                            // extras, so a fixed code would reuse an earlier track's extras.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("renlevo.dutacristian.audio.action.PLAY", (Uri)null, this, AudioService.class);
                            playIntent.putExtra("renlevo.dutacristian.extra.TRACK_INDEX", pos);
                            playIntent.putExtra("renlevo.dutacristian.extra.PLAYER_TYPE", 0);
                            if(currentPlaylist != null) {
                                playIntent.putExtra("renlevo.dutacristian.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("renlevo.dutacristian.extra.PLAYLIST_MANAGER_PREFIX", Audio56863_PlaylistManager.getPrefix());
                            if(title != null && !title.isEmpty()) {
                                playIntent.putExtra("renlevo.dutacristian.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio56863_PlaylistManager.createLoadIntent(this, "Audio56863_playlist.json");
                            playIntent.putExtra("renlevo.dutacristian.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                            // Immutable, so the cache service cannot change the track index or
                            // list id it carries.
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                            if(autoplayIntent != null) {
                                // The bound service is called directly. Otherwise an intent starts
                                // the cache service with the same uri, autoplay flag and
                                // PendingIntent.
                                if(this.cacheService != null) {
                                    this.cacheService.download(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("renlevo.johndoe.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("renlevo.johndoe.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("renlevo.johndoe.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("renlevo.johndoe.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    this.startService(downloadIntent);
                                }

                                getAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only, with the same eligibility test as action 11. Without a bound
                // cache service the download request goes by intent with autoplay off.
                case 12:
                    if(this.playlist != null) {
                        audioItem = this.playlist.getItem(pos);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            if(this.cacheService == null) {
                                serviceIntent = new Intent("renlevo.johndoe.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("renlevo.johndoe.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("renlevo.johndoe.extra.AUTOPLAY", false);
                                this.startService(serviceIntent);
                                break;
                            }

                            this.cacheService.downloadDefault(audioItem.uri);
                        }
                    }
                    break;
                // Cancel needs the bound cache service; without one the action does nothing.
                case 13:
                    if(this.playlist != null && this.cacheService != null) {
                        audioItem = this.playlist.getItem(pos);
                        if(audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Both groups play the row, as a row tap does.
                case 14:
                case 15:
                    this.playTrack(pos);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause acts only when the service plays this list and the row is its current
                // track.
                case 16:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSameSource(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(pos)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        serviceIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(serviceIntent);
                    }
                    break;
                // Stop needs the same conditions as pause.
                case 17:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSameSource(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(pos)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        serviceIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(serviceIntent);
                    }
                    break;
                // Resets the row's saved position: the current track also seeks to 0, and the
                // cache service records 0 under the row's track key. Example: a row that is not
                // current, with no cache service bound, changes nothing and causes no redraw.
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        boolean flag;
                        if(this.playlist.isSameSource(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(pos)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if(this.cacheService != null) {
                                this.cacheService.setItemValue(this.playlist.getTrackKey(pos), 0);
                            }

                            flag = true;
                        } else if(this.cacheService != null) {
                            this.cacheService.setItemValue(this.playlist.getTrackKey(pos), 0);
                            flag = true;
                        } else {
                            flag = false;
                        }

                        if(flag) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete uses the bound service if there is one, otherwise a start-service intent
                // with the row's uri.
                case 19:
                    if(this.playlist != null) {
                        audioItem = this.playlist.getItem(pos);
                        if(audioItem != null) {
                            if(this.cacheService == null) {
                                serviceIntent = new Intent("renlevo.johndoe.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("renlevo.johndoe.extra.FROM_URI", audioItem.uri);
                                this.startService(serviceIntent);
                                break;
                            }

                            this.cacheService.deleteItem(audioItem.uri);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up views and listeners, restores saved state, reads the launch extras, then gets the
     * list: it either asks the manager, builds it from resources, or waits for a load already
     * under way. Colours come last, because applyToolbarColors tints views inflated above.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio56863_activity_title);
        ViewStub stub = this.findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id from its own layout file.
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = this.findViewById(R.id.prev);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = this.findViewById(R.id.next);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = this.findViewById(R.id.indicator_shuffle);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = this.findViewById(R.id.indicator_repeat);
        if(button != null) {
            button.setOnClickListener(this);
        }

        this.recyclerView = this.findViewById(R.id.recycler);
        // Rows never change the list's size, so the list skips relayout when an adapter changes.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.themeId == -1) {
            this.themeId = AppInfo.getThemeIndex(this);
        }

        // showingInfo is true when a track info dialog was
        // showing or a fetch was pending. That makes the playlist load below use a maximum age of
        // 0 instead of 24 hours.
        boolean showingInfo = false;
        // The keys read here must match those written in onSaveInstanceState.
        if(savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingInfo;
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingItem != null) {
                // A fetch still pending at save time counts as showing info, which forces a fresh
                // list load below.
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
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if(intent != null) {
            // A missing extra gives -1, meaning no auto-play track.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // While the manager is already loading or expanding, no new request is made, and the list
        // arrives with the manager's broadcast.
        if(!Audio56863_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track types and file arrays, which tell whether the list must be
            // built by the manager.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio56863_track_types, R.array.Audio56863_track_files);
            if(this.playlistExpandable) {
                this.refreshNeeded = true;
                // One day, passed as MAX_AGE_MILLISECS.
                this.loadPlaylist(!this.showingTrackInfo && !showingInfo?DateUtils.DAY_IN_MILLIS:0L);
            } else {
                // A fixed list is built synchronously, shown at once and never saved.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio56863/playlist_4";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio56863_track_files, R.array.Audio56863_track_titles, R.array.Audio56863_track_descriptions, R.array.Audio56863_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshList();
            }
        } else {
            // After recreation the restored flags are kept. Only a fresh start works them out
            // again.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio56863_track_types, R.array.Audio56863_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            // An expansion still running shows the refresh animation, which PLAYLIST_EXPANDED or
            // an expanding error stops.
            if(Audio56863_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Hardware volume keys then change the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            // Recorded at creation.
            this.displayRotation = display.getRotation();
        }

        // -1 means no swatch text colour yet, so theme colours apply until onToolbarSwatchReady.
        this.applyToolbarColors(-1);
    }

    /**
     * Creates the managed dialogs: 2 shows track info and 3 is the fetch progress. Dialog 2's view
     * is kept so onPrepareDialog can refill it every time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog clears the flag, so saved state does not reopen it.
                        Audio56863.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio56863.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops a running fetch and removes the dialog, so the next
                // showDialog(3) builds it anew and onPrepareDialog starts a new fetch.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(Audio56863.this.infoTask != null) {
                            Audio56863.this.infoTask.cancel(true);
                            Audio56863.this.infoTask = null;
                            Audio56863.this.pendingItem = null;
                            Audio56863.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Inflates the options menu. Share is pinned or removed, and refresh is kept only for lists
     * the manager can expand, in which case its item is stored and a pending animation is started.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if(menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.refreshSpinning) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The custom super overload receives the inflater with false as its third argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops a running fetch and drops the service reference. Unbinding has already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if(this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu actions. Most set handled, and anything left unhandled goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                // The toast appears every time this item is picked.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll row is saved first, so refreshList can restore it when the expanded
                // list arrives.
                this.saveListPosition();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String)null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, (String)null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String)null);
                    handled = true;
                }
                break;
            // Prefers the service's own now-playing text and uri once it is prepared, whichever
            // list it plays. Otherwise it uses this list's current item, and with neither, the app
            // name.
            case R.id.share: {
                String text = "";
                if(this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.hasShareableUri()) {
                        if(text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.getNowPlayingText(this.playlist.getCurrentItem());
                }

                String shareText;
                if(text.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeId));
                } else {
                    shareText = text;
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // handled stays false for both shuffle items, so super also sees them.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, (String)null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, (String)null);
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }

                handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll row whenever the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.configChanging = false;
    }

    /**
     * Fills dialog 2 from the track info fields, showing each section's heading, line and text
     * only when its field is non-empty. For dialog 3 it starts the fetch that fits the pending
     * item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                // An empty title shows the track_has_no_title text instead.
                TextView headingView = this.trackInfoView.findViewById(R.id.title_text);
                if(headingView != null) {
                    String trackInfoHeading;
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        trackInfoHeading = this.trackInfoTitle;
                    } else {
                        trackInfoHeading = this.getString(R.string.track_has_no_title);
                    }

                    headingView.setText(trackInfoHeading);
                }

                View lineView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView1 = this.trackInfoView.findViewById(R.id.artist_line);
                TextView infoView = this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(lineView1 != null) {
                        lineView1.setVisibility(View.VISIBLE);
                    }

                    if(infoView != null) {
                        infoView.setText(this.trackInfoArtist);
                        infoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(lineView1 != null) {
                        lineView1.setVisibility(View.GONE);
                    }

                    if(infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                }

                lineView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView1 = this.trackInfoView.findViewById(R.id.album_line);
                infoView = this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(lineView1 != null) {
                        lineView1.setVisibility(View.VISIBLE);
                    }

                    if(infoView != null) {
                        infoView.setText(this.trackInfoAlbum);
                        infoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(lineView1 != null) {
                        lineView1.setVisibility(View.GONE);
                    }

                    if(infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                }

                lineView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView1 = this.trackInfoView.findViewById(R.id.year_line);
                infoView = this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(lineView1 != null) {
                        lineView1.setVisibility(View.VISIBLE);
                    }

                    if(infoView != null) {
                        infoView.setText(this.trackInfoYear);
                        infoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(lineView1 != null) {
                        lineView1.setVisibility(View.GONE);
                    }

                    if(infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                }

                lineView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView1 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                infoView = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(lineView1 != null) {
                        lineView1.setVisibility(View.VISIBLE);
                    }

                    if(infoView != null) {
                        infoView.setText(this.trackInfoShoutcast);
                        infoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(lineView1 != null) {
                        lineView1.setVisibility(View.GONE);
                    }

                    if(infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                }

                lineView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView1 = this.trackInfoView.findViewById(R.id.description_line);
                infoView = this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(lineView1 != null) {
                        lineView1.setVisibility(View.VISIBLE);
                    }

                    if(infoView != null) {
                        infoView.setText(this.trackInfoDescription);
                        infoView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after layout
                        // has measured the new text.
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio56863.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(lineView1 != null) {
                        lineView1.setVisibility(View.GONE);
                    }

                    if(infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // A live stream gets a status lookup, a packaged asset is read from its file
            // descriptor, and anything else is read remotely. Without a pending item, the failure
            // runnable is posted instead.
            final AudioItem item = this.pendingItem;
            if(item != null) {
                // Live streams get the status lookup, which can fill listeners and bitrate but no
                // artist, album or year.
                if(item.trackType.isLiveStream()) {
                    // A stream whose status page failed last time is not queried again.
                    if(this.isNotLastBadUrl(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoLoader.DownloadListener listener = new StreamInfoLoader.DownloadListener() {
                            @Override
                            public void onResult(DownloadResult metadata) {
                                if(metadata != null && metadata != DownloadResult.empty()) {
                                    // A failed lookup records the stream's uri in lastBadUrl, and
                                    // a successful one clears it. The record is saved with the
                                    // instance state.
                                    Audio56863.this.lastBadUrl = null;
                                } else {
                                    Audio56863.this.lastBadUrl = item.uri;
                                }

                                Audio56863.this.showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onFailure(String url, int code) {
                                // onResult follows with the empty result, which records the uri.
                            }
                        };
                        StreamInfoLoader streamTask = new StreamInfoLoader(listener);
                        // Stored so that cancelling the progress dialog or destroying the activity
                        // can stop it.
                        this.infoTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        // A stream whose last lookup failed goes straight to the dialog with the
                        // empty result, showing only title and description.
                        this.showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    // Files use the track info listener. Assets and remote uris share it and
                    // differ only in the task that reads them.
                    this.pendingItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            // Fetch state is cleared at once, and the dialog work is posted to the
                            // UI handler, because this callback may come from a background thread.
                            Audio56863.this.infoTask = null;
                            Audio56863.this.pendingItem = null;
                            if(Audio56863.this.handler != null) {
                                Audio56863.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio56863.this.removeDialog(3);
                                        // An empty fetched title falls back to the item's own
                                        // title.
                                        if(info != null && info.title != null && info.title.length() > 0) {
                                            Audio56863.this.trackInfoTitle = info.title;
                                        } else {
                                            Audio56863.this.trackInfoTitle = item.title;
                                        }

                                        // A null info leaves artist, album and year empty, so
                                        // their sections are hidden.
                                        Audio56863.this.trackInfoArtist = info != null ? info.artist : "";
                                        Audio56863.this.trackInfoAlbum = info != null ? info.album : "";
                                        Audio56863.this.trackInfoYear = info != null ? info.year : "";
                                        Audio56863.this.trackInfoShoutcast = "";
                                        Audio56863.this.trackInfoDescription = item.description;
                                        Audio56863.this.trackInfoScrollY = 0;
                                        Audio56863.this.showingTrackInfo = true;
                                        Audio56863.this.showDialog(2);
                                    }
                                });
                            }

                        }
                    };
                    // Assets are packaged with the app and opened as file descriptors from the
                    // asset manager.
                    if(item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        this.infoTask = assetTask;

                        try {
                            String path = item.uri;
                            String folder = this.playlist != null ? this.playlist.audioFolder : null;
                            // Assets are opened relative to the playlist folder when it has one,
                            // e.g. folder "music" and uri "a.mp3" give "music/a.mp3".
                            // this.playlist is null when the dialog is restored before a loaded
                            // playlist has arrived.
                            if(folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            assetTask.execute(this.getAssets().openFd(path));
                        } catch (IOException ex) {
                            // The asset could not be opened: the fetch state is cleared and a
                            // runnable for this item is posted instead of the dialog.
                            ex.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Audio56863ItemInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Non-asset items are read by uri in the background.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        this.infoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else if(this.handler != null) {
                this.handler.post(new Audio56863InfoFailureRunnable(this));
            }
        }

    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes. Repeat defaults
     * to the off entry for any other mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if(menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if(subMenu != null) {
                menuItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
                if(menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if(menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if(subMenu != null) {
                int repeatMenuItemId = R.id.repeat_mode_off;
                switch(this.getRepeatMode()) {
                    case ONE_TRACK:
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuItemId = R.id.repeat_mode_all;
                }

                menuItem = subMenu.findItem(repeatMenuItemId);
                if(menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Continues the storage step for codes 1 to 3, using the row stored in pendingTrackIndex. A
     * denied grant sets nothing. The pending state is cleared after every result, including those
     * passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                // An empty result array means the request was interrupted and counts as denied.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For manager lists, a return to the activity rebuilds or reloads according to the manager's
     * last status: EXPANDED expands again, and SAVED reloads a saved list up to a day old. Other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.resetAds();
            PlaylistStatus status = Audio56863_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks the change as a configuration change. onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and title state read back in onCreate. The scroll offset is taken from the
     * live view only while dialog 2 is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player and cache services and registers the four local receivers, each only when
     * not already done, then refreshes the controls. onStop undoes each of these.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        Intent intent;
        IntentFilter filter;
        // Both flags are checked so that a bind still waiting for onServiceConnected is not
        // requested twice.
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            intent = new Intent("renlevo.dutacristian.audio.action.START", (Uri)null, this, AudioService.class);
            intent.putExtra("renlevo.dutacristian.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound beside the player; its connection hands it the index files.
        if(!this.cacheBound) {
            // Flag 1 is Context.BIND_AUTO_CREATE. The return value marks the bind as requested
            // even before the connection callback.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
        }

        if(this.audioReceiver == null) {
            // Player broadcasts, handled by AudioServiceReceiver only while the service plays this
            // list.
            filter = new IntentFilter("renlevo.dutacristian.broadcast.STATE_CHANGED");
            filter.addAction("renlevo.dutacristian.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("renlevo.dutacristian.broadcast.POSITION_CHANGED");
            filter.addAction("renlevo.dutacristian.broadcast.TRACK_CHANGED");
            filter.addAction("renlevo.dutacristian.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = this.new AudioServiceReceiver();
            if(this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            // Results from SetRingtoneService.
            filter = new IntentFilter("renlevo.dutacristian.SetRingtoneService.RINGTONE_SET");
            filter.addAction("renlevo.dutacristian.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = this.new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if(this.playlistReceiver == null) {
            // Manager replies for this list's prefix only.
            filter = new IntentFilter("renlevo.dutacristian.Audio56863.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("renlevo.dutacristian.Audio56863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("renlevo.dutacristian.Audio56863.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("renlevo.dutacristian.Audio56863.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("renlevo.dutacristian.Audio56863.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = this.new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        if(this.cacheReceiver == null) {
            filter = new IntentFilter("renlevo.johndoe.AudioCache.broadcast.LOADED");
            filter.addAction("renlevo.johndoe.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = this.new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.cacheReceiver, filter);
        }

        // Runs again even without a new connection, since the service may have changed while the
        // activity was stopped.
        this.refreshPlaybackUi();
    }

    /**
     * Saves a manager list when the manager is idle, cancels the sync task, unbinds both services,
     * unregisters all receivers and drops the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the manager is saving or expanding, because it writes the file itself
        // then.
        if(this.playlistExpandable && !Audio56863_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // A bind still pending is undone too; both flags are reset so the next onStart binds again.
        if(this.serviceBound || this.serviceBinding) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if(this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if(this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        if(this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        // Dropping seekBar also ends the progress loop at its next tick.
        this.trackTitleView = null;
        this.seekBar = null;
        // The animation is stopped, and its pending flag cleared, since the menu may be rebuilt
        // before the activity returns.
        this.stopRefreshAnimation();
    }

    /**
     * A swatch colour of -1 leaves the controls background as it is. The text colour is passed on
     * either way, with -1 falling back to theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if(swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout linearLayout = this.findViewById(R.id.music_controls);
            if(linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Runs the cache sync task once the cache service and the playlist are both there, unless a
     * run is still under way.
     */
    private void startCacheTask() {
        // Needs both the cache service and the list. Whichever of the cache connection and
        // refreshList comes second starts it.
        if(this.cacheService != null && this.playlist != null && (this.cacheSyncTask == null || this.cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            this.cacheSyncTask = new CacheSyncTask();
            // Set before execute, because doInBackground reads the list and both services through
            // this reference.
            this.cacheSyncTask.activity = this;
            this.cacheSyncTask.execute();
        }
    }

    // Brings the cache states of the playlist's items in line with the cached files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose list and services are read. The task runs in the background while the
         * activity's UI thread may change them.
         */
        Audio56863 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Walks the list once. With the player known it checks each entry against the cached files
         * and also fixes play states. Without the player it checks files only. It returns whether
         * any entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updateNeeded = false;
            if(this.activity.playlist != null && this.activity.cacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoCache = CachePrefs.isAutoDownloadEnabled();
                int i;
                int count;
                String uri;
                AudioItem currentItem;
                CacheItem item;
                if(this.activity.audioService != null) {
                    // When the service plays another list, the current item is an empty one, and
                    // the play-state branches below also require playlistActive.
                    boolean playlistActive = this.activity.playlist.isSameSource(this.activity.audioService.getPlaylist());
                    currentItem = playlistActive?this.activity.audioService.getCurrentItem():AudioItem.empty();
                    count = this.activity.playlist.size();
                    i = 0;
                    while(true) {
                        // Checked per item, so cancelling in onStop ends the walk early.
                        if(i >= count || this.isCancelled()) {
                            break;
                        }

                        AudioItem playlistItem = this.activity.playlist.getItem(i);
                        if(playlistItem != null) {
                            uri = playlistItem.uri;
                            boolean isCurrent = playlistItem.isSameAs(currentItem);
                            boolean flag;
                            if(this.activity.cacheService.isDownloaded(uri)) {
                                item = this.activity.cacheService.getItem(uri);
                                // An entry flagged as cached loses the flag when caching is off or
                                // its file is gone. Example: a deleted file with caching on gives
                                // false, so the flag is cleared.
                                if(item.cached) {
                                    if(cacheEnabled) {
                                        flag = this.activity.isCachedFilePresent(item.filePath);
                                    } else {
                                        flag = false;
                                    }

                                    if(!flag) {
                                        this.activity.cacheService.setItemFlag(uri, false);
                                        updateNeeded = true;
                                    }
                                } else if(item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry not yet flagged is flagged if its file is
                                    // present, or reset to NONE otherwise.
                                    if(cacheEnabled) {
                                        flag = this.activity.isCachedFilePresent(item.filePath);
                                    } else {
                                        flag = false;
                                    }

                                    if(flag) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    updateNeeded = true;
                                }

                                // The state is read from the entry fetched above, so the updates
                                // just made do not change this decision.
                                CacheItem.CacheState state = item.state;
                                // With auto-download on, queued entries start downloading if
                                // downloadable and not live.
                                if(autoCache && state == CacheItem.CacheState.QUEUED) {
                                    if(playlistItem.isDownloadable() && !playlistItem.trackType.isLiveStream()) {
                                        this.activity.cacheService.downloadDefault(playlistItem.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistActive || !isCurrent)) {
                                    // A playing or streaming mark left on a track that is no
                                    // longer current becomes STOPPED.
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updateNeeded = true;
                                }
                            }

                            // The current track takes its state from the player: streaming or
                            // playing, or paused. This runs even when the track has no cache
                            // entry.
                            if(playlistActive && isCurrent) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    updateNeeded = true;
                                } else if(this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updateNeeded = true;
                                }
                            }
                        }

                        ++i;
                    }
                } else {
                    // Without the player only the file checks run, and play states are left as
                    // they are.
                    count = this.activity.playlist.size();
                    i = 0;

                    while(true) {
                        if(i >= count || this.isCancelled()) {
                            break;
                        }

                        currentItem = this.activity.playlist.getItem(i);
                        if(currentItem != null) {
                            uri = currentItem.uri;
                            if(this.activity.cacheService.isDownloaded(uri)) {
                                item = this.activity.cacheService.getItem(uri);
                                boolean flag;
                                if(item.cached) {
                                    if(cacheEnabled) {
                                        flag = this.activity.isCachedFilePresent(item.filePath);
                                    } else {
                                        flag = false;
                                    }

                                    if(!flag) {
                                        this.activity.cacheService.setItemFlag(uri, false);
                                        updateNeeded = true;
                                    }
                                } else if(item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(cacheEnabled) {
                                        flag = this.activity.isCachedFilePresent(item.filePath);
                                    } else {
                                        flag = false;
                                    }

                                    if(flag) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    updateNeeded = true;
                                }
                            }
                        }

                        ++i;
                    }
                }
            }

            // A Boolean is returned, so onPostExecute can unbox it.
            return Boolean.valueOf(updateNeeded);
        }

        /**
         * Redraws all rows only when an entry changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean isChanged = (Boolean)result;
            if(!this.isCancelled() && isChanged.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Cache service broadcasts: an index load starts a sync pass, and any other broadcast redraws
     * the rows.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if("renlevo.johndoe.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                // The index is in: its entries are reconciled with the files and the player.
                Audio56863.this.startCacheTask();
            } else if(Audio56863.this.recyclerView != null && Audio56863.this.recyclerView.getAdapter() != null) {
                // An entry changed: the rows are redrawn.
                Audio56863.this.recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Ignores all player broadcasts while the service is on another list, so this screen shows
         * only its own list's playback.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Audio56863.this.isPlayingThisPlaylist()) {
                if("renlevo.dutacristian.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("renlevo.dutacristian.extra.STATE");
                    intent.getIntExtra("renlevo.dutacristian.extra.PLAYER_TYPE", 0);
                    // valueOf throws on a missing or unknown state name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    switch(state) {
                        // A new track is starting: the title comes from the service, pause shows,
                        // the blink stops and the progress resets.
                        case Preparing:
                            if(Audio56863.this.audioService != null) {
                                Audio56863.this.setTrackTitle(Audio56863.this.audioService.getNowPlayingText());
                            }

                            Audio56863.this.updatePlayPauseButtons(true);
                            Audio56863.this.stopBlinking();
                            if(Audio56863.this.seekBar != null) {
                                Audio56863.this.seekBar.setProgress(0);
                            }

                            Audio56863.this.setCurrentTime("0:00");
                            break;
                        // The title is blanked unless it already shows no_track, so a stopped
                        // player shows no stale title.
                        case Stopped:
                            if(Audio56863.this.seekBar == null) {
                                Audio56863.this.seekBar = Audio56863.this.findViewById(R.id.seekbar);
                            }

                            if(Audio56863.this.seekBar != null) {
                                Audio56863.this.seekBar.setProgress(0);
                            }

                            Audio56863.this.setCurrentTime("0:00");
                            Audio56863.this.updatePlayPauseButtons(false);
                            Audio56863.this.stopBlinking();
                            if(Audio56863.this.statusText != null && !Audio56863.this.statusText.equals(Audio56863.this.getString(R.string.no_track))) {
                                Audio56863.this.setTrackTitle("");
                            }
                            break;
                        // The full refresh also restarts the one-second progress loop.
                        case Playing:
                            Audio56863.this.refreshPlaybackUi();
                            Audio56863.this.updatePlayPauseButtons(true);
                            Audio56863.this.stopBlinking();
                            break;
                        // The time blinks while paused, and play shows again.
                        case Paused:
                            Audio56863.this.updatePlayPauseButtons(false);
                            if(Audio56863.this.blinker != null) {
                                Audio56863.this.blinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn for every state change, so the playing mark follows the
                    // service.
                    RecyclerView.Adapter adapter = Audio56863.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("renlevo.dutacristian.broadcast.POSITION_CHANGED".equals(action)) {
                    // Positions arrive in the same units as the seek bar, as a missing extra
                    // counting as 0.
                    if(Audio56863.this.seekBar != null) {
                        int position = intent.getIntExtra("renlevo.dutacristian.extra.SEEK_POSITION", 0);
                        Audio56863.this.seekBar.setProgress(position);
                        Audio56863.this.setCurrentTime(TimeFormat.formatTime(position));
                    }
                } else if("renlevo.dutacristian.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text shows no_track. Non-empty text from a stopped service blanks a
                    // real title instead. Example: stopped, title "Song", new text "X" gives "".
                    String nowPlayingText = intent.getStringExtra("renlevo.dutacristian.extra.NOW_PLAYING_TEXT");
                    if(nowPlayingText != null && nowPlayingText.length() != 0) {
                        if(Audio56863.this.audioService != null && Audio56863.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio56863.this.statusText != null && !Audio56863.this.statusText.equals(Audio56863.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Audio56863.this.getString(R.string.no_track);
                    }

                    Audio56863.this.setTrackTitle(nowPlayingText);
                } else if("renlevo.dutacristian.broadcast.TRACK_CHANGED".equals(action)) {
                    ;
                } else if("renlevo.dutacristian.broadcast.ERROR".equals(action)) {
                    // Errors take the title's place. A null message changes nothing.
                    String errorMessage = intent.getStringExtra("renlevo.dutacristian.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        Audio56863.this.setTrackTitle(errorMessage);
                    }
                }

            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("renlevo.dutacristian.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if("renlevo.dutacristian.SetRingtoneService.ERROR".equals(action)) {
                ;
            }

        }
    }

    /**
     * Playlist manager replies: a loaded or expanded list replaces the activity's list, no saved
     * list triggers expansion, and errors can stop the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("renlevo.dutacristian.Audio56863.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old list before it is replaced: true when the service has
                // no list or plays the same source.
                boolean isPlayingThisPlaylist = Audio56863.this.audioService != null && (Audio56863.this.audioService.getPlaylist() == null || Audio56863.this.audioService.getPlaylist().isSameSource(Audio56863.this.playlist));
                // Captured before the swap, so the new list takes the user's saved modes, not
                // those stored in the file.
                Playlist.RepeatMode repeatMode = Audio56863.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio56863.this.getShuffleMode();
                Playlist loadedPlaylist = Audio56863_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    Audio56863.this.playlist = loadedPlaylist;
                    Audio56863.this.playlist.repeatMode = repeatMode;
                    Audio56863.this.playlist.shuffleMode = shuffleMode;
                    // The service state is applied before refreshList, whose auto-play checks read
                    // that state.
                    Audio56863.this.applyServiceState(Audio56863.this.playlist);
                    Audio56863.this.refreshList();
                    Audio56863.this.updateShuffleIcon(Audio56863.this.getShuffleMode());
                    Audio56863.this.updateRepeatIcon(Audio56863.this.getRepeatMode());
                    // A loaded list is saved again at once.
                    Audio56863.this.savePlaylist();
                    // The service gets the new instance, so its index and order follow this list's
                    // object.
                    if(isPlayingThisPlaylist) {
                        Audio56863.this.audioService.setPlaylist(Audio56863.this.playlist);
                        Audio56863.this.audioService.startPosition = 0;
                    }

                    Audio56863.this.refreshPlaybackUi();
                    if(Audio56863.this.audioService != null && Audio56863.this.isPlayingThisPlaylist() && Audio56863.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio56863.this.blinker != null) {
                        Audio56863.this.blinker.start();
                    }
                }
            } else if("renlevo.dutacristian.Audio56863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so it is built from the resource arrays.
                Audio56863.this.expandPlaylist();
            } else if("renlevo.dutacristian.Audio56863.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without the save, since the expansion was asked to save
                // itself. The animation stops even when no list came back.
                boolean isPlayingThisPlaylist = Audio56863.this.audioService != null && (Audio56863.this.audioService.getPlaylist() == null || Audio56863.this.audioService.getPlaylist().isSameSource(Audio56863.this.playlist));
                Playlist.RepeatMode repeatMode = Audio56863.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio56863.this.getShuffleMode();
                Playlist loadedPlaylist = Audio56863_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    Audio56863.this.playlist = loadedPlaylist;
                    Audio56863.this.playlist.repeatMode = repeatMode;
                    Audio56863.this.playlist.shuffleMode = shuffleMode;
                    Audio56863.this.applyServiceState(Audio56863.this.playlist);
                    Audio56863.this.refreshList();
                    Audio56863.this.updateShuffleIcon(Audio56863.this.getShuffleMode());
                    Audio56863.this.updateRepeatIcon(Audio56863.this.getRepeatMode());
                    if(isPlayingThisPlaylist) {
                        Audio56863.this.audioService.setPlaylist(Audio56863.this.playlist);
                        Audio56863.this.audioService.startPosition = 0;
                    }
                }

                Audio56863.this.stopRefreshAnimation();
            } else if("renlevo.dutacristian.Audio56863.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if("renlevo.dutacristian.Audio56863.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expanding error has an effect: it stops the refresh animation. valueOf
                // throws on an unknown status name.
                String statusStr = intent.getStringExtra("renlevo.dutacristian.PlaylistManager.extra.STATUS");
                if(statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch(status) {
                        case ERROR_EXPANDING:
                            Audio56863.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }
}
