package renlevo.dutacristian;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in an index file other than AudioCacheService's current one
 * (action SET_DOWNLOADED, extras AUDIO_CACHE_FILENAME, KEY, PATH). The map is the one registered
 * under that name, else the file's content, else a new map; its entry for KEY is marked cached and
 * DOWNLOADED and the file is saved. It then broadcasts SAVED or ERROR with all of the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT among them). It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String name = intent.getStringExtra("renlevo.johndoe.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("renlevo.johndoe.extra.KEY");
        String event = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(name);
            if (map == null) {
                try (FileInputStream in = openFileInput(name)) {
                    map = AudioCacheMap.read(in);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, name, map);
        } catch (IOException e) {
            event = "ERROR";
        }
        Intent reply = new Intent("renlevo.johndoe.AudioCacheUpdater.broadcast." + event);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
