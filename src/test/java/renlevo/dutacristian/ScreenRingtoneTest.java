/*
 * Each test launches a screen through the helpers, with its sound switches forced on, storage
 * mounted and the write-settings grant set as the test asks, then picks a sound entry from a row's
 * context menu. With the grant, the default ringtone, notification and alarm URIs must then read
 * back the bytes of the chosen track. Without it, the screen's dialog leads to the system settings
 * and a cancelled return leaves the sounds unset. A live stream is turned away with a toast before
 * any service starts.
 */
package renlevo.dutacristian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.List;

/**
 * Sounds set through a screen: the row entries ringtone (group 1), notification sound (2) and
 * alarm sound (3). The switches are off in the screens as written, so the test turns them on.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenRingtoneTest extends ScreenTestSupport {

    /**
     * Each test runs once per row of SCREENS and is named by the screen's simple class name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return SCREENS;
    }

    public ScreenRingtoneTest(Screen screen) {
        super(screen);
    }

    /** Launches the screen with its switches on, storage mounted and writable, settings as given. */
    private void launch(int writeSettings) {
        // These are set before launch() so that they are in place from the screen's first look at
        // storage, permission and settings.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // writeSettings is an AppOpsManager mode: MODE_ALLOWED takes the granted path,
        // MODE_ERRORED the path that asks for the grant.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), writeSettings);
        launch();
        // The switches are fields of the created activity, set by name through reflection, so they
        // can only be set after launch(); a field name that does not exist fails here.
        for (String name : screen.soundSwitches()) {
            ReflectionHelpers.setField(activity, name, true);
        }
    }

    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /** Granted: the default ringtone, notification and alarm sounds are then the copied tracks. */
    @Test
    public void grantedSetsTheDefaultSounds() throws Exception {
        launch(AppOpsManager.MODE_ALLOWED);
        int asset = track("asset");
        int remote = track("remote");
        // Each row holds the context-menu group, the RingtoneManager type it sets and the track to
        // pick; the alarm case uses the remote track, whose bytes are the served waves.mp3.
        int[][] cases = {{1, RingtoneManager.TYPE_RINGTONE, asset}, {2, RingtoneManager.TYPE_NOTIFICATION, asset},
            {3, RingtoneManager.TYPE_ALARM, remote}};
        byte[] assetBytes;
        // The asset track's expected bytes come from the app's assets, under the playlist's audio
        // folder.
        try (InputStream in = app.getAssets().open(audioService().getPlaylist().audioFolder + "/" + files[asset])) {
            assetBytes = in.readAllBytes();
        }
        for (int[] c : cases) {
            selectContextItem(c[2], c[0]);
            // The copy and the setting finish after the click, so the loop waits for both the
            // default URI and the toast that reports it.
            await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, c[1]) != null
                    && ShadowToast.getTextOfLatestToast() != null);
            byte[] expected = c[2] == asset ? assetBytes : bundled("waves.mp3");
            assertArrayEquals(expected, read(RingtoneManager.getActualDefaultRingtoneUri(app, c[1])));
            // Cleared so that the next case cannot pass its wait on this case's toast.
            ShadowToast.reset();
        }
    }

    /** Not granted: the screen asks for the grant in the system settings and sets nothing. */
    @Test
    public void notGrantedAsksForTheGrantAndSetsNothing() {
        launch(AppOpsManager.MODE_ERRORED);
        selectContextItem(track("asset"), 1);
        ((AlertDialog) shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        assertEquals("package:" + app.getPackageName(), request.intent.getData().toString());
        // A cancelled return stands for a user who comes back without granting; the mode is still
        // MODE_ERRORED.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        run();
        // services.started lists every service that was handed a started intent, so this proves
        // nothing was queued for setting.
        assertFalse(services.started.contains(SetRingtoneService.class.getName()));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    /** A live stream is refused with its message. */
    @Test
    public void liveStreamIsRefused() {
        launch(AppOpsManager.MODE_ALLOWED);
        selectContextItem(track("stream"), 2);
        // Group 2 is the notification sound, so the message is formatted with that sound's name.
        assertEquals(activity.getString(R.string.unable_to_set_live_stream,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        assertFalse(services.started.contains(SetRingtoneService.class.getName()));
    }
}
