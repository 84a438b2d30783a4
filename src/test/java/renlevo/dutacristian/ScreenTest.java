/*
 * Each test drives one screen through its views, menus and dialogs, using the support helpers to
 * launch it, tap rows, click controls, pass time and pick menu entries. It checks both what the
 * views show and what the bound AudioService reports, so the screen and the service are seen to
 * agree. The tests cover playback controls, the seek bar, the shuffle and repeat modes across a
 * relaunch, sharing, refresh, launches from an extra or the notification, recreation and error
 * toasts.
 */
package renlevo.dutacristian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.support.v7.widget.LinearLayoutManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import renlevo.dutacristian.Playlist.RepeatMode;
import renlevo.dutacristian.Playlist.ShuffleMode;

/** A screen's playback, list and menus, through its views, as the launcher starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest extends ScreenTestSupport {

    /**
     * Each test runs once per row of SCREENS and is named by the screen's simple class name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return SCREENS;
    }

    public ScreenTest(Screen screen) {
        super(screen);
    }

    /**
     * Null when no item is current, so the assertions compare against a track's URI from files.
     */
    private String playing() {
        AudioItem item = audioService().getCurrentItem();
        return item != null ? item.uri : null;
    }

    /**
     * Null until some toast has been shown.
     */
    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void listShowsTheTracksOfItsArrays() {
        launch();
        // Setup serves each playlist entry as two tracks, hence expectedTitles(2).
        assertEquals(expectedTitles(2), rowTitles());
        // The title resource is found by name: the screen's simple class name followed by
        // "_activity_title".
        assertEquals(app.getString(app.getResources().getIdentifier(screen + "_activity_title", "string",
                app.getPackageName())), activity.getTitle().toString());
    }

    /** A fresh launch plays the first track; a tapped row plays, and the controls follow it. */
    @Test
    public void tappedRowPlays() {
        launch();
        // A fresh launch already plays track 0 without any tap.
        assertEquals(files[0], playing());
        tap(1);
        assertEquals(files[1], playing());
        assertTrue(audioService().isPlaying());
        assertEquals(titles[1], text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertTrue(row(1).isActivated());
        // Advances the main looper's clock by 2000 ms, so the player's position and the seek bar
        // reach at least 2000 but stay under 3000.
        pass(2000);
        SeekBar seekBar = view(R.id.seekbar);
        // Every data source reports TRACK_MILLIS, which is 120000 ms, so the bar's max is 120000
        // and the total reads "2:00"; 2000 ms reads "0:02".
        assertEquals(TRACK_MILLIS, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 2000 && seekBar.getProgress() < 3000);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals("2:00", text(R.id.time_total));
    }

    /** Pause shows play and makes the time blink; play resumes. */
    @Test
    public void pauseAndResume() {
        launch();
        click(R.id.pause);
        assertTrue(audioService().isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // The two 500 ms steps catch the blink: the label's visibility must differ between them.
        pass(500);
        boolean visible = shown(R.id.time_current);
        pass(500);
        assertNotEquals(visible, shown(R.id.time_current));

        click(R.id.play);
        assertTrue(audioService().isPlaying());
        assertEquals(files[0], playing());
        assertTrue(shown(R.id.pause));
        assertTrue(shown(R.id.time_current));
    }

    @Test
    public void nextAndPrevious() {
        launch();
        click(R.id.next);
        assertEquals(files[1], playing());
        assertEquals(titles[1], text(R.id.track_title));
        click(R.id.prev);
        assertEquals(files[0], playing());
        assertEquals(titles[0], text(R.id.track_title));
    }

    @Test
    public void stopFromTheMenu() {
        launch();
        // Three seconds of play give stop a position to bring back to "0:00".
        pass(3000);
        selectOption(R.id.stop);
        assertTrue(audioService().isStopped());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
        // Only the change of the title is asserted, not what it changes to.
        assertNotEquals(titles[0], text(R.id.track_title));
    }

    /** A drag of the seek bar (here its keys, which move it as a user does) seeks the track. */
    @Test
    public void seekBarSeeks() {
        launch();
        SeekBar seekBar = view(R.id.seekbar);
        // Five right-key presses move the bar by five key increments, as a drag would.
        int step = seekBar.getKeyProgressIncrement();
        for (int i = 0; i < 5; i++) {
            seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        // The label follows the bar at once; run() then lets the seek reach the service, whose
        // position must land in [5*step, 5*step+1000).
        assertEquals(TimeFormat.formatTime(5 * step), text(R.id.time_current));
        run();
        int position = audioService().getCurrentPosition();
        assertTrue(position + " ms", position >= 5 * step && position < 5 * step + 1000);
    }

    /**
     * The resource id the button's drawable was created from, so icons compare by resource.
     */
    private int drawable(int id) {
        return shadowOf(((ImageButton) view(id)).getDrawable()).getCreatedFromResId();
    }

    private ColorFilter tint(int id) {
        return ((ImageButton) view(id)).getColorFilter();
    }

    /** The indicators cycle the modes with a toast, the menu sets them; a new start shows them again. */
    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreSaved() {
        launch();
        // Captured before any click, so it is the tint that means off.
        ColorFilter off = tint(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), toast());
        assertEquals(ShuffleMode.SHUFFLE, audioService().getShuffleMode());
        ColorFilter on = tint(R.id.indicator_shuffle);
        assertNotEquals(off, on);
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), toast());
        assertEquals(RepeatMode.ONE_TRACK, audioService().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawable(R.id.indicator_repeat));

        selectOption(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, audioService().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, drawable(R.id.indicator_repeat));
        // A mode that is on gives the repeat indicator the same tint as shuffle on.
        assertEquals(on, tint(R.id.indicator_repeat));
        selectOption(R.id.shuffle_mode_off);
        assertEquals(ShuffleMode.SEQUENTIAL, audioService().getShuffleMode());
        assertEquals(off, tint(R.id.indicator_shuffle));
        // Shuffle goes back on so that the relaunch must show both modes on.
        selectOption(R.id.shuffle_mode_on);

        // A new activity is created, so its tints, icon and checked menu items can only come from
        // the modes as they were stored.
        closeScreen();
        launch();
        assertEquals(on, tint(R.id.indicator_shuffle));
        assertEquals(on, tint(R.id.indicator_repeat));
        assertEquals(R.drawable.ic_repeat_black_24dp, drawable(R.id.indicator_repeat));
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(ShuffleMode.SHUFFLE, audioService().getShuffleMode());
        assertEquals(RepeatMode.ALL_TRACKS, audioService().getRepeatMode());
    }

    private String shared() {
        // Takes the next started activity and requires a plain-text ACTION_SEND before reading its
        // text.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** A row's share entry shares that track; the menu's share what is playing, with its address. */
    @Test
    public void shareATrackAndWhatIsPlaying() {
        launch();
        int remote = track("remote");
        // Group 4 is the share entry of row 0's context menu.
        selectContextItem(0, 4);
        String text = shared();
        assertTrue(text, text.contains(titles[0]));
        assertFalse(text, text.contains("http"));

        tap(remote);
        selectOption(R.id.share);
        text = shared();
        assertTrue(text, text.contains(titles[remote]));
        // files[remote] is the track's localhost:8642 address, which the shared text must contain.
        assertTrue(text, text.contains(files[remote]));
    }

    /** Refresh is offered for an expandable list only: spinner on, the list replaced, spinner off. */
    @Test
    public void refreshReplacesAnExpandableList() throws Exception {
        launch();
        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        // Screens without a playlist entry have no refresh item, and findItem then returns null.
        if (!screen.expandable()) {
            assertNull(refresh);
            return;
        }
        // The playlist is served again with three tracks in place of two, so a refreshed list must
        // match expectedTitles(3).
        servePlaylist(server, files[track("playlist")], 3);
        assertTrue(optionsMenu().performIdentifierAction(R.id.refresh, 0));
        // An expanded action view is the spinner being on.
        assertTrue(refresh.isActionViewExpanded());
        await(() -> rowTitles().equals(expectedTitles(3)));
        // One more run lets the spinner collapse after the new list is shown.
        run();
        assertFalse(refresh.isActionViewExpanded());
    }

    /** As the code does it: a toast says that no track is playing. */
    @Test
    public void goToCurrentTrackSaysNoTrackIsPlaying() {
        launch();
        selectOption(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), toast());
    }

    @Test
    public void launchWithAutoPlayTrackPlaysThatTrack() {
        int remote = track("remote");
        // The extra carries the index of the track to play.
        launch(launcher().putExtra("AutoPlayTrack", remote));
        assertEquals(files[remote], playing());
        assertTrue(audioService().isPlaying());
        assertEquals(titles[remote], text(R.id.track_title));
    }

    /** The notification's tap opens the screen on the paused track, which stays where it was. */
    @Test
    public void launchFromTheNotificationShowsTheServiceState() {
        launch();
        int remote = track("remote");
        tap(remote);
        pass(5000);
        click(R.id.pause);
        int position = audioService().getCurrentPosition();
        // The PendingIntent behind a tap on the service's foreground notification; its saved
        // intent opens the screen again.
        PendingIntent tap = shadowOf(audioService()).getLastForegroundNotification().contentIntent;
        closeScreen();
        // Time passes while no screen is open; a paused track must not move.
        pass(2000);

        launch(shadowOf(tap).getSavedIntent());
        assertTrue(audioService().isPaused());
        assertEquals(files[remote], playing());
        assertEquals(position, audioService().getCurrentPosition());
        assertEquals(titles[remote], text(R.id.track_title));
        // The time label shows the exact paused position as formatted by TimeFormat.
        assertEquals(TimeFormat.formatTime(position), text(R.id.time_current));
        assertTrue(shown(R.id.play));
        boolean visible = shown(R.id.time_current);
        pass(500);
        assertNotEquals(visible, shown(R.id.time_current));
    }

    /** Reopened from the launcher while a track plays on, the screen leaves that track playing. */
    @Test
    public void reopeningTheScreenLeavesPlaybackAlone() {
        launch();
        int remote = track("remote");
        tap(remote);
        pass(5000);
        closeScreen();

        launch();
        assertTrue(audioService().isPlaying());
        assertEquals(files[remote], playing());
        // A position of 5000 ms or more shows that the track went on rather than starting over.
        assertTrue(audioService().getCurrentPosition() >= 5000);
    }

    /** A short screen shows one row at a time: the list's place and the info dialog come back. */
    @Test
    @Config(qualifiers = "h300dp")
    public void listPositionAndInfoDialogSurviveARecreation() {
        launch();
        ((LinearLayoutManager) list().getLayoutManager()).scrollToPositionWithOffset(2, 0);
        // A short pass lets the scroll settle before the context menu opens.
        pass(100);
        // Group 6 is the info entry; the dialog may come later, hence the wait.
        selectContextItem(2, 6);
        Dialog before = awaitInfoDialog();
        // A stream's title may be followed by its song (Audio56861, Audio56862, Audio56863).
        String title = text(before, R.id.title_text);
        assertTrue(title, title.startsWith(titles[2]));

        // The screen is saved, destroyed and created again, and the list is awaited anew.
        recreate();
        pass(100);
        // With one row visible at a time, position 2 can only be first fully visible if the list's
        // place was restored.
        assertEquals(2, ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        assertFalse(before.isShowing());
        Dialog info = infoDialog();
        // The dialog shown after the recreation is a new instance, rebuilt rather than kept from
        // before.
        assertNotSame(before, info);
        assertEquals(title, text(info, R.id.title_text));
        assertEquals(descriptions[2], text(info, R.id.description_text));
    }

    /** A track index out of range and a missing playlist (its manager left busy) say so. */
    @Test
    public void harmlessMistakesGiveTheirMessage() {
        launch();
        // An entry built by hand in share's group, with id 99, which lies past the tracks, so the
        // screen cannot find its item.
        RoboMenuItem share = new RoboMenuItem(99);
        share.setGroupId(4);
        activity.onContextItemSelected(share);
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), toast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        closeScreen();

        // A status of "EXPANDING" leaves the playlist manager busy, so no list appears; start() is
        // used because launch() would wait in vain for rows.
        app.getSharedPreferences(screen.managerPrefs(), 0).edit().putString("STATUS", "EXPANDING").commit();
        start(launcher());
        assertEquals(0, rowTitles().size());
        click(R.id.next);
        // With no rows loaded, next has no playlist to move through and says so in a toast.
        assertEquals(activity.getString(R.string.error_no_playlist), toast());
    }
}
