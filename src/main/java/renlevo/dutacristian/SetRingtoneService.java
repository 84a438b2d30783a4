package renlevo.dutacristian;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a playlist track the phone's ringtone, notification sound or alarm sound. The screens
 * start it after they have checked the write-settings and storage permissions, the storage state
 * and the track (no live stream). The work runs on the IntentService's worker thread: the track,
 * an asset under the playlist's audio folder or a remote file fetched over HTTP, is copied into
 * the shared storage folder for the sound type (Ringtones, Notifications or Alarms), registered
 * with the MediaStore as that kind of sound and made the default sound of the type. The outcome
 * is broadcast locally as RINGTONE_SET or ERROR (no extras) and shown in a toast, because the
 * screens' receivers do nothing with it.
 */
public class SetRingtoneService extends IntentService {

    static final String EXTRA_AUDIO_ITEM = "renlevo.dutacristian.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "renlevo.dutacristian.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "renlevo.dutacristian.SetRingtoneService.RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = "renlevo.dutacristian.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "renlevo.dutacristian.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * The type must be one of RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM;
     * any other value throws, as the screens' type names do. A failed copy, a registration the
     * MediaStore refuses or a missing write-settings grant ends in ERROR.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String directory;
        String flagColumn;
        int doneMessage;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                flagColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                doneMessage = R.string.set_ringtone_service_ringtone_set;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flagColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                doneMessage = R.string.set_ringtone_service_notification_sound_set;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flagColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
                doneMessage = R.string.set_ringtone_service_alarm_sound_set;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        try {
            Uri soundUri = saveTrack(item, folder, directory, flagColumn);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            reportResult(ACTION_RINGTONE_SET, getString(doneMessage, item.title));
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            reportResult(ACTION_ERROR, getString(R.string.set_ringtone_service_error, item.title));
        }
    }

    /**
     * Copies the track into the shared storage folder under the last segment of its uri, marked
     * in the MediaStore with the flag column, and returns its MediaStore uri. From Android 10 the
     * MediaStore creates the file in the folder (RELATIVE_PATH) and names it uniquely; before, the
     * file is written into the public folder directly (the storage permission the screens ask
     * for) and registered by its path, replacing the row of an earlier copy.
     */
    private Uri saveTrack(AudioItem item, String folder, String directory, String flagColumn) throws IOException {
        String name = Uri.parse(item.uri).getLastPathSegment();
        InputStream in = openTrack(item, folder);
        try {
            ContentResolver resolver = getContentResolver();
            Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            values.put(flagColumn, true);
            File file = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File publicDirectory = Environment.getExternalStoragePublicDirectory(directory);
                publicDirectory.mkdirs();
                file = new File(publicDirectory, name);
                resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getPath()});
                values.put(MediaStore.MediaColumns.DATA, file.getPath());
            }
            Uri uri = resolver.insert(collection, values);
            if (uri == null) {
                throw new IOException("The MediaStore did not take " + name);
            }
            OutputStream out = file != null ? new FileOutputStream(file) : resolver.openOutputStream(uri);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
            return uri;
        } finally {
            in.close();
        }
    }

    /**
     * An asset lies at folder + "/" + uri, or at uri alone when there is no folder; any other
     * track is fetched from its web address.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + status + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    /**
     * Broadcasts the outcome to the screens (category DEFAULT, as their filters name) and shows the
     * message on the main thread.
     */
    private void reportResult(String action, final String message) {
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
