package renlevo.dutacristian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for the screens' ringtone tests until a screen compiles: it starts the service with
 * the intent a screen's chain builds and checks the default sound it leaves behind.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();

    /** Starts the service as a screen does, runs the queued start and idles its worker and the main thread. */
    private void setSound(String uri, int type) {
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(uri, "Tone", "", AudioItem.TrackType.REMOTE))
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio56860/playlist_1")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type));
        ServiceController<SetRingtoneService> controller = Robolectric.buildService(SetRingtoneService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        controller.destroy();
    }

    @Test
    public void remoteTrackBecomesTheDefaultAlarmSound() throws Exception {
        byte[] bytes = "ID3 a short tone".getBytes();
        try (LocalServer server = new LocalServer()) {
            server.serve("/tones/tone.mp3", "audio/mpeg", bytes);
            setSound(server.url("/tones/tone.mp3"), RingtoneManager.TYPE_ALARM);
        }
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        try (InputStream in = app.getContentResolver().openInputStream(alarm)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        try (Cursor row = app.getContentResolver().query(alarm,
                new String[] {MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertTrue(row.getString(0), row.getString(0).contains("/Alarms/tone"));
            assertEquals(1, row.getInt(1));
        }
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals(Arrays.asList(SetRingtoneService.ACTION_RINGTONE_SET), results);
        assertEquals(app.getString(R.string.set_ringtone_service_alarm_sound_set, "Tone"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingRemoteFileSetsNothingAndReportsAnError() throws Exception {
        try (LocalServer server = new LocalServer()) {
            setSound(server.url("/tones/missing.mp3"), RingtoneManager.TYPE_NOTIFICATION);
        }
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(Arrays.asList(SetRingtoneService.ACTION_ERROR), results);
    }
}
