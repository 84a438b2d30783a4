package renlevo.dutacristian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Track info through a screen: a row's "track info" entry, its progress dialog and the info dialog. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTrackInfoTest extends ScreenTestSupport {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return SCREENS;
    }

    public ScreenTrackInfoTest(Screen screen) {
        super(screen);
    }

    /** Opens the info of a row and returns the info dialog once the progress dialog has closed. */
    private Dialog info(int row) {
        selectContextItem(row, 6);
        Dialog info = awaitInfoDialog();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
        return info;
    }

    private static void close(Dialog info) {
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * A bundled and a remote track (both tagged: Dutacristian Ensemble) show their title and
     * description, and their tags where the screen shows tags.
     */
    @Test
    public void bundledAndRemoteTrackShowTheirInfo() {
        launch();
        for (int row : new int[] {track("asset"), track("remote")}) {
            Dialog info = info(row);
            // A screen may show the file's own title tag (Audio56863); the remote track is waves.mp3.
            String title = text(info, R.id.title_text);
            assertTrue(title, title.equals(titles[row]) || screen.showsTags() && title.equals("Evening Waves"));
            assertEquals(descriptions[row], text(info, R.id.description_text));
            assertEquals(screen.showsTags(), shown(info, R.id.artist_text));
            assertEquals(screen.showsTags(), shown(info, R.id.year_text));
            if (screen.showsTags()) {
                assertEquals("Dutacristian Ensemble", text(info, R.id.artist_text));
                assertTrue(text(info, R.id.year_text).matches("20\\d\\d"));
            }
            assertFalse(shown(info, R.id.shoutcast_text));
            close(info);
            run();
            assertNull(infoDialog());
        }
    }

    /** The status page gives online/offline, listeners, bitrate and the song title. */
    @Test
    public void liveStreamShowsItsStatus() {
        launch();
        Dialog info = info(track("stream"));
        assertTrue(text(info, R.id.title_text).contains("Live song"));
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.contains(activity.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_current_listeners, 1, 2)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_bitrate, 32)));
    }

    /**
     * A missing (404) or malformed status page ends in the failure path: the progress dialog
     * closes and the info shows no status. A stream whose page failed is not asked again.
     */
    @Test
    public void failingStatusPageEndsInTheFailurePath() {
        int stream = track("stream");
        for (String page : new String[] {null, "<html><body>Server full</body></html>"}) {
            if (page == null) {
                server.serve("/7.html", 404, "text/html", new byte[0], 0);
            } else {
                serve("/7.html", page);
            }
            launch();
            Dialog info = info(stream);
            assertEquals(titles[stream], text(info, R.id.title_text));
            assertFalse(shown(info, R.id.shoutcast_text));
            close(info);

            serve("/7.html", "<html><body>1,1,3,100,2,32,Live song</body></html>");
            info = info(stream);
            assertFalse(shown(info, R.id.shoutcast_text));
            close(info);
            closeScreen();
        }
    }

    /** A recreation while a bundled track's info loads (an expandable list comes later) shows its info. */
    @Test
    public void recreationWhileABundledTrackLoadsShowsItsInfo() {
        int asset = track("asset");
        launch();
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        selectContextItem(asset, 6);
        assertTrue(shownDialog() instanceof ProgressDialog);
        int before = held.size();

        recreate();
        ExecutorService executor = Executors.newCachedThreadPool();
        held.subList(before, held.size()).forEach(executor::execute);
        ShadowPausedAsyncTask.reset();
        Dialog info = awaitInfoDialog();
        executor.shutdown();
        assertTrue(text(info, R.id.title_text), text(info, R.id.title_text).startsWith(titles[asset]));
        assertEquals(descriptions[asset], text(info, R.id.description_text));
    }

    /** Cancelling the progress dialog stops the load: its thread ends and no info dialog comes. */
    @Test
    public void cancelStopsARunningLoad() throws Exception {
        int remote = track("remote");
        byte[] slow = new byte[60 * 1024];  // an ID3v2.3 tag of 60 KiB, served at 1 KiB per 100 ms
        System.arraycopy(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 3, 0x5f, 0x76}, 0, slow, 0, 10);
        server.serve(path(remote), 200, "audio/mpeg", slow, 100);
        launch();
        ExecutorService executor = Executors.newCachedThreadPool();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        selectContextItem(remote, 6);
        Dialog progress = shownDialog();
        assertTrue(progress instanceof ProgressDialog);
        Thread.sleep(300);

        progress.cancel();
        run();
        executor.shutdown();
        assertTrue(executor.awaitTermination(2, TimeUnit.SECONDS));
        run();
        assertNull(infoDialog());
        ShadowPausedAsyncTask.reset();
        run();
        assertFalse(progress.isShowing());
        assertNull(infoDialog());
    }
}
