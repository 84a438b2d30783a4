package renlevo.dutacristian;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache index FILENAME from the app's files directory and registers the map under that
 * name (AudioCacheService.putCacheMap) before it broadcasts LOADED; a missing file gives
 * FILE_NOT_FOUND, an unreadable one ERROR. Each broadcast carries FILENAME and echoes
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "renlevo.johndoe.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "renlevo.johndoe.extra.MERGE_AND_DELETE";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String name = intent.getStringExtra(EXTRA_FILENAME);
        String event;
        try (FileInputStream in = openFileInput(name)) {
            AudioCacheService.putCacheMap(name, AudioCacheMap.read(in));
            event = "LOADED";
        } catch (FileNotFoundException e) {
            event = "FILE_NOT_FOUND";
        } catch (IOException e) {
            event = "ERROR";
        }
        Intent reply = new Intent("renlevo.johndoe.AudioCacheLoader.broadcast." + event);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, name);
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
