package renlevo.dutacristian;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to that file in
 * the app's files directory, then broadcasts SAVED, or CANCELLED when no map is registered under
 * the name, or ERROR. Each broadcast carries FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "renlevo.johndoe.extra.FILENAME";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String name = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(name);
        String event = "CANCELLED";
        if (map != null) {
            try {
                save(this, name, map);
                event = "SAVED";
            } catch (IOException e) {
                event = "ERROR";
            }
        }
        Intent reply = new Intent("renlevo.johndoe.AudioCacheSaver.broadcast." + event);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, name);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Writes the map to a temporary file first, so that a failed write leaves the old index. The
     * saver and the updater may write the same index at once, so saves run one at a time.
     */
    static synchronized void save(Service service, String name, AudioCacheMap map) throws IOException
    {
        File temp = service.getFileStreamPath(name + ".tmp");
        try (FileOutputStream out = service.openFileOutput(temp.getName(), MODE_PRIVATE)) {
            map.write(out);
        }
        if (!temp.renameTo(service.getFileStreamPath(name))) {
            throw new IOException("Unable to write " + name);
        }
    }

    /** The saver and the updater run in the foreground, under AudioCacheService's channel. */
    static void startForeground(Service service)
    {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
            .setContentTitle(service.getString(R.string.status_saving_cache))
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .build();
        service.startForeground(R.id.audio_cache_save_notification, notification);
    }
}
