/*
 * Drives AudioService under Robolectric with the intents a screen sends. It uses a three-track
 * playlist of remote URLs, which ShadowMediaPlayer plays with a 60-second duration. The receiver
 * flattens each broadcast into an "ACTION extra" string, so a test can compare the exact order of
 * events. send delivers one intent through startCommand and then idles the main looper, so the
 * player callbacks have run before anything is asserted. The tests cover playback state, audio
 * focus, repeat modes at the ends of the list, seeking, stop, the notification's tap intent,
 * source errors, and reloading a playlist through its manager.
 */
package renlevo.dutacristian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import renlevo.dutacristian.Playlist.RepeatMode;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Common prefix of the service's actions, broadcasts and extras, and of the owner screen's
     * class name.
     */
    private static final String PREFIX = "renlevo.dutacristian.";
    /**
     * Duration in milliseconds given to every track. Idling the looper for this long lets a
     * playing track reach its end.
     */
    private static final int DURATION = 60000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    /** Binds the service as a screen does and records its broadcasts as "ACTION extra". */
    @Before
    public void bindService() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Takes STATE first, then NOW_PLAYING_TEXT, then ERROR_MESSAGE. A SEEK_POSITION
                // extra replaces them as a number. TRACK_CHANGED has none of them, so it is
                // recorded as "TRACK_CHANGED null".
                String extra = intent.getStringExtra(PREFIX + "extra.STATE");
                if (extra == null) {
                    extra = intent.getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT");
                }
                if (extra == null) {
                    extra = intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
                }
                if (intent.hasExtra(PREFIX + "extra.SEEK_POSITION")) {
                    extra = String.valueOf(intent.getIntExtra(PREFIX + "extra.SEEK_POSITION", -1));
                }
                // Strips the prefix plus "broadcast.", leaving strings such as "STATE_CHANGED
                // Playing".
                events.add(intent.getAction().substring((PREFIX + "broadcast.").length()) + " " + extra);
            }
        }, filter);
        Intent bind = new Intent(PREFIX + "audio.action.START", null, app, AudioService.class);
        // The same START intent is used to create and bind the controller, and the test calls
        // onBind itself to take the service out of the binder.
        controller = Robolectric.buildService(AudioService.class, bind).create().bind();
        ServiceBinder binder = (ServiceBinder) controller.get().onBind(bind);
        service = (AudioService) binder.serviceReference.get();

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio56860/playlist_1", "Songs");
        // The owner class name is what the notification's tap intent opens in
        // aTapOnTheNotificationOpensTheOwningScreenFromNotification.
        builder.ownerClassName = "renlevo.dutacristian.Audio56860";
        playlist = builder.addTracks(new String[] {url(0), url(1), url(2)}, new String[] {"One", "Two", "Three"},
                new String[] {"", "", ""}, new String[] {"remote", "remote", "remote"}).build();
        for (int i = 0; i < 3; i++) {
            // Each URL gets media info so the shadow player can accept it as a data source and
            // report DURATION for it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(i)), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        }
    }

    private static String url(int track) {
        return "http://localhost/track" + track + ".mp3";
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index leaves out TRACK_INDEX, as pause, next, previous and stop are sent.
        if (trackIndex >= 0) {
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
        }
        controller.withIntent(intent).startCommand(0, 1);
        // Runs the callbacks the shadow player posted, such as preparation finishing, before the
        // caller checks events or state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A screen's play: hand the list over, then the play action. */
    private void play(int trackIndex) {
        service.setPlaylist(playlist);
        // The start position is reset to zero and auto-resume is cleared before each play; the
        // play action then names the track.
        service.startPosition = 0;
        service.setAutoResume(false);
        send(service.getPlayAction(), trackIndex);
    }

    @Test
    public void playingATrackBroadcastsPreparingThenPlayingWithItsText() {
        play(1);
        // A new track produces exactly these four events in this order: TRACK_CHANGED, its title,
        // Preparing, then Playing.
        assertEquals(List.of("TRACK_CHANGED null", "NOW_PLAYING_TEXT_CHANGED Two", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing"), events);
        assertSame(playlist.tracks.get(1), service.getCurrentItem());
        assertSame(playlist, service.getPlaylist());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals(DURATION, service.getDuration());
        assertTrue(service.isStreaming());
    }

    @Test
    public void pauseAndResume() {
        play(0);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        events.clear();
        // Playing the same track while paused resumes it: only Playing is broadcast, with no track
        // change or Preparing.
        play(0);
        assertEquals(List.of("STATE_CHANGED Playing"), events);

        // A transient loss of audio focus pauses and the regained focus resumes, unless a screen
        // cleared the auto-resume flag in between.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(
                Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // Here the flag is cleared between the loss and the gain, so the gain leaves the player
        // paused.
        service.setAutoResume(false);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void nextAndPreviousFollowRepeatModesAtTheEnds() {
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        play(2);
        // With ALL_TRACKS, next from the last track wraps to track 0 and previous from track 0
        // wraps back to track 2.
        send(service.getNextAction(), -1);
        assertSame(playlist.tracks.get(0), service.getCurrentItem());
        send(service.getPreviousAction(), -1);
        assertSame(playlist.tracks.get(2), service.getCurrentItem());
        // Previous from track 2 goes to track 1, without wrapping.
        send(service.getPreviousAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());

        service.setRepeatMode(RepeatMode.ONE_TRACK);
        events.clear();
        // ONE_TRACK: letting track 1 run to its end replays it, with the same four events a new
        // play gives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(List.of("TRACK_CHANGED null", "NOW_PLAYING_TEXT_CHANGED Two", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing"), events);

        service.setRepeatMode(RepeatMode.OFF);
        send(service.getNextAction(), -1);
        // With OFF, next goes from track 1 to track 2. When track 2 ends, playback stops and the
        // index stays at 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void seekMovesThePositionAndAStartPositionIsWhereATrackStarts() {
        service.setPlaylist(playlist);
        // The start position is read when the play action arrives, so playback begins 5000 ms into
        // the track.
        service.startPosition = 5000;
        send(service.getPlayAction(), 0);
        assertEquals(5000, service.getCurrentPosition());
        service.seekTo(30000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, service.getCurrentPosition());
        // seekTo broadcasts the new position, and after idling it is the newest event.
        assertEquals("POSITION_CHANGED 30000", events.get(events.size() - 1));
    }

    @Test
    public void stopEndsPlaybackAndTheNotification() {
        play(0);
        // Playing puts the service in the foreground with the playback notification id.
        assertEquals(R.id.audio_playback_notification, shadowOf(service).getLastForegroundNotificationId());
        send(service.getStopAction(), -1);
        assertEquals("STATE_CHANGED Stopped", events.get(events.size() - 1));
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
        // After stop there is no current item, the position reads -1, and the service leaves the
        // foreground with its notification removed.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }

    @Test
    public void aTapOnTheNotificationOpensTheOwningScreenFromNotification() {
        play(0);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        PendingIntent tap = notification.contentIntent;
        // The tap opens an activity through an immutable PendingIntent.
        assertTrue(shadowOf(tap).isActivityIntent());
        assertTrue(shadowOf(tap).isImmutable());
        Intent screen = shadowOf(tap).getSavedIntent();
        assertEquals("renlevo.dutacristian.Audio56860", screen.getComponent().getClassName());
        // The intent targets the playlist's owner class and carries fromNotification set to true.
        assertTrue(screen.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void aSourceThatFailsBroadcastsAnError() {
        // The shadow player throws this IOException when track 1's source is set.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url(1)), new IOException("404"));
        play(1);
        // Stopped comes just before the error, and the error message names the track's title,
        // "Two".
        assertEquals("STATE_CHANGED Stopped", events.get(events.size() - 2));
        assertEquals("ERROR Cannot play Two", events.get(events.size() - 1));
        assertTrue(service.isStopped());
    }

    /**
     * The download-then-play intent names a playlist the service does not hold: it sends the
     * manager's load request, and plays the track when the manager has reported the list.
     */
    @Test
    public void downloadThenPlayReloadsThePlaylistThroughItsManager() {
        String prefix = "renlevo.dutacristian.Audio56860.PlaylistManager.";
        Intent load = new Intent(prefix + "action.LOAD").setClassName(app, "renlevo.dutacristian.Audio56860_PlaylistManager");
        // The intent names track 2 and the playlist's id, which the service has not been given,
        // along with the manager's prefix and a PendingIntent for its load action.
        Intent intent = new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", 2)
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", prefix)
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(intent).startCommand(0, 1);
        // The service fires the load PendingIntent, so the manager's LOAD action is the next
        // started service, and nothing plays yet.
        assertEquals(prefix + "action.LOAD", shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // The test stands in for the manager: it hands over the list, then broadcasts
        // PLAYLIST_LOADED under the manager's prefix.
        AudioService.onPlaylistLoaded(playlist);
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(prefix + "broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(playlist, service.getPlaylist());
        // Once the list is reported, the service holds it and plays the track index from the
        // original intent.
        assertSame(playlist.tracks.get(2), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }
}
