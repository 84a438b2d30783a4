/*
 * Shows a list of audio tracks with transport controls, a seek bar, shuffle and repeat indicators,
 * and a context menu for each track. onStart binds AudioService and AudioCacheService and
 * registers four local broadcast receivers, and onStop undoes all of it. The list is built
 * straight from resource arrays, or, when expandable, is loaded or expanded by the
 * Audio56860_PlaylistManager service, whose broadcasts install it in the playlist field, hand it
 * to the audio service and redraw the rows. Playback changes come back as AudioServiceReceiver
 * broadcasts and through a one-second progress poller. Shuffle and repeat modes are stored in
 * shared preferences. Setting a track as a ringtone, notification or alarm sound first checks
 * write-settings access, then storage access, and only then starts SetRingtoneService.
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
import android.content.res.AssetFileDescriptor;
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

import renlevo.dutacristian.Playlist.RepeatMode;
import renlevo.dutacristian.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Displays Audio56860 items
 */
public class Audio56860 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                                                           PlaylistAdapter.ContextMenuListener {
    
    /**
     * Returns "audio_event": the literal is lowercased and a suffix is appended. The call sites
     * ignore the return value.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    private static boolean firstLaunch = true;
    
    /**
     * One style object shared by every instance of the activity and created once in the static
     * block below. isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ThemeStyle themeStyle;
    
    static {
        themeStyle = new AndromoActivity.ThemeStyle();
    }
    
    /**
     * -1 means not resolved yet. onCreate fills it from AppInfo.getThemeIndex, and the share
     * handlers pass it to AppInfo.getAppName when they fall back to the app name.
     */
    int themeIndex = -1;
    
    // Broadcast Receivers
    private Audio56860.AudioServiceReceiver audioReceiver;
    /**
     * Each receiver field is null while unregistered. onStart creates and registers a receiver
     * only when its field is null, and onStop unregisters it and nulls the field, so a receiver is
     * never registered twice.
     */
    private Audio56860.SetRingtoneReceiver ringtoneReceiver;
    private Audio56860.PlaylistManagerReceiver playlistReceiver;
    private Audio56860.AudioCacheServiceReceiver cacheReceiver;
    
    /**
     * The local broadcast manager that all four receivers are registered with, obtained in
     * onCreate before onStart can use it.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * At most one cache sync pass runs at a time. startCacheTask replaces this only when it is
     * null or FINISHED, and onStop cancels it and nulls it.
     */
    private Audio56860.CacheUpdateTask cacheTask;
    /**
     * Inflated body of dialog 2, created in onCreateDialog and filled on each show in
     * onPrepareDialog. onSaveInstanceState reads its scroll view to keep the reading position.
     */
    private View trackInfoView;
    
    /**
     * Mirrors the text last put in the title label by setTrackTitle, even when the label is
     * missing. It is saved and restored across recreation and compared with the no_track string to
     * decide whether a new title may replace it.
     */
    private String statusText;
    
    /**
     * Vertical scroll offset of the track-info text, restored by a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings feed dialog 2. onTrackInfoLoaded or the asset failure path sets them,
     * onSaveInstanceState saves them and onCreate restores them, so the dialog can be redrawn
     * after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    /**
     * The item whose information dialog 3 is loading. The track-info context entry sets it before
     * showDialog(3), onPrepareDialog reads it, and it is cleared when loading ends, is canceled or
     * the activity is destroyed. It is saved as "GettingTrackInfo" so loading starts again after
     * recreation.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info loader, non-null only while loading. The cancel listener of dialog 3 and
     * onDestroy cancel it.
     */
    InfoLoadTask trackInfoLoader;
    /**
     * Compared against a live stream's URI by isNotLastBadUrl. A stream whose URI equals this
     * value is shown without fetching metadata. It is persisted under "LastBad7Html".
     */
    volatile String lastBadUrl;
    /**
     * True when the track arrays need expanding through the playlist manager. Only then does
     * onRestart reload or re-expand and onStop save the list.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from the notification. refreshList or
     * audioConnection consume it once to start track 0.
     */
    private boolean initialLoad;
    /**
     * Set true when a non-configuration instance is retained and back to false in onPause.
     */
    private boolean retainingInstance;
    
    /**
     * The entry list
     */
    protected RecyclerView recyclerView;
    /**
     * Used to save and restore the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item. It is null before the menu is built or when refresh was removed
     * from the menu, and then startRefreshing only records progressPending.
     */
    private MenuItem refreshItem;
    /**
     * A refresh started before refreshItem existed. onCreateOptionsMenu starts the progress view
     * once the item is there, and the flag survives recreation through the saved state.
     */
    private boolean progressPending;
    /**
     * Decides whether the options menu keeps the refresh item. It is set only for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is open; its OK button and cancel listener clear it. It is saved so a
     * recreated activity knows the dialog was up.
     */
    boolean showingTrackInfo;
    /**
     * The list shown in the rows. The playlist receiver replaces it, and audioConnection swaps in
     * the service's own instance when both come from the same source.
     */
    private Playlist playlist;
    private CacheSession cacheSession;
    
    // Services
    private AudioService audioService;
    
    /**
     * Null until cacheConnection connects. Context-menu cache actions then call it directly
     * instead of sending intents.
     */
    private AudioCacheService cacheService;
    
    /**
     * Found again on each updatePlaybackUi call and set to null in onStop.
     */
    private SeekBar seekBar;
    
    /**
     * The view fields below are looked up lazily and cached. titleView is reset to null in
     * playTrack and onStop so the next lookup finds it again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    /**
     * The request code for the pending request, if any
     */
    private int pendingRequestCode = -1;
    
    /**
     * The pending track for which the get sound permission has been granted
     */
    private int pendingTrackIndex = -1;
    
    /**
     * The player type from the podcast preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * One Toast reused by showToast, so a quick run of mode changes replaces the text on screen
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    
    
    /**
     * Tint for controls and active indicators. applyToolbarColors overwrites both defaults.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Tint for inactive shuffle and repeat indicators. applyToolbarColors derives it from the
     * toolbar theme's secondary text color.
     */
    private int indicatorColor = 0xdfffffff;
    /**
     * The background from the toolbar swatch, applied to the music control bar.
     */
    private int toolbarColor;
    
    // State
    private boolean audioServiceBound = false;
    /**
     * Holds the return value of bindService, so a failed bind leaves it false and onStop skips
     * unbinding.
     */
    private boolean cacheBound;
    /**
     * Set when a bind has been requested but has not connected yet. It stops onStart from binding
     * twice and lets onStop unbind a connection that is still pending.
     */
    private boolean bindRequested = false;
    
    /**
     * These feature switches are assigned only here. They decide which context-menu entries appear
     * and whether their handlers act.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    
    /**
     * What the blink runnable applies on its next call.
     */
    private boolean timeVisible = false;
    
    // Main thread message handlers
    private final Handler mainHandler = new Handler();
    /**
     * The display rotation read in onCreate.
     */
    private int lastRotation = -1;
    /**
     * The track to start, taken from the launch intent's "AutoPlayTrack" extra; -1 means none.
     * refreshList or audioConnection consume it once.
     */
    private int autoPlayIndex = -1;
    
    // Makes the current time label blink
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        
        // Each call toggles the current-time label between visible and invisible. The blink helper
        // calls it repeatedly while playback is paused.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    
    /**
     * Copies the service position into the seek bar and label. It posts itself again after 1000 ms
     * while the service reports playing, so polling stops by itself once playback stops or the
     * service or bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service cannot report a position.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.formatTime(position));
                    } else {
                        // setProgress clamps -1 to the bar's minimum, so the bar shows its start
                        // next to "0:00".
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio56860.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    
    /**
     * Row tap from PlaylistAdapter. Negative indexes, such as RecyclerView.NO_POSITION (-1) for a
     * row that is being removed, are ignored.
     */
    @Override
    public final void onItemClick(final int index) {
        if (index < 0) {
            // This is not a valid item.
            return;
        }
        
        playTrack(index);
        
        getEventName();
        getActivityTitleForAnalytics();
    }
    
    /**
     * normalColor -1 means no swatch color: the accent is taken from the toolbar theme's primary
     * text color, if the theme attribute resolves. The indicator color is then the theme's
     * secondary text color, with the accent passed as its fallback. Both are applied as SRC_IN
     * tints to the transport buttons and indicators and as text colors to the labels. onCreate
     * calls this with -1, and onToolbarSwatchReady calls it with the swatch color.
     */
    private void applyToolbarColors(int normalColor) {
        if (normalColor == -1) {
            int templateId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (templateId != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainToolbarStyle(this, templateId));
            }
        } else {
            accentColor = normalColor;
        }
        // Without a toolbar theme, the indicators get the same tint as the accent.
        indicatorColor = accentColor;
        int templateId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (templateId != 0) {
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainToolbarStyle(this, templateId),
                    accentColor);
        }
        ImageView image = findViewById(R.id.play);
        if (image != null) image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        image = findViewById(R.id.pause);
        if (image != null) image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView label = findViewById(R.id.track_title);
        if (label != null) label.setTextColor(accentColor);
        label = findViewById(R.id.time_current);
        if (label != null) label.setTextColor(accentColor);
        image = findViewById(R.id.prev);
        if (image != null) image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        image = findViewById(R.id.next);
        if (image != null) image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        image = findViewById(R.id.indicator_shuffle);
        if (image != null) image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        image = findViewById(R.id.indicator_repeat);
        if (image != null) image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        label = findViewById(R.id.time_total);
        if (label != null) label.setTextColor(accentColor);
    }
    
    /**
     * The group id encodes the action and the item id carries the track index;
     * onContextItemSelected decodes both. The track-info entry (group 6) appears only for a
     * non-null item. The ringtone entry also needs telephony, because startSetSoundService refuses
     * ringtones on devices without it.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // The header shows the track title when the item exists, and a generic title
                // otherwise.
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // The cache entries, each where its handler in onContextItemSelected applies.
            AudioCacheService.addMenuEntries(menu, index, item, playlist, audioService, cacheService);
        }
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio56860_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    /**
     * Delegates to the shared style object with the "material" style name.
     */
    @Override
    protected boolean isParentReachable() {
        return themeStyle.isParentReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    // Helper methods
    
    /**
     * Returns a menu-ready string description for the track.
     *
     * @param item a {@code AudioItem} object that represents the
     *             track.
     * @return a menu-ready string description for the track.
     */
    private String describeTrack(AudioItem item) {
        // Builds the share text "Title (Artist, Album, Year)". Missing parts are dropped together
        // with their commas, and the URI is appended after a space when the item has a shareable
        // one. For example, title "Song", no artist, album "Live" and year "2001" give "Song
        // (Live, 2001)". With no title the URI alone is used. The result is always passed through
        // the listening_to format string.
        String desc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean anyArtist = artist != null && artist.length() > 0;
                final boolean anyAlbum = album != null && album.length() > 0;
                final boolean anyYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of artist, album or year is
                // present, so a bare title stays "Song".
                if (anyArtist || anyAlbum || anyYear) {
                    title += " (";
                    if (anyArtist) {
                        title += artist;
                        if (anyAlbum) {
                            title += ", " + album;
                        }
                        if (anyYear) {
                            title += (", " + year);
                        }
                    } else if (anyAlbum) {
                        title += album;
                        if (anyYear) {
                            title += (", " + year);
                        }
                    } else if (anyYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                desc = title;
            } else {
                // A track without a title, such as a stream, is described by its URI. Null or
                // empty gives an empty description.
                String streamName = item.uri;
                if (streamName != null && streamName.length() > 0) {
                    desc = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, desc);
    }
    
    /**
     * type 1, 2 and 3 mean ringtone, notification and alarm sound, and type doubles as the
     * permission request code that onRequestPermissionsResult maps back. The pending fields are
     * stored first so the dialog callbacks and the permission result know which track and type are
     * pending. When storage access is already granted, the sound is set at once and the pending
     * state is cleared.
     */
    private void setSoundWithPermission(int type, int track) {
        pendingRequestCode = type;
        pendingTrackIndex = track;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, a confirm dialog is shown first. Its OK button
            // requests the permission using the stored pendingRequestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener listener
                         = new DialogInterface.OnClickListener() {
            
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                // request permission
                                ActivityCompat.requestPermissions(Audio56860.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            // Cancel, or any other button, drops the pending request so a later
                            // permission result does not act on it.
                            case Dialog.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                
                final DialogInterface.OnCancelListener cancelListener
                         = new DialogInterface.OnCancelListener() {
            
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                // No rationale is needed, so the permission is requested directly and the answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps the request type to the RingtoneManager constant that startSetSoundService and
            // getSoundTypeName expect. Unknown types do nothing.
            switch (type) {
                case 1: {
                    startSetSoundService(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    startSetSoundService(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    startSetSoundService(track, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;  // do nothing
                }
            }
            // The sound was dispatched in this call, so nothing is left pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * Returns the effective repeat mode for the activity.
     *
     * <p>The algorithm for finding the effective repeat mode is as follows:</p>
     * <ol>
     *     <li>Get the repeat mode preference value if present: return it.</li>
     *     <li>Get the repeat mode of the Playlist object, if a playlist was set: return it.</li>
     *     <li>Get the repeat mode value from the audio service, if the service is available:
     *         return it.</li>
     *     <li>Return {@link RepeatMode#OFF} as fallback.</li>
     * </ol>
     *
     * @return the effective repeat mode for the activity.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        // getSavedRepeatMode falls back to OFF whenever the preferences object exists. The
        // playlist and service branches are therefore reached only when getAppPrefs returns null.
        Playlist.RepeatMode mode = getSavedRepeatMode();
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
     * Works like getEffectiveRepeatMode: the stored value, then the playlist's, then the
     * service's, and finally SEQUENTIAL. Because of the stored default, the later branches run
     * only without a preferences object.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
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
     * Reads the name written by setRepeatMode. valueOf throws IllegalArgumentException if the
     * stored string is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }
    
    /**
     * Reads "PLAYLIST_MODE" as written by setShuffleMode, with SEQUENTIAL as the default. A name
     * that is not a constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }
    
    /**
     * Loads a playlist for the main list.
     */
    private void loadPlaylist(long ageLimitMillisecs) {
        final Intent intent = new Intent("renlevo.dutacristian.Audio56860.PlaylistManager.action.LOAD",
                null, this, Audio56860_PlaylistManager.class);
        intent.putExtra("renlevo.dutacristian.PlaylistManager.extra.FILENAME", "Audio56860_playlist.json");
        intent.putExtra("renlevo.dutacristian.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimitMillisecs);
        startService(intent);
    }
    
    /**
     * The loader callbacks end here. Loader state is cleared at once, and the dialog work is
     * posted to the main handler, which swaps progress dialog 3 for info dialog 2. A non-empty
     * stream result adds the stream title after a blank line and a block of status, listener,
     * peak, maximum and bitrate lines. A null or empty result keeps only title and description.
     * Artist, album and year are always blanked, so onPrepareDialog hides those sections.
     */
    private void onTrackInfoLoaded(final AudioItem item, final DownloadResult result) {
        trackInfoLoader = null;
        pendingInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
            
                @Override
                public void run() {
                    // Removing dialog 3 instead of dismissing it makes the next showDialog(3)
                    // create it again through onCreateDialog.
                    removeDialog(3);
                    String systemLine = System.getProperty("line.separator");
                    String shoutcastInfo;
                    if (result != null && result != DownloadResult.empty()) {
                        if (result.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + systemLine
                                    + systemLine + result.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A streamStatus of 0 shows the offline text; any other value shows
                        // online.
                        shoutcastInfo = getString(result.streamStatus != 0
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline)
                                    + systemLine + getString(R.string.metadata_current_listeners,
                                            result.currentListeners, result.uniqueListeners) + systemLine
                                    + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                    + systemLine
                                    + getString(R.string.metadata_max_listeners, result.maxListeners)
                                    + systemLine
                                    + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadUrl(item.uri);
                }
            });
        }
    }
    
    /**
     * Scrolls to the row saved under "listIndex", or to row 0 when nothing is stored. It uses the
     * activity's private preferences, not the file from getAppPrefs.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }
    
    /**
     * Also stores the playback state name and current index of the local list. commit writes
     * synchronously, so the values are on disk before onPause returns. It is called from onPause
     * and before a refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION means no row is completely visible, for example in an empty list, and is
            // stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * The shared preferences file that holds REPEAT_MODE and PLAYLIST_MODE, read by the getSaved
     * methods and written by the set methods.
     */
    private SharedPreferences getAppPrefs() {
    
        return getSharedPreferences(
                "renlevo.dutacristian.AudioActivity",
                Context.MODE_PRIVATE
                );
    }
    
    /**
     * SHUFFLE keeps the current drawable and tints it with the accent to mark it as active. Every
     * other mode resets the shuffle drawable and tints it with the dimmer indicator color.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                            );
                    shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                            );
                    shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Applies the mode to the local list and to the service's list. The service's list is shuffled
     * only when its order differs from the just-shuffled local list; with no local list it is
     * always shuffled. If the service holds the same instance, it is not shuffled twice. Switching
     * back to SEQUENTIAL only changes the mode and does not reorder either list here. The icon,
     * the stored preference and an optional toast follow.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, final String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist effectivePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (effectivePlaylist != null) {
            effectivePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE &&
                        (playlist != null ? !effectivePlaylist.hasSameOrder(playlist) : true)) {
                effectivePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    
    /**
     * OFF shows the plain repeat drawable in the indicator color. ONE_TRACK shows the repeat-one
     * drawable and ALL_TRACKS the plain one, both in the accent color.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                            );
                    repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
                            );
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                            );
                    final int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                        repeatButton.setColorFilter(color);
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                            );
                    repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Pushes the mode to the service and the local list, updates the icon, stores the name under
     * "REPEAT_MODE" so getSavedRepeatMode returns it next time, and shows the toast if one was
     * given.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    
    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument. Back
     * or an outside touch reaches cancelListener instead, and both paths must clear the pending
     * request.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                                    DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, clickListener)
                    .setNegativeButton(android.R.string.cancel, clickListener)
                    .setOnCancelListener(cancelListener)
                    .create().show();
    }
    
    /**
     * The pause button shows only when playback is running and the service holds this activity's
     * list. Otherwise play is shown, so exactly one of the two is visible whenever both views
     * exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if (playing && isPlayingCurrentPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * True when the service's list comes from the same source as the local one, whether it is
     * playing, paused or stopped. The receivers and controls use it to ignore a service that is
     * busy with another list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameSource(audioService.getPlaylist());
    }
    
    /**
     * Stores the pending sound request, then offers to open the system write-settings screen for
     * this package with request code 50. onActivityResult continues the chain when access was
     * granted. Cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
    
        final DialogInterface.OnClickListener listener
                 = new DialogInterface.OnClickListener() {
    
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE: {
                        // request permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:renlevo.dutacristian"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case Dialog.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
    
        final DialogInterface.OnCancelListener cancelListener
                 = new DialogInterface.OnCancelListener() {
    
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
    
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }
    
    /**
     * True only for a non-null URI that differs from lastBadUrl; null always gives false.
     */
    private boolean isNotLastBadUrl(String url) {
        if (url != null && !url.equals(lastBadUrl)) {
            return true;
        } else {
            return false;
        }
    }

    
    /**
     * Checks in this order: external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream, and telephony is present for ringtones. Each failure
     * shows a long toast and stops. Otherwise the item, the audio folder and the RingtoneManager
     * type go to SetRingtoneService. SetRingtoneReceiver listens for its RINGTONE_SET and ERROR
     * actions.
     */
    private void startSetSoundService(int trackIndex, int type) {
        if (!isStorageMounted()) {
            // getSoundTypeName throws for any value other than the three RingtoneManager types,
            // which are the only values callers pass.
            Toast.makeText(Audio56860.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(Audio56860.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item == null) {
                Toast.makeText(Audio56860.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else {
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(Audio56860.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Audio56860.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    return;
                }
                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                ringtoneIntent.putExtra("renlevo.dutacristian.SetRingtoneService.AUDIO_ITEM", item);
                ringtoneIntent.putExtra("renlevo.dutacristian.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                ringtoneIntent.putExtra("renlevo.dutacristian.SetRingtoneService.RINGTONE_TYPE", type);
                startService(ringtoneIntent);
            }
        }
    }
    
    /**
     * Registers a playlist shell built only from id, source, modes and owner as the manager's
     * current list. It then asks the service to expand the four track resource arrays and save the
     * result to the JSON file. The refresh indicator started here stops on PLAYLIST_EXPANDED or on
     * an ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("renlevo.dutacristian.Audio56860.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio56860_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Uses the same id as the list built directly from resources in onCreate.
        builder.id = "Audio56860/playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio56860_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("renlevo.dutacristian.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio56860_track_files);
        intent.putExtra("renlevo.dutacristian.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio56860_track_titles);
        intent.putExtra("renlevo.dutacristian.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio56860_track_descriptions);
        intent.putExtra("renlevo.dutacristian.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio56860_track_types);
        intent.putExtra("renlevo.dutacristian.PlaylistManager.extra.FILENAME", "Audio56860_playlist.json");
        intent.putExtra("renlevo.dutacristian.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }
    
    /**
     * Ignores null or empty messages.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Request codes 1 to 3 come from setSoundWithPermission. An empty grantResults array, as for
     * an interrupted request, counts as a denial. The pending state is cleared afterwards in every
     * case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * Expands the refresh item's action view to show progress. If the menu is not built yet,
     * progressPending asks onCreateOptionsMenu to do it later.
     */
    private void startRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }
    
    /**
     * Collapses the progress view if the item exists. The pending flag is cleared either way, so a
     * refresh that ended before the menu was built does not start spinning later.
     */
    private void stopRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }
    
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
    
    /**
     * Before API 23 writing system settings needs no runtime grant, so the method returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }
    
    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, as on tablets
     * without a phone, reports false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Gives the display name used in the storage and live-stream error toasts.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }
    
    /**
     * Hands the local list to the manager through its static holder before starting the SAVE
     * action. The PLAYLIST_SAVED broadcast that may follow is ignored by the receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("renlevo.dutacristian.Audio56860.PlaylistManager.action.SAVE",
                null, this, Audio56860_PlaylistManager.class);
        intent.putExtra("renlevo.dutacristian.PlaylistManager.extra.FILENAME", "Audio56860_playlist.json");
        Audio56860_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * statusText is updated even when the label cannot be found, so the title survives recreation
     * through the saved state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = this.findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }
    
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }
    
    /**
     * Finds the seek bar again and syncs the controls with the service. When the service holds
     * this list, the bar is enabled. If the player is prepared, the method copies duration,
     * position, total time and, if the title is unset, the now-playing text, and starts the poller
     * while playing. Otherwise the controls are reset to an idle state: bar disabled, "0:00"
     * times, no_track title, blinking stopped, rows redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is applied only when there is no cached label, no text
                    // yet, or the no_track text. A title set by a NOW_PLAYING or ERROR broadcast
                    // is not overwritten. playTrack clears titleView to force this step.
                    if (titleView == null || statusText == null
                                || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentTime = audioService.getCurrentPosition();
                    String timeStr;
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        timeStr = TimeFormat.formatTime(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTime(timeStr);
                    // -1 from getDuration shows "0:00" as the total time.
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        timeStr = TimeFormat.formatTime(totalTime);
                    } else {
                        timeStr = "0:00";
                    }
                    setTotalTime(timeStr);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek. The poller's programmatic setProgress calls arrive with
                // fromUser false and do not send the player back. The list check is repeated at
                // drag time because the service may have switched lists since the bar was enabled;
                // the label still follows the drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.formatTime(progress));
                        }
                    }
                
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }
                
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                // recyclerView is dereferenced without a check here, which assumes onCreate
                // already found it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
    
    /**
     * Selects the index in the local list even when the service is missing. The item is looked up
     * through the adapter to check the index. The service then receives this list, starting at
     * position 0 with auto-resume off, and a PLAY intent carrying the index. If the service is not
     * bound yet, the same intent binds it and audioConnection refreshes the UI. Otherwise the UI
     * is refreshed at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("renlevo.dutacristian.extra.TRACK_INDEX", index);
        startService(intent);
        // Clearing the cached label makes updatePlaybackUi take the title from the service's
        // now-playing text.
        titleView = null;
        if (!audioServiceBound) {
            // Setting this before bindService stops onStart from issuing a second bind while this
            // one is pending.
            bindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }
    
    /**
     * The label is left visible, because the blink may have stopped on its hidden phase.
     */
    private void stopTimeBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Hands the newly loaded playlist to the audio service, keeping the
     * service's current track selected when possible.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkIntegrity();
                // The playlist receiver has already stored newPlaylist in the field, so this
                // compares the service's list with the incoming one. If they already match, only
                // the playback state is copied.
                if (!currentPlaylist.isSamePlaylist(playlist)) {
                    // A service busy with another source's list is not touched at all.
                    if (!currentPlaylist.isSameSource(newPlaylist)) {
                        return;
                    }
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    // The service's index is kept while it still points at the item being played.
                    // Otherwise the new list is searched for that item, first by identity and then
                    // by URI. For example, with the old index -1 and the playing item at position
                    // 5 of the new list, the index becomes 5.
                    if (currentIndex == -1
                            || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                // not found, try by URI
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // -1, or an index past the new list's end, leaves the new list's own index in
                    // place.
                    if (newPlaylist.isValidIndex(currentIndex)) { // Range check
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copying the state keeps the row highlight and the play/pause buttons consistent
                // with what the player is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no list, which then gets the new one directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
    
    /**
     * Receives the player broadcasts registered in onStart: state changes, position updates,
     * now-playing text, track changes and errors. TRACK_CHANGED is in the filter but reaches no
     * branch.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
    
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are dropped while the service holds another list, so its playback does
            // not move this screen's controls.
            if (!isPlayingCurrentPlaylist()) {
                return; // Ignore any broadcasts from players other than the current playlist
            }
            if ("renlevo.dutacristian.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("renlevo.dutacristian.extra.STATE");
                intent.getIntExtra("renlevo.dutacristian.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState constant.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopped resets the bar, time and buttons. The title is blanked unless it
                    // already shows no_track, so the idle text that updatePlaybackUi writes is
                    // kept.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle(""); // Reset the title
                        }
                        break;
                    // While preparing, the pause button is already shown (playing = true) so the
                    // user can stop a slow start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // A paused player starts the blinking time label; Playing, Preparing and
                    // Stopped stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                }
                // Every state change redraws the rows so the row markers follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("renlevo.dutacristian.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while the seek bar is cached; the extra
                // defaults to 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("renlevo.dutacristian.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.formatTime(position));
                }
            } else if ("renlevo.dutacristian.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String itemTitle = intent.getStringExtra("renlevo.dutacristian.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the player is stopped, any other text is
                // blanked unless no_track is showing, which matches the Stopped branch above.
                if (itemTitle == null || itemTitle.length() == 0) {
                    itemTitle = getString(R.string.no_track);
                } else if (audioService != null &&
                                    audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                    statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                    itemTitle = "";
                }
                setTrackTitle(itemTitle);
            } else if (!"renlevo.dutacristian.broadcast.TRACK_CHANGED".equals(action)
                    && "renlevo.dutacristian.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title as it is.
                String errorMessage = intent.getStringExtra("renlevo.dutacristian.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    /**
     * Registered for LOADED and STATUS_CHANGE only, so the else branch handles status changes, and
     * only once the list has an adapter.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    
        @Override
        public void onReceive(Context context, Intent intent) {
            // The index has loaded: reconcile it; any entry change: redraw the rows.
            if ("renlevo.johndoe.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheTask();
            } else if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
    
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("renlevo.dutacristian.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("renlevo.dutacristian.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
    /**
     * LOADED and EXPANDED both install the manager's list: record whether the service was using
     * the old one, apply the effective modes, hand the list over, redraw and update the icons.
     * LOADED also saves the list back, resyncs the controls and restarts the blink for a paused
     * player. EXPANDED ends the refresh indicator. NOT_LOADED falls back to expanding, and an
     * ERROR with ERROR_EXPANDING stops the indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
    
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // Computed before the playlist field is replaced, so it compares the service's list
            // with the old local one. It is also true when the service has no list. It stays false
            // without a service, which keeps the setPlaylist calls below from running on null.
            boolean serviceUsesPlaylist = false;
            if ("renlevo.dutacristian.Audio56860.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    serviceUsesPlaylist = audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameSource(playlist);
                }
                // The modes are read before the field is replaced. When the preferences file is
                // unavailable, the old list's modes carry over to the new one.
                final Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist newPlaylist = Audio56860_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    // Writes the freshly loaded list back with its current modes and selection.
                    savePlaylist();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("renlevo.dutacristian.Audio56860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no saved playlist - expand it
                expandPlaylist();
            } else if ("renlevo.dutacristian.Audio56860.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    serviceUsesPlaylist = audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameSource(playlist);
                }
                final Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist newPlaylist = Audio56860_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshing();
            } else if ("renlevo.dutacristian.Audio56860.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing
            } else if ("renlevo.dutacristian.Audio56860.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusCode = intent.getStringExtra("renlevo.dutacristian.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // valueOf throws for a STATUS extra that is not a PlaylistStatus constant.
                    final PlaylistStatus statusValue = PlaylistStatus.valueOf(statusCode);
                    switch (statusValue) {
                        case ERROR_EXPANDING: {
                            stopRefreshing();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * A background pass that reconciles cache entries with the files on disk and with the player.
     * For each downloaded entry, a cached flag whose file is gone is cleared, and a DOWNLOADED
     * entry gets its flag set if the file exists or its status set to NONE if not. With
     * auto-download on, QUEUED entries are started. PLAYING or STREAMING marks on tracks other
     * than the current one become STOPPED, and the current track gets its live state. The pass
     * stops early when the task is cancelled, and returns whether anything changed.
     */
    final class CacheUpdateTask extends AsyncTask {
    
        /**
         * Set by startCacheTask before execute; every field access goes through it.
         */
        Audio56860 activity;
        
        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changes = false;
            if (activity.playlist != null && activity.cacheService != null) {
                final boolean useStorage = CachePrefs.isCacheEnabled();
                final boolean autoCache = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean sameList = activity.playlist.isSameSource(activity.audioService.getPlaylist());
                    // When the service plays another list, items are compared against
                    // AudioItem.empty() instead of its current item.
                    final AudioItem currentItem = sameList
                                ? activity.audioService.getCurrentItem()
                                : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String itemUri = item.uri;
                            final boolean match = item.isSameAs(currentItem);
                            if (activity.cacheService.isDownloaded(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                                if (cacheItem.cached) {
                                    boolean itemValid = false;
                                    // With caching disabled, itemValid stays false, so every
                                    // flagged entry loses its flag.
                                    if (useStorage && activity.cacheService != null) {
                                        final boolean cached = (cacheItem.filePath != null) &&
                                                    (cacheItem.filePath.length() > 0);
                                        if (cached) {
                                            // The cache's file path is relative and is resolved
                                            // against the service's current directory.
                                            File file = new File(activity.cacheService
                                                        .getCurrentPath(), cacheItem.filePath);
                                            itemValid = file.exists();
                                        }
                                    }
                                    if (!itemValid) {
                                        // This item is marked as cached but its content
                                        // has been deleted
                                        activity.cacheService.setItemFlag(itemUri, false);
                                        changes = true;
                                    }
                                } else {
                                    if ((cacheItem.state == CacheItem.CacheState.DOWNLOADED)) {
                                        boolean itemValid = false;
                                        if (useStorage && activity.cacheService != null) {
                                            final boolean cached = (cacheItem.filePath != null) &&
                                                        (cacheItem.filePath.length() > 0);
                                            if (cached) {
                                                File file = new File(activity.cacheService
                                                            .getCurrentPath(), cacheItem.filePath);
                                                itemValid = file.exists();
                                            }
                                        }
                                        if (itemValid) {
                                            // Fix the item's caching flag
                                            activity.cacheService.setItemFlag(itemUri, true);
                                        } else {
                                            // Set the item's caching status to NONE
                                            activity.cacheService.setItemStatus(
                                                        itemUri,
                                                        CacheItem.CacheState.NONE);
                                        }
                                        changes = true;
                                    }
                                }

                                final CacheItem.CacheState currentState = cacheItem.state;
                                // Queued entries start downloading only for items that can be
                                // downloaded and are not live streams.
                                if (autoCache && currentState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.downloadDefault(item.uri);
                                    }
                                } else if (currentState == CacheItem.CacheState.PLAYING ||
                                            currentState == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming mark left on a track that is not the
                                    // current one is reset to STOPPED.
                                    if (!sameList || !match) {
                                        activity.cacheService.setItemStatus(itemUri,
                                                CacheItem.CacheState.STOPPED);
                                        changes = true;
                                    }
                                }
                            }
                            // The current track's entry gets STREAMING, PLAYING or PAUSED from the
                            // player. NONE is never written, so a stopped player leaves the
                            // entry's state as it was.
                            if (sameList && match) {
                                final CacheItem.CacheState currentState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        currentState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        currentState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    currentState = CacheItem.CacheState.PAUSED;
                                } else {
                                    currentState = CacheItem.CacheState.NONE;
                                }
                                if (currentState != CacheItem.CacheState.NONE) {
                                    activity.cacheService.setItemStatus(itemUri, currentState);
                                    changes = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the disk reconciliation runs; play states are
                    // left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String itemUri = item.uri;
                            if (activity.cacheService.isDownloaded(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                                if (cacheItem.cached) {
                                    boolean itemValid = false;
                                    if (useStorage && activity.cacheService != null) {
                                        final boolean cached = (cacheItem.filePath != null) &&
                                                    (cacheItem.filePath.length() > 0);
                                        if (cached) {
                                            File file = new File(activity.cacheService
                                                    .getCurrentPath(), cacheItem.filePath);
                                            itemValid = file.exists();
                                        }
                                    }
                                    if (!itemValid) {
                                        // This item is marked as cached but its content
                                        // has been deleted
                                        activity.cacheService.setItemFlag(itemUri, false);
                                        changes = true;
                                    }
                                } else {
                                    if ((cacheItem.state == CacheItem.CacheState.DOWNLOADED)) {
                                        boolean itemValid = false;
                                        if (useStorage && activity.cacheService != null) {
                                            final boolean cached = (cacheItem.filePath != null) &&
                                                    (cacheItem.filePath.length() > 0);
                                            if (cached) {
                                                File file = new File(activity.cacheService
                                                            .getCurrentPath(), cacheItem.filePath);
                                                itemValid = file.exists();
                                            }
                                        }
                                        if (itemValid) {
                                            // Fix the item's caching flag
                                            activity.cacheService.setItemFlag(itemUri, true);
                                        } else {
                                            // Set the item's caching status to NONE
                                            activity.cacheService.setItemStatus(
                                                        itemUri,
                                                        CacheItem.CacheState.NONE);
                                        }
                                        changes = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changes;
        }
        
        @Override
        protected final void onCancelled() {

        }
        
        /**
         * The rows are redrawn only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * The item id is the track index and the group id the action. Groups 1 to 3 set sounds, 4
     * shares, 6 shows info, and the rest come from AudioCacheService.addMenuEntries: 11 downloads
     * and plays, 12 downloads, 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18
     * resets the position, 19 deletes. Unknown groups go to the superclass; everything else
     * returns true.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int trackIndex = item.getItemId();

        // An id of -1 is not a track entry created by onCreateItemContextMenu.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        
        switch (item.getGroupId()) {
            case 1: {
                // Ringtone
                if (ringtoneEnabled) {
                    // Write-settings access is checked first, and setSoundWithPermission then
                    // checks storage. Without write access the request waits for onActivityResult.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            }
            case 2: {
                // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            }
            case 3: {
                // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            }
            case 4: {
                // Share
                if (shareEnabled) {
                    // Shares plain text through the system chooser, or shows a toast if the list
                    // or item is missing.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String trackDescription = describeTrack(audioItem);
                            if (trackDescription.length() == 0) {
                                trackDescription = AppInfo.getAppName(Audio56860.this, themeIndex);
                                trackDescription = getString(R.string.listening_to, trackDescription);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        } else {
                            Toast.makeText(Audio56860.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio56860.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        Audio56860.this.startActivity(shareIntent);
                    }
                }
                break;
            }
            case 6: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // onPrepareDialog for dialog 3 reads this field to start loading, so it
                        // must be set before showDialog.
                        pendingInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            default: {
                Intent intent;
                switch (item.getGroupId()) {
                    case 14: // fall through
                    case 15: {
                        playTrack(trackIndex);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                    case 18: {
                        boolean invalidate = false;
                        if (audioService != null && playlist != null) {
                            // When the service is on this very track, the live player is rewound
                            // without resuming. Either way the value stored under the track key is
                            // reset to 0 and the rows are redrawn to show it.
                            final boolean sameList = playlist.isSameSource(audioService.getPlaylist());
                            final boolean sameSelection = sameList && playlist.isCurrentIndex(trackIndex);
                            if (sameSelection) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setItemValue(playlist.getTrackKey(trackIndex), 0);
                                }
                                invalidate = true;
                            } else if (cacheService != null) {
                                cacheService.setItemValue(playlist.getTrackKey(trackIndex), 0);
                                invalidate = true;
                            }
                            if (invalidate) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                    // Download only. The bound cache service is called directly; otherwise a
                    // DOWNLOAD intent with AUTOPLAY false starts it.
                    case 12: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadDefault(audioItem.uri);
                                } else {
                                    intent = new Intent(
                                                "renlevo.johndoe.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class
                                    );
                                    intent.putExtra("renlevo.johndoe.extra.FROM_URI",
                                                audioItem.uri);
                                    intent.putExtra("renlevo.johndoe.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    }
                    // Builds an AudioService PLAY intent for this track, list id and manager
                    // prefix, and attaches an immutable pending LOAD intent for the playlist
                    // manager so the service can reload the JSON list. The PLAY intent is then
                    // wrapped in its own pending intent for the cache service to fire after the
                    // download. The two pending intents get separate codes from
                    // RequestCodes.next().
                    case 11: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                final int reqCode = RequestCodes.next();
                                // This local copy shadows the field for the rest of the block.
                                final Playlist playlist = this.playlist;
                                final String trackTitle = audioItem.title;

                                intent = new Intent("renlevo.dutacristian.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                                intent.putExtra("renlevo.dutacristian.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("renlevo.dutacristian.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    intent.putExtra("renlevo.dutacristian.extra.PLAYLIST_ID",
                                            playlist.id);
                                }
                                intent.putExtra("renlevo.dutacristian.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio56860_PlaylistManager.getPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    intent.putExtra("renlevo.dutacristian.extra.TITLE", trackTitle);
                                }
                                final Intent loadIntent
                                         = Audio56860_PlaylistManager.createLoadIntent(
                                                 this,
                                                 "Audio56860_playlist.json"
                                         );
                                PendingIntent plistIntent
                                         = PendingIntent.getService(
                                        this,
                                        RequestCodes.next(),
                                        loadIntent,
                                        PendingIntent.FLAG_IMMUTABLE
                                );
                                intent.putExtra("renlevo.dutacristian.extra.PLAYLIST_LOAD_INTENT",
                                                plistIntent);
                                PendingIntent pendIntent = PendingIntent.getService(
                                        this,
                                        reqCode,
                                        intent,
                                        PendingIntent.FLAG_IMMUTABLE
                                );
                                if (pendIntent != null) {
                                    // A bound cache service gets the pending intent directly.
                                    // Otherwise a DOWNLOAD intent with AUTOPLAY true carries it.
                                    if (cacheService != null) {
                                        cacheService.download(
                                                audioItem.uri,
                                                false,
                                                true,
                                                pendIntent
                                        );
                                    } else {
                                        Intent cacheIntent = new Intent("renlevo.johndoe.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        cacheIntent.putExtra("renlevo.johndoe.extra.FROM_URI",
                                                audioItem.uri);
                                        cacheIntent.putExtra("renlevo.johndoe.extra.AUTOPLAY",
                                                true);
                                        cacheIntent.putExtra(
                                                "renlevo.johndoe.extra.AUTOPLAY_INTENT",
                                                pendIntent
                                        );
                                        startService(cacheIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(Audio56860.this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }
                    // Pause acts only when the service is on this list and this track, and clears
                    // auto-resume so the pause holds.
                    case 16: {
                        if (audioService != null && playlist != null) {
                            final boolean sameList = playlist.isSameSource(audioService.getPlaylist());
                            final boolean sameSelection = sameList && playlist.isCurrentIndex(trackIndex);
                            if (sameSelection) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                intent = new Intent(audioService.getPauseAction(),
                                        null,
                                        Audio56860.this,
                                        audioService.getClass()
                                );
                                startService(intent);
                            }
                        }
                        break;
                    }
                    // Stop follows the same rule as pause.
                    case 17: {
                        if (audioService != null && playlist != null) {
                            final boolean sameList = playlist.isSameSource(audioService.getPlaylist());
                            final boolean sameSelection = sameList && playlist.isCurrentIndex(trackIndex);
                            if (sameSelection) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                intent = new Intent(audioService.getStopAction(),
                                        null,
                                        Audio56860.this,
                                        audioService.getClass()
                                );
                                startService(intent);
                            }
                        }
                        break;
                    }
                    // Canceling needs the bound cache service; there is no intent fallback.
                    case 13: {
                        if (playlist != null && cacheService != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    }
                    // Delete uses the bound service when there is one, and a DELETE intent
                    // otherwise.
                    case 19: {
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                if (cacheService != null) {
                                    cacheService.deleteItem(audioItem.uri);
                                } else {
                                    intent = new Intent(
                                                "renlevo.johndoe.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class
                                    );
                                    intent.putExtra("renlevo.johndoe.extra.FROM_URI",
                                                audioItem.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    }
                    default: {
                        return super.onContextItemSelected(item);
                    }
                }
            }
        }
        
        return true;
    }
    
    /**
     * Code 50 returns from the write-settings screen. resultCode is not used; access is read again
     * through canWriteSettings. If granted, the storage step continues with the stored request;
     * otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    // permission granted
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Play starts the local current index, or 0 without a list, and replaces the service's list
     * with the local one. Previous and next go to the service only when it holds this list;
     * otherwise they just move the local selection and redraw. Shuffle toggles between two modes,
     * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("renlevo.dutacristian.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("renlevo.dutacristian.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio56860.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio56860.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            ShuffleMode shuffleMode = getEffectiveShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                shuffleMode = ShuffleMode.SHUFFLE;
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
            setShuffleMode(shuffleMode, shuffleMode == ShuffleMode.SHUFFLE
                    ? getString(R.string.audio_shuffle_is_on)
                    : getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            RepeatMode repeatMode = getEffectiveRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }
    
    /**
     * Inflates the control stub, wires the buttons and sets up the list. Saved state is restored,
     * and initialLoad is worked out. Then one of three things happens: a load or expand starts
     * through the manager, the list is built at once from resources, or, if the manager is already
     * busy, only expandability and the refresh indicator are restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio56860_activity_title);
        
        ImageButton button;
        Intent intent;
        
        // The controls live in a ViewStub that is inflated here with the music_controls layout.
        ViewStub vs = findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id given in their own layout.
            vs.setInflatedId(View.NO_ID);
            View view = vs.inflate();
            if (view == null) {
                vs.setVisibility(View.GONE);
            }
        }
        
        if (playButton == null) {
            playButton = this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        button = this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        
        recyclerView = this.findViewById(R.id.recycler);
        
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        
        recyclerView.setLayoutManager(layoutManager);
        
        if (themeIndex == -1) {
            themeIndex = AppInfo.getThemeIndex(this);
        }
        
        
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // restoringTrackInfo is true when the track-info dialog was showing or loading. The
            // playlist load then uses an age limit of 0 instead of one day.
            restoringTrackInfo = showingTrackInfo;
            // Restored so a stream that failed before is not queried again after rotation.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = (pendingInfoItem != null) || restoringTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            
            // A refresh that was spinning before recreation shows progress again once the menu is
            // rebuilt.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        intent = getIntent();
        
        boolean resumingFromNotification = false;
        if (intent != null) {
            // A notification launch, or any saved state, disables the initial auto-play of track
            // 0. An explicit AutoPlayTrack index still plays.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            resumingFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        
        // The initial auto-loading (playing) is performed only when the activity
        // is not recreated and was not launched from the notification
        initialLoad = (savedInstanceState == null) && !resumingFromNotification;
        
        // A load or expand still running, for example across a rotation, is not started again; its
        // broadcast reaches the receiver registered in onStart.
        boolean refreshRunning = Audio56860_PlaylistManager.isLoadingOrExpanding(Audio56860.this);
        if (!refreshRunning) {
            playlistExpandable = Playlist.isExpandable(Audio56860.this, R.array.Audio56860_track_types,
                        R.array.Audio56860_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The age limit is one day, 86,400,000 ms, or 0 when the track-info dialog was
                // open or loading.
                loadPlaylist(showingTrackInfo || restoringTrackInfo ? 0L : 24 * 60 * 60 * 1000L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio56860/playlist_1";
                builder = builder.fromResources(this, R.array.Audio56860_track_files, R.array.Audio56860_track_titles,
                    R.array.Audio56860_track_descriptions, R.array.Audio56860_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getEffectiveShuffleMode();
                builder.repeatMode = getEffectiveRepeatMode();
                builder.ownerClassName = getClass().getName();
                // A list that needs no expanding is built synchronously and shown at once; no
                // manager broadcast follows.
                playlist = builder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Audio56860.this, R.array.Audio56860_track_types,
                        R.array.Audio56860_track_files);
                // After recreation the restored values are kept; only a fresh launch works them
                // out again.
                refreshNeeded = playlistExpandable;
            }
            if (Audio56860_PlaylistManager.isExpanding(Audio56860.this)) {
                startRefreshing();
            }
        }
        
        // The hardware volume keys then adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadBanner(this, this.findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        
        // -1 applies theme-based colors until onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
    }
    
    /**
     * Dialog 2 is the track-info box, whose inflated body onPrepareDialog fills on each show; OK
     * and cancel both clear showingTrackInfo. Dialog 3 is an indeterminate progress box; canceling
     * it stops the loader and removes the dialog so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        LayoutInflater layoutInflater;
        switch (id) {
            case 2: {
                layoutInflater = LayoutInflater.from(Audio56860.this);
                trackInfoView = layoutInflater.inflate(
                        R.layout.audio_track_info,
                        null
                );
            
                AlertDialog.Builder builder
                        = new AlertDialog.Builder(Audio56860.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancel does anything only while a loader is running.
                                if (trackInfoLoader != null) {
                                    trackInfoLoader.cancel(true);
                                    trackInfoLoader = null;
                                    pendingInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }
    
    /**
     * Share becomes an action-bar item with its icon, or is removed when disabled. Refresh stays
     * only for expandable lists. Its item is captured for startRefreshing, and a pending progress
     * request is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;
        
        if (shareMenuEnabled) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        // Only here does refreshItem become non-null, which lets startRefreshing show progress.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, this.findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Cancels a running info loader and drops the service reference. The unbinding has already
     * happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingInfoItem = null;
        audioService = null;

        super.onDestroy();
    }
    
    /**
     * The shuffle entries apply the mode and still report not handled, so the superclass also sees
     * them. The repeat entries act only with a list loaded. Stop, share, go-to-current and refresh
     * always count as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                handled = false;
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                handled = false;
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                handled = playlist != null;
                if (handled) {
                    setRepeatMode(RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                handled = playlist != null;
                if (handled) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                handled = playlist != null;
                if (handled) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.share: {
                Intent shareIntent = null;
                String trackDescription = "";
                // A prepared player supplies the text: listening_to around the now-playing title,
                // plus the item's shareable URI after a space. Without one, the local current item
                // is described by describeTrack. If both are empty, the app name is used.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                                && !title.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackDescription = describeTrack(playlist.getCurrentItem());
                }
                if (trackDescription.length() == 0) {
                    trackDescription = AppInfo.getAppName(Audio56860.this, themeIndex);
                    trackDescription = getString(R.string.listening_to, trackDescription);
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                // Only shows a toast; the list is not scrolled.
                Toast.makeText(Audio56860.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The position is saved first so restoreListPosition can bring the user back after
                // the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Saved here because onPause is the last callback certain to run before the process can be
        // killed.
        saveListPosition();
        retainingInstance = false;
    }
    
    /**
     * For dialog 2, each section's heading, divider and text are shown only when its value is
     * non-empty, and the scroll offset is restored after layout. For dialog 3, this is where
     * loading starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (!(showingTrackInfo && trackInfoView != null)) break;
                TextView label
                         = trackInfoView.findViewById(R.id.title_text);
                if (label != null) {
                    // An empty title shows the track_has_no_title text.
                    label.setText(
                            (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                    ? trackInfoTitle
                                    : getString(R.string.track_has_no_title)
                    );
                }
                // Author (artist)
                View heading
                         = trackInfoView.findViewById(R.id.artist_heading);
                View line
                         = trackInfoView.findViewById(R.id.artist_line);
                label = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (label != null) {
                        label.setText(trackInfoArtist);
                        label.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                }
                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                label = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (label != null) {
                        label.setText(trackInfoAlbum);
                        label.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                }
                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                label = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (label != null) {
                        label.setText(trackInfoYear);
                        label.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                }
                // Shoutcast info
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                label = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (label != null) {
                        label.setText(trackInfoShoutcast);
                        label.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                }
                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                label = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (label != null) {
                        label.setText(trackInfoDescription);
                        label.setVisibility(View.VISIBLE);
                        final ScrollView scrollView
                                 = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted because the new text is not laid out yet, and
                            // ScrollView clamps offsets to its current content height.
                            scrollView.post(new Runnable() {
    
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3: {
                AudioItem audioItem;
                // Live streams are fetched only when their URI differs from lastBadUrl;
                // otherwise the dialog gets the empty result. Assets go through AssetInfoTask and
                // everything else through RemoteInfoTask. Every path ends in onTrackInfoLoaded or
                // in the fallback below.
                if ((audioItem = pendingInfoItem) != null) {
                    // Get the song's metadata
                    if (audioItem.trackType.isLiveStream()) {
                        // This is a live stream
                        if (isNotLastBadUrl(audioItem.uri)) {
                            pendingInfoItem = audioItem;

                            final AudioItem item = audioItem;

                            StreamInfoLoader.DownloadListener infoListener
                                     = new StreamInfoLoader.DownloadListener() {
        
                                @Override
                                public void onResult(final DownloadResult metadata) {
                                    onTrackInfoLoaded(item, metadata);
                                }

                                @Override
                                public void onFailure(final String url, final int code) {
                                    // A stream without a readable status page (-1) or with a
                                    // malformed one (-3) is not asked again; onResult follows with
                                    // the empty result and closes the dialog.
                                    if (code == -3 || code == -1) {
                                        lastBadUrl = url;
                                    }
                                }
                            };
                        
                            StreamInfoLoader loader;
                            loader = new StreamInfoLoader(infoListener);
                            trackInfoLoader = loader;
                            loader.execute(audioItem.uri);
                        } else {
                            onTrackInfoLoaded(audioItem, DownloadResult.empty());
                        }
                    } else {
                        pendingInfoItem = audioItem;
                        final AudioItem item = audioItem;
                    
                        TrackInfoListener infoListener
                                 = new TrackInfoListener() {
        
                            @Override
                            public void onTrackInfo(TrackInfo metadata) {
                                // The dialog is built from the item itself; onTrackInfoLoaded
                                // treats the null result like an empty one.
                                onTrackInfoLoaded(item, null);
                            }
                        };
                        
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                            trackInfoLoader = assetInfoTask;
                            try {
                                // Asset paths are prefixed with the playlist's audio folder when
                                // it is set, for example folder "audio" and URI "a.mp3" give
                                // "audio/a.mp3".
                                String infoSource = audioItem.uri;
                                String audioFolder = playlist.audioFolder;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    infoSource = audioFolder + "/" + infoSource;
                                }
                                // openFd throws IOException for a missing asset, which leads to
                                // the fallback below.
                                AssetFileDescriptor afd = getAssets().openFd(infoSource);
                                assetInfoTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // The fallback shows the same dialog content as a null result in
                                // onTrackInfoLoaded: title and description only.
                                trackInfoLoader = null;
                                pendingInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
    
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = item.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                 
                                            showingTrackInfo = true;
                                 
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other item is queried remotely by its URI.
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener);
                            trackInfoLoader = remoteInfoTask;
                            remoteInfoTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    // With nothing to load, the progress dialog is removed again instead of
                    // spinning forever.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
    
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Checks the shuffle and repeat submenu entries that match the effective modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem shuffleModeItem = subMenu.findItem(
                        getEffectiveShuffleMode() == ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on
                );
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                RepeatMode repeatMode = getEffectiveRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem repeatModeItem = subMenu.findItem(id);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * When returning from the stopped state, an expandable list is refreshed by the manager's last
     * status: EXPANDED expands again, SAVED reloads with a one-day age limit, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resetAds();
            PlaylistStatus playlistStatus = Audio56860_PlaylistManager.readStatus(Audio56860.this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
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
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true; // Track that our activity is retaining its instance
        
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * The scroll offset is read from the live dialog only while it is showing. Otherwise
     * "TrackInfoScrollY" is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
    }
    
    /**
     * Reads the player type, binds the audio service with the START action unless it is bound or
     * pending, binds the cache service, and registers the four local receivers. updatePlaybackUi
     * then shows the idle state until audioConnection connects and calls it again.
     */
    @Override
    public void onStart() {
        super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);
        
        Intent intent;
        
        // Bind to the AudioService
        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;
            intent = new Intent("renlevo.dutacristian.audio.action.START", null, this, AudioService.class);
            intent.putExtra("renlevo.dutacristian.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Bind to the AudioCacheService
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a bind the system refuses leaves it
            // false and onStop does not unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Set up Local Broadcast Receivers
        if (audioReceiver == null) {
            // The filter covers state, now-playing text, position, track change and error
            // broadcasts from the player.
            IntentFilter filter = new IntentFilter("renlevo.dutacristian.broadcast.STATE_CHANGED");
            filter.addAction("renlevo.dutacristian.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("renlevo.dutacristian.broadcast.POSITION_CHANGED");
            filter.addAction("renlevo.dutacristian.broadcast.TRACK_CHANGED");
            filter.addAction("renlevo.dutacristian.broadcast.ERROR");
        
            filter.addCategory(Intent.CATEGORY_DEFAULT);
        
            audioReceiver = new Audio56860.AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("renlevo.dutacristian.SetRingtoneService.RINGTONE_SET");
            filter.addAction("renlevo.dutacristian.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio56860.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                        "renlevo.dutacristian.Audio56860.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("renlevo.dutacristian.Audio56860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("renlevo.dutacristian.Audio56860.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("renlevo.dutacristian.Audio56860.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("renlevo.dutacristian.Audio56860.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio56860.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        
        if (cacheReceiver == null) {
            // LOADED triggers a full cache pass, and STATUS_CHANGE only redraws the rows.
            IntentFilter filter = new IntentFilter("renlevo.johndoe.AudioCache.broadcast.LOADED");
            filter.addAction("renlevo.johndoe.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new Audio56860.AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        
        updatePlaybackUi();
    }
    
    /**
     * Saves an expandable list unless the manager is already saving or expanding it, cancels the
     * cache pass, unbinds both services, unregisters every receiver, drops the cached views and
     * stops the refresh indicator. audioService keeps its reference until a new connection or
     * onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();
        
        if (playlistExpandable) {
            if (!Audio56860_PlaylistManager.isSavingOrExpanding(Audio56860.this)) {
                savePlaylist();
            }
        }
        
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        // A bind that was requested but never connected is also released, which cancels the
        // pending connection.
        if (audioServiceBound || bindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            bindRequested = false;
        }
        
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        
        titleView = null;
        seekBar = null;
        stopRefreshing();
    }
    
    /**
     * A background of -1 means the swatch has no background; normalColor is passed through, and -1
     * again selects the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int normalColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(normalColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    /**
     * Takes the service from the binder's reference and marks it bound, then syncs the controls
     * and restarts the blink for a paused player on this list. It reconciles the lists next: a
     * service with no list or an empty one gets the local list, and a service with the same source
     * gives its own instance to the activity and adapter so both share index and state. Then the
     * pending auto-play runs and the icons are updated.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
    
        @Override
        public final void onServiceConnected(final ComponentName serviceName,
                                              final IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            
            // Update the service reference
            audioService = (AudioService) binder.serviceReference.get();
        
            audioServiceBound = true;  // Track that we bound to the service
        
            updatePlaybackUi();
            
            if (audioService != null) {
                if (isPlayingCurrentPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }
        
            if (playlist != null && audioService != null) {
                final Playlist givenPlaylist = audioService.getPlaylist();
                if (givenPlaylist == null || givenPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSameSource(givenPlaylist)) {
                        // Adopting the service's instance keeps selection and state changes
                        // visible in the rows without copying.
                        playlist = givenPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(givenPlaylist);
                        }
                    }
                }
                // Auto-play happens once, and a requested index takes precedence over the initial
                // play of track 0, which, as in refreshList, starts only a stopped service or one
                // paused on another list. refreshList makes the same check, because the playlist
                // and the service connection can arrive in either order.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    initialLoad = false;
                } else if (initialLoad) {
                    // For example, a stopped service or one paused on another list starts track 0,
                    // while one paused on this list is left alone.
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSameSource(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    initialLoad = false;
                }
            }
            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }
        
        @Override
        public final void onServiceDisconnected(final ComponentName serviceName) {
            // Only the flag changes; audioService still holds the last instance.
            audioServiceBound = false;
        }
    };
    
    /**
     * After connecting, the service is told which cache index file to use and which list file to
     * prefetch, and a sync pass starts. The pass runs only if the playlist already exists;
     * otherwise refreshList starts it later, and the cache LOADED broadcast starts another.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
    
        @Override
        public final void onServiceConnected(final ComponentName serviceName,
                                              final IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            
            // Update the service reference
            cacheService = (AudioCacheService) binder.serviceReference.get();
        
            cacheBound = true;  // Track that we bound to the service
        
            cacheService.selectFile("audio_cache.dat");
            cacheService.prefetch("Audio56860_cache.dat");
            startCacheTask();
        }
        
        @Override
        public final void onServiceDisconnected(final ComponentName serviceName) {
            cacheBound = false;
            cacheSession = null;
        }
    };
    
    /** Runs the cache sync task once the cache service and the playlist are both there. */
    private void startCacheTask() {
        // A task that is still pending or running blocks a new one, so calls during a pass are
        // dropped rather than queued.
        if (cacheService != null && playlist != null
                && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheTask = new CacheUpdateTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }
    
    /**
     * The first call creates the adapter, with this activity as click and context-menu listener
     * and the per-row layout; later calls only swap the list in. Then the scroll position is
     * restored and a cache pass is started. With a bound service, a requested index plays first
     * and is consumed whether it plays or not; otherwise the initial track-0 play runs. Without a
     * service nothing is consumed, and audioConnection handles it later.
     */
    private void refreshList() {
        
        if (recyclerView == null) {
            return;
        }
    
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio56860.this,
                        this, /* The item click listener */
                        this, /* The context menu listener */
                        playlist,
                        R.layout.audio_list_row_audio56860));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        startCacheTask();
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.isSameSource(audioService.getPlaylist());
                // The requested track starts only on a stopped service or one paused on another
                // list, so playback the user resumed elsewhere is not replaced.
                if (audioService.isStopped() ||
                            (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (initialLoad) {
                boolean samePlaylist = playlist.isSameSource(audioService.getPlaylist());
                if (audioService.isStopped() ||
                            (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else return;
            initialLoad = false;
        }
    }
}
