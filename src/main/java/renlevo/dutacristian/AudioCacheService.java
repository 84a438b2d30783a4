/*
 * Android service that keeps one in-memory audio cache index per named index file and drives
 * separate loader, saver, downloader and updater services through intents, reacting to the local
 * broadcasts they send back. A static name-to-map registry holds the maps by index-file name.
 * startSaver registers a map there before starting the saver with just the name, and finished
 * loads are adopted by looking up the map registered under the loaded name. Each download request
 * marks its URI pending, shows one shared foreground notification and raises a counter. Terminal
 * events from the downloader and updater lower it, and at zero the index is saved if any status
 * changed since the last covered save started, and the foreground state ends. onCreate must run
 * before anything that broadcasts, since it creates the broadcast manager and registers the
 * receivers.
 */
package renlevo.dutacristian;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;
import android.view.ContextMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Persistent service that manages the audio cache.
 *
 * <p>The service provides three features:
 *
 * <ul>
 *   <li>load the cache index from file</li>
 *   <li>save the cache index to file</li>
 *   <li>download audio files, recording the potential errors</li>
 * </ul>
 */
public class AudioCacheService extends Service implements CacheSession {
    /**
     * Created on first use and reset to null whenever its last entry is removed, so isPending has
     * to test for null. Holding a URI here makes download return early instead of starting a
     * second transfer.
     */
    private Set<String> pendingDownloads; // URIs of downloads that have not finished yet
    /**
     * Name of the index file that the map in cache belongs to; it stays empty until selectFile
     * runs. download and cancelDownload tag their intents with it so the downloader's events can
     * be matched back to this file.
     */
    private String currentFilename = "";
    /**
     * Name of the save in flight, or empty. startSaver drops a request for the same name while it
     * is set, and only a saver reply carrying this name is acted on and clears it.
     */
    private String savingFilename;
    /**
     * Name of the foreground load in flight, or empty. loadFile drops a repeat request for it, and
     * loader CANCELLED, FILE_NOT_FOUND and ERROR replies are acted on only when they carry this
     * name.
     */
    private String loadingFilename;
    /**
     * A load to start once the running save replies; each saver reply and loadFile clear it after
     * use.
     */
    private String pendingFilename = "";
    /**
     * Static, so the registry outlives any one service instance. putCacheMap creates it lazily as
     * a ConcurrentHashMap, which rejects null values, so putCacheMap removes the name instead of
     * storing null.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;
    /**
     * Map currently in use. The instance initializer creates it, switchToFile and a merged
     * prefetch replace it, and onDestroy sets it to null, which is why every accessor checks it.
     */
    private AudioCacheMap cache;
    /**
     * Set in onCreate. Every broadcast helper and the status listener use it, so they depend on
     * onCreate having run.
     */
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Optional second listener; cacheStatusListener forwards each status change to it after
     * broadcasting the change.
     */
    private CacheSession.StatusListener statusListener;
    /**
     * Attached to every map this service takes into use; it stamps lastChangeTime, the value
     * hasPendingChanges later compares.
     */
    private CacheSession.StatusListener cacheStatusListener;
    private long lastChangeTime;
    /**
     * Set only from saveStartTime when a matching SAVED reply arrives, never from the time the
     * reply itself arrives.
     */
    private long lastSaveTime;
    /** When the running save started: its SAVED reply covers only the changes made before. */
    private long saveStartTime;
    /**
     * Raised once per download started by download and lowered by the terminal events in both
     * receivers. Reaching zero saves changes and drops the foreground state; it is clamped at zero
     * so extra terminal events cannot drive it negative.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once and reused so that progress updates keep editing the same foreground
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Capacity argument given to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize()
    {
        return 1024;
    }

    /**
     * Given to every map as its deletion callback. A successful removal becomes a DELETED
     * broadcast, and a failed one becomes an ERROR broadcast with a message naming the path.
     */
    private AudioCacheMap.EntryListener entryListener =  new AudioCacheMap.EntryListener(){
        @Override
        public final void onEntryDeleted(String key, String path, boolean success)
        {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    {
        cacheStatusListener = new CacheSession.StatusListener() {
            @Override
            public final void onStatusChanged(String key, CacheItem.CacheState state) {
                // Every status change, from any map this listener is attached to, counts as an
                // unsaved change for hasPendingChanges.
                lastChangeTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("renlevo.johndoe.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("renlevo.johndoe.extra.STATUS", state.name());
                intent.putExtra("renlevo.johndoe.extra.FILE", key);
                localBroadcastManager.sendBroadcast(intent);
                if (statusListener != null) {
                    statusListener.onStatusChanged(key, state);
                }
            }
        };
        cache = new AudioCacheMap(defaultCacheSize(), entryListener);
    }

    /**
     * Lazily builds an ongoing, silent-looking download notification on channel audio_cache, the
     * id under which onCreate creates the channel. setOnlyAlertOnce keeps repeated progress
     * updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            Context context = this.getApplicationContext();
            notificationBuilder =
                new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Every download calls startForeground with the same notification id, so concurrent downloads
     * share one notification while the counter tracks how many are running.
     */
    private void startForegroundNotification(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers a map under a name, or unregisters the name when the map is null; a null or empty
     * name is ignored.
     */
    public static void putCacheMap(String name, AudioCacheMap cacheMap)
    {
        if (name == null || name.length() <= 0) {
            return;
        }
        if (audioCacheMaps == null) {
            audioCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMap != null) {
            audioCacheMaps.put(name, cacheMap);
        } else {
            audioCacheMaps.remove(name);
        }
    }

    /**
     * Adds a playlist row's cache entries to its context menu, with the row as item id, each where
     * the screens' onContextItemSelected handler for its group applies: cache and play, cache and
     * play anyway (11, 12, 15) for a downloadable track not cached yet, play (14) for any other,
     * cancel (13) while it is queued or downloading, pause and stop (16, 17) for the player's
     * current track, reset position (18) where the handler can act, delete (19) for a cached
     * file. Either service is null while it is not bound.
     */
    public static void addMenuEntries(ContextMenu menu, int index, AudioItem item, Playlist playlist,
            AudioService audioService, AudioCacheService cacheService)
    {
        // A null item adds no entries.
        if (item == null) {
            return;
        }
        // Without a bound cache service, the track counts as not cached and its state as NONE.
        final boolean cached = cacheService != null && cacheService.isCached(item.uri);
        final CacheItem.CacheState cacheState = cacheService != null
                ? cacheService.getItem(item.uri).state : CacheItem.CacheState.NONE;
        // The row is current only when the player's playlist has the same source and this row's
        // index is the current one.
        final boolean current = audioService != null
                && playlist.isSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
        if (item.isDownloadable() && !item.trackType.isLiveStream() && !cached) {
            menu.add(11, index, 0, R.string.menu_cache_and_play);
            menu.add(12, index, 0, R.string.menu_cache);
            menu.add(15, index, 0, R.string.menu_play_anyway);
        } else {
            menu.add(14, index, 0, R.string.menu_play);
        }
        if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, index, 0, R.string.menu_cancel_cache);
        }
        if (current && audioService.isPlaying()) {
            menu.add(16, index, 0, R.string.menu_pause);
        }
        if (current && !audioService.isStopped()) {
            menu.add(17, index, 0, R.string.menu_stop);
        }
        // Reset position is offered for the current row, or for any row once both services are
        // bound.
        if (current || (audioService != null && cacheService != null)) {
            menu.add(18, index, 0, R.string.menu_reset_position);
        }
        if (cached) {
            menu.add(19, index, 0, R.string.menu_delete_cached);
        }
    }

    /**
     * Returns null for an empty name, before any map has been registered, or for an unknown name.
     */
    public static AudioCacheMap getCacheMap(String name)
    {
        if (name == null || name.length() <= 0) {
            return null;
        }
        if (audioCacheMaps != null) {
            return audioCacheMaps.get(name);
        }
        return null;
    }

    /**
     * Flags a background index file as absent in the private AudioCacheService preferences, under
     * notfound_ plus the name. apply writes asynchronously. isNotFound reads the same key, so
     * prefetch skips the file from then on.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        String key = "notfound_" + filename;
        editor.putBoolean(key, true);
        editor.apply();
    }

    /**
     * Starts AudioCacheSaver as a foreground service for one index file. The map is registered
     * under the name before the intent goes out, because the intent carries only the name. A save
     * for a name already being saved is dropped, not queued. saveStartTime is stamped so the SAVED
     * reply can tell which changes the save covered.
     */
    private void startSaver(String name, AudioCacheMap cacheMap)
    {
        if (name == null) {
            return;
        }
        if (name.length() <= 0) {
            return;
        }
        if (cacheMap == null) {
            return;
        }
        if (name.equals(savingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(name, cacheMap);
        intent.putExtra("renlevo.johndoe.extra.FILENAME", name);
        savingFilename = name;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    private void switchToFile(String name, boolean keepItems)
    {
        // With no registered map, a fresh one is registered at once and a load is started; with
        // keepItems true it first takes what the map in use holds. The LOADED broadcast later
        // calls back here with keepItems true and finds the registered map.
        AudioCacheMap cacheMap = getCacheMap(name);
        if (cacheMap == null) {
            AudioCacheMap previous = cache;
            cache = new AudioCacheMap(defaultCacheSize(), entryListener);
            if (keepItems && previous != null) {
                cache.mergeFrom(previous);
            }
            cache.statusListener = cacheStatusListener;
            putCacheMap(name, cache);
            loadFile(name);
        } else {
            // Re-attaching both listeners makes the registered map report deletions and status
            // changes through this service, whatever code registered it.
            cacheMap.entryListener = entryListener;
            cacheMap.statusListener = cacheStatusListener;
            // When keepItems is true, the map in use so far is passed to mergeFrom of the
            // registered map before that map replaces it.
            if (keepItems && cache != null && cacheMap != cache) {
                cacheMap.mergeFrom(cache);
            }
            cache = cacheMap;
        }
        // Set after a load may have started. The loader's reply arrives later as a broadcast and
        // is matched against this name.
        currentFilename = name;
    }

    /**
     * Returns false for an empty name or when the flag was never set.
     */
    private static boolean isNotFound(Context context, String name)
    {
        if (name == null || name.length() <= 0) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) {
            return false;
        }
        String key = "notfound_" + name;
        return prefs.getBoolean(key, false);
    }

    /**
     * Saves the current map only when a status has changed since the last covered save started.
     */
    private void saveIfChanged()
    {
        if (hasPendingChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Reports a download request that an existing cached file satisfied.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("renlevo.johndoe.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("renlevo.johndoe.extra.FROM_URI", fromUri);
        intent.putExtra("renlevo.johndoe.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Registers the current map under the current name and starts its save unconditionally, before
     * selectFile switches away.
     */
    private void persistCurrent()
    {
        String name = currentFilename;
        putCacheMap(name, cache);
        saveFile(name);
    }

    /**
     * Example: a save that starts at 900 ms and gets its reply sets lastSaveTime to 900. A status
     * change stamped 950 while it ran keeps this true. With no change after 900, it becomes false.
     */
    private boolean hasPendingChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Adding a URI that is already pending leaves the set unchanged, so repeated DOWNLOADING
     * events are harmless.
     */
    private void markPending(String fromUri)
    {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Saves whatever map is in cache under the given name, even when that name is not
     * currentFilename.
     */
    private void saveFile(String name)
    {
        startSaver(name, cache);
    }

    /**
     * Starts AudioCacheLoader as a plain service for a foreground load of one index file, and
     * drops a repeat request for the name already loading. The loader's LOADED reply for the
     * current name makes switchToFile adopt the loaded map.
     */
    final void loadFile(String name)
    {
        if (name == null) {
            return;
        }
        if (name.length() <= 0) {
            return;
        }
        if (name.equals(loadingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("renlevo.johndoe.extra.FILENAME", name);
        loadingFilename = name;
        startService(intent);
        // A queued load that this call has now started is cleared.
        if (name.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /**
     * These setters delegate to the current map and do nothing once onDestroy has cleared it.
     */
    public final void setItemValue(String key, int value)
    {
        if (cache != null) {
            cache.setValue(key, value);
        }
    }

    public final void setItemValueWithStatus(String key, int value, CacheItem.CacheState status)
    {
        if (cache != null) {
            cache.setValueWithStatus(key, value, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheState status)
    {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * Tells local listeners that a file reached its final path; both the downloader path and the
     * updater path use it.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("renlevo.johndoe.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("renlevo.johndoe.extra.FROM_URI", fromUri);
        intent.putExtra("renlevo.johndoe.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void setItemFlag(String key, boolean value)
    {
        if (cache != null) {
            cache.setFlag(key, value);
        }
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or newly
     * queued. Returns false when there is no map, the key is empty or caching is disabled. With
     * overwrite set, or for a cached entry whose file is missing, a fresh download starts.
     */
    public final boolean download(String key,
                                  boolean overwrite,
                                  boolean autoplay,
                                  PendingIntent autoplayIntent)
    {
        // Checked before anything else, so a second request for a running download neither
        // restarts it nor changes its autoplay setting.
        if (isPending(key)) {
            return true;
        }
        if (cache != null && key != null && key.length() > 0) {
            String path;
            if (!overwrite && cache.isCached(key)) {
                path = cache.getFilePath(key);
                File file = new File(path);
                // The entry alone is not enough to skip the download; only an existing file
                // short-circuits to READY.
                if (file.exists()) {
                    cache.setStatus(key, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }
            if (CachePrefs.isCacheEnabled()) {
                cache.setStatus(key, CacheItem.CacheState.QUEUED);
                File dir = new File(cache.getDirectory());
                // mkdirs returns false when the directory already exists, so its result is not
                // checked.
                dir.mkdirs();
                // The temp path is stored on the entry, while the downloader receives the final
                // path as TO_PATH.
                String tmpPath = cache.getTempPath(key);
                cache.setTempPath(key, tmpPath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("renlevo.johndoe.extra.FROM_URI", key);
                downloadIntent.putExtra("renlevo.johndoe.extra.TO_PATH", cache.getFilePath(key));
                downloadIntent.putExtra("renlevo.johndoe.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("renlevo.johndoe.extra.AUTOPLAY", autoplay);
                // Tags the request with the index file in use now, so that events arriving after a
                // file switch are recognized as belonging to another file.
                downloadIntent.putExtra("renlevo.johndoe.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("renlevo.johndoe.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("renlevo.johndoe.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("renlevo.johndoe.extra.OVERWRITE", overwrite);
                ArrayList<String> mimeTypes = new ArrayList<String>();
                // text/html responses are passed to the downloader as unacceptable.
                mimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("renlevo.johndoe.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                // Shown and counted only now that the downloader starts; its last event ends both.
                NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
                notificationBuilder.setContentText("");
                Notification notification = notificationBuilder.build();
                // Raised before the downloader is started, so the count already includes this
                // download when its events arrive.
                startForegroundNotification(notification);
                startService(downloadIntent);
                markPending(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Plain download request: it keeps an existing cached file and sets no autoplay.
     */
    public final boolean downloadDefault(String fromUri)
    {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns an empty string rather than null once the map is gone.
     */
    public final String getCurrentPath()
    {
        if (cache != null) {
            return cache.getDirectory();
        } else {
            return "";
        }
    }

    public final String getFilePath(String fromUri)
    {
        if (cache != null) {
            return cache.getFilePath(fromUri);
        } else {
            return "";
        }
    }

    final void broadcastDeleted(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("renlevo.johndoe.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("renlevo.johndoe.extra.FROM_URI", key);
        intent.putExtra("renlevo.johndoe.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error broadcast with an empty FILE extra and no message, used where no detail is known.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("renlevo.johndoe.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("renlevo.johndoe.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts a background load of another index file with MERGE_AND_DELETE set; its LOADED reply
     * merges that file's entries into the current index and deletes the file. The name must be
     * non-null. Files flagged not found and the current file are skipped. loadingFilename is left
     * alone, so a foreground load is not blocked.
     */
    public final void prefetch(String filename)
    {
        if (filename.length() <= 0) {
            return;
        }
        if (isNotFound(this, filename)) {
            return;
        }
        if (!filename.equals(currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("renlevo.johndoe.extra.FILENAME", filename);
            intent.putExtra("renlevo.johndoe.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    final void broadcastErrorMessage(String file, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("renlevo.johndoe.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("renlevo.johndoe.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("renlevo.johndoe.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("renlevo.johndoe.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("renlevo.johndoe.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("renlevo.johndoe.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("renlevo.johndoe.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The name must be non-null; an empty name is ignored. With no file chosen yet, the map in use
     * keeps its items and becomes this file's map. Otherwise the current file is saved first, and
     * the new file starts from its registered map or a fresh one, without the old entries. After
     * onDestroy, cache is null and the switch happens without saving.
     */
    public final void selectFile(String name)
    {
        if (name.length() > 0) {
            if (cache != null) {
                if (name.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchToFile(name, true);
                    return;
                }
                persistCurrent();
            }
            switchToFile(name, false);
        }
    }

    /**
     * Null-safe check against the lazily created pending set.
     */
    final boolean isPending(String fromUri)
    {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * Sends a CANCEL request to FileDownloader only for a QUEUED or DOWNLOADING entry. The entry's
     * state changes later, when the downloader's CANCELLED broadcast reaches the receiver.
     */
    public final void cancelDownload(String fromUri)
    {
        if (cache == null) {
            return;
        }
        if (fromUri == null || fromUri.length() <= 0) {
            return;
        }
        CacheItem.CacheState status = cache.getStatus(fromUri);
        if (status == CacheItem.CacheState.QUEUED ||
            status == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("renlevo.johndoe.FileDownloader.action.CANCEL", null,
                                       getApplicationContext(), FileDownloader.class);
            intent.putExtra("renlevo.johndoe.extra.FROM_URI", fromUri);
            intent.putExtra("renlevo.johndoe.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("renlevo.johndoe.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(intent);
        }
    }

    /**
     * Returns false when there is no map, the key is empty, caching is disabled or the entry is
     * not cached. Otherwise it returns true, even though an existing file is deleted later on
     * FileDeleteTask and that deletion may still fail with an ERROR broadcast.
     */
    public final boolean deleteItem(final String key)
    {
        if (cache == null) {
            return false;
        }
        if (key == null || key.length() <= 0) {
            return false;
        }
        if (!CachePrefs.isCacheEnabled()) {
            return false;
        }
        if (!cache.isCached(key)) {
            return false;
        }
        final String path = cache.getFilePath(key);
        if (path == null || path.length() <= 0) {
            // An entry without a path reports success and is left unchanged.
            return true;
        }
        File file = new File(path);
        if (file.exists()) {
            // file exists, needs to be deleted in the background
            new FileDeleteTask(new FileDeleteTask.Listener() {
                @Override
                public final void onDeleted(boolean success) {
                    // The entry is cleared only after the file is gone; on failure it stays
                    // cached.
                    if (success) {
                        cache.setFlag(key, false);
                        cache.setStatus(key, CacheItem.CacheState.READY);
                        broadcastDeleted(key, path);
                    } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            }).execute(path);
        } else {
            // file does not exist, no need to delete
            cache.setFlag(key, false);
            cache.setStatus(key, CacheItem.CacheState.READY);
        }
        return true;
    }

    /**
     * Returns CacheItem.empty() once the map is gone, so callers such as addMenuEntries can still
     * read a state.
     */
    public final CacheItem getItem(String key)
    {
        if (cache != null) {
            return cache.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean isDownloaded(String key)
    {
        if (cache != null) {
            return cache.isDownloaded(key);
        } else {
            return false;
        }
    }

    public final boolean isCached(String key)
    {
        if (cache != null) {
            return cache.isCached(key);
        } else {
            return false;
        }
    }

    public final String getDisplayName(String key)
    {
        if (cache != null) {
            return cache.getDisplayName(key);
        } else {
            return "";
        }
    }

    /**
     * Mirrors FileDownloader events into the map, the AudioCache broadcasts, the pending set, the
     * counter and the notification. An event counts as this file's when it is tagged with the
     * current index file, or when the map already reports the URI as downloaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Broadcast messages are received here.  They are produced by the
         * FileDownloader service, reporting download events as they happen.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String name = intent.getStringExtra("renlevo.johndoe.extra.AUDIO_CACHE_FILENAME");
            // forCurrent stays false for untagged events and for events from downloads started
            // under a previous index file.
            boolean forCurrent = false;
            if (name != null && name.equals(currentFilename)) {
                forCurrent = true;
            }
            if ("renlevo.johndoe.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("renlevo.johndoe.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrent || cache.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("renlevo.johndoe.extra.TO_PATH");
                        cache.setFlag(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("renlevo.johndoe.extra.AUTOPLAY", false);
                        // The autoplay intent travels with the download and is fired once the file
                        // is in place; a cancelled PendingIntent is skipped.
                        if (autoplay) {
                            PendingIntent autoplayIntent =
                                intent.getParcelableExtra("renlevo.johndoe.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }
                        // Read before the URI leaves the pending set, since isPending would be
                        // false afterwards.
                        boolean wasPending = (forCurrent || isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Only downloads this instance counted lower the counter. The last one
                        // saves changes, such as the DOWNLOADED status just set, and removes the
                        // notification.
                        if (wasPending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download for another index file is handed to AudioCacheUpdater with that
                    // file's name, key and path, plus the original extras such as autoplay, so the
                    // entry is recorded in that file. If the map here also reported the URI
                    // downloaded, the URI already left the pending set above. The updater's SAVED
                    // reply then broadcasts but does not lower the counter again.
                    if (!forCurrent) {
                        String toPath = intent.getStringExtra("renlevo.johndoe.extra.TO_PATH");
                        if (name != null && !name.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("renlevo.johndoe.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                                              getApplicationContext(), AudioCacheUpdater.class);
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("renlevo.johndoe.extra.AUDIO_CACHE_FILENAME", name);
                            updaterIntent.putExtra("renlevo.johndoe.extra.KEY", fromUri);
                            updaterIntent.putExtra("renlevo.johndoe.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }
            if ("renlevo.johndoe.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("renlevo.johndoe.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrent || cache.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("renlevo.johndoe.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Marks the URI pending without raising the counter; only download raises
                        // it.
                        markPending(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("renlevo.johndoe.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("renlevo.johndoe.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("renlevo.johndoe.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            } else if ("renlevo.johndoe.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("renlevo.johndoe.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrent || cache.isDownloaded(fromUri)) {
                        long progressBytes = intent.getLongExtra("renlevo.johndoe.extra.PROGRESS_BYTES", 0);
                        long totalBytes =  intent.getLongExtra("renlevo.johndoe.extra.TOTAL_BYTES", 0);
                        String fileName;
                        // The notification text is the part after the last slash, or after the
                        // last backslash when there is no slash. For example, a/b/track.mp3 gives
                        // track.mp3, and a null path gives an empty text.
                        String toPath = intent.getStringExtra("renlevo.johndoe.extra.TO_PATH");
                        if (toPath != null) {
                            int i = toPath.lastIndexOf('/');
                            if (i < 0) {
                                i = toPath.lastIndexOf('\\');
                            }
                            if (i >= 0) {
                                fileName = toPath.substring(i + 1);
                            } else {
                                fileName = toPath;
                            }
                        } else {
                            fileName = "";
                        }
                        NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
                        notificationBuilder.setContentText(fileName);
                        notificationBuilder.setProgress((int)totalBytes, (int)progressBytes, false);
                        Notification notification = notificationBuilder.build();
                        // Notifying with the foreground id updates the shared notification in
                        // place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("renlevo.johndoe.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("renlevo.johndoe.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrent || cache.isDownloaded(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        // Cancellation and errors touch the pending set and the counter only for a
                        // URI that was pending or tagged with the current file.
                        boolean wasPending = (forCurrent || isPending(fromUri));
                        if (wasPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("renlevo.johndoe.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("renlevo.johndoe.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrent || cache.isDownloaded(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        // A message from the downloader is forwarded; otherwise a bare error is
                        // broadcast.
                        String error = intent.getStringExtra("renlevo.johndoe.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            broadcastErrorMessage(fromUri, error);
                        } else {
                            broadcastError();
                        }
                        boolean wasPending = (forCurrent || isPending(fromUri));
                        if (wasPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies. Each reply kind that matches savingFilename clears it,
     * which allows another save of that name, and starts a load queued behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("renlevo.johndoe.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("renlevo.johndoe.extra.FILENAME");
                // Replies for any save other than the one this service started are ignored.
                // lastSaveTime becomes the save's start, so a status change made while it ran
                // still counts as pending.
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("renlevo.johndoe.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("renlevo.johndoe.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("renlevo.johndoe.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Cancelled and failed saves leave lastSaveTime alone, so the changes stay pending
                // and the next saveIfChanged writes them again.
                String filename = intent.getStringExtra("renlevo.johndoe.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("renlevo.johndoe.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("renlevo.johndoe.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Adopts AudioCacheLoader results: foreground loads of the current file, and MERGE_AND_DELETE
     * background loads started by prefetch.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Broadcast messages are received here.  They are produced by the
         * AudioCacheLoader service, reporting events as they happen.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("renlevo.johndoe.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("renlevo.johndoe.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean purged = false;
                    boolean mergeAndDelete = intent.getBooleanExtra("renlevo.johndoe.extra.MERGE_AND_DELETE", false);
                    // Background load: the map registered under the prefetched name takes over,
                    // absorbs the map in use and is registered under the current name. The
                    // prefetched file is deleted, flagged not found and unregistered, so later
                    // prefetches skip it.
                    if (mergeAndDelete) {
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap otherCache = getCacheMap(filename);
                            if (otherCache != null) {
                                otherCache.entryListener = AudioCacheService.this.entryListener;
                                otherCache.statusListener = AudioCacheService.this.cacheStatusListener;
                                if (otherCache != cache && cache != null) {
                                    otherCache.mergeFrom(cache);
                                }
                                cache = otherCache;
                                purged = true;
                                // With no current file, the empty name is ignored, so the merged
                                // map is used but not registered.
                                putCacheMap(currentFilename, cache);
                                File file = getFileStreamPath(filename);
                                // The delete result is ignored; the not-found flag is set either
                                // way.
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.Listener() {
                                        @Override
                                        public final void onDeleted(boolean success) {
                                        }
                                    }).execute(file.getAbsolutePath());
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (audioCacheMaps != null) {
                                    audioCacheMaps.remove(filename);
                                }
                            }
                        }
                        if (purged) {
                            // Marks the merged index as changed so that the next saveIfChanged
                            // writes it under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Foreground load: only a reply for the file that is still current is
                        // adopted. switchToFile then finds the registered map and merges the
                        // previous map into it, unless they are the same map.
                        if (filename.equals(currentFilename)) {
                            switchToFile(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            // The merged map differs from the saved file, so it counts as changed.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared so the same name can be loaded again.
                            loadingFilename = "";
                        }
                    }
                }
                return;
            }
            if ("renlevo.johndoe.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("renlevo.johndoe.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }
            if ("renlevo.johndoe.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("renlevo.johndoe.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("renlevo.johndoe.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // if the intent pertains to a not found file in the background,
                    // mark it as not found to avoid requesting it in the future
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // the file being loaded was not found, broadcast an error
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
                return;
            }
            if ("renlevo.johndoe.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("renlevo.johndoe.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("renlevo.johndoe.extra.MERGE_AND_DELETE", false);
                // Errors from background loads are dropped without a broadcast.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads recorded in another index file. Only URIs
     * still pending here lower the counter, which keeps a download from being counted down twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("renlevo.johndoe.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("renlevo.johndoe.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("renlevo.johndoe.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("renlevo.johndoe.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                            intent.getParcelableExtra("renlevo.johndoe.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    // DOWNLOADED is broadcast whether or not the URI was pending.
                    boolean wasPending = isPending(key);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }
            if ("renlevo.johndoe.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("renlevo.johndoe.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean wasPending = isPending(key);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("renlevo.johndoe.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("renlevo.johndoe.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean wasPending = isPending(key);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new LocalBinder wrapping this service.
        return new LocalBinder<>(this);
    }

    /**
     * Initialize an instance of this class.
     *
     * <p>Operations:
     *
     * <ul>
     * <li>initialize instance variables</li>
     * <li>create notification channel</li>
     * <li>register broadcast receivers for messages from other services</li>
     * </ul>
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager  = LocalBroadcastManager.getInstance(this);
        // Points the static directory shared by all maps at an audio folder under the app cache
        // dir, before any map is used.
        AudioCacheMap.setDirectory(new File(getCacheDir(), "audio").getPath());

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android 8+, a notification channel must be created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id audio_cache must match the channel named in getNotificationBuilder; the
            // channel has low importance, with lights, vibration and badge off.
            NotificationChannel notificationChannel =
                new NotificationChannel("audio_cache",
                                        getString(R.string.audio_manager_notification_channel),
                                        NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing or EMPTY map so that cache is non-null here, then attaches the status
        // listener, which the initializer does not attach.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), entryListener);
        }
        cache.statusListener = cacheStatusListener;

        IntentFilter filter;

        // Each receiver is registered once, guarded by its null check, and the matching in-flight
        // name is reset.
        if (downloaderReceiver == null) {
            filter = new IntentFilter("renlevo.johndoe.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("renlevo.johndoe.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("renlevo.johndoe.FileDownloader.broadcast.PROGRESS");
            filter.addAction("renlevo.johndoe.FileDownloader.broadcast.CANCELLED");
            filter.addAction("renlevo.johndoe.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            filter = new IntentFilter("renlevo.johndoe.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("renlevo.johndoe.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("renlevo.johndoe.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            filter = new IntentFilter("renlevo.johndoe.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("renlevo.johndoe.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("renlevo.johndoe.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("renlevo.johndoe.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            filter = new IntentFilter("renlevo.johndoe.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("renlevo.johndoe.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("renlevo.johndoe.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
    * Clean up.
    *
    * <ul>
    * <li>Unregister receivers for messages from other services</li>
    * <li>Discard state variables</li>
    * </ul>
    *
    * <p>If the current cache map has any pending changes, they will be saved.
    */
    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so no reply from the other services reaches this
        // instance during teardown.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after the receivers are gone, so a save started here gets no reply in this
        // instance. It must still run before cache is cleared, because startSaver registers the
        // map that the saver is handed by name.
        saveIfChanged();

        if (cache != null) {
            // Detaching the listeners stops the map, which may stay in the registry, from calling
            // back into this destroyed service.
            cache.statusListener = null;
            cache.entryListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        // Only the default handling runs; the in-memory maps are kept.
        super.onLowMemory();
    }

    /**
     * Respond to a command to process.
     *
     * @see android.app.Service#onStartCommand
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        // The action selects one request; an action matching none of the branches does nothing.
        if (action.equals("renlevo.johndoe.AudioCache.action.START")) {
            // Starting the service is all that is needed.
        } else if (action.equals("renlevo.johndoe.AudioCache.action.SAVE_CACHE")) {
            String name = intent.getStringExtra("renlevo.johndoe.extra.FILENAME");
            // A missing or empty name falls back to the current file; when both are empty,
            // startSaver ignores the request.
            if ((name == null || name.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                name = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("renlevo.johndoe.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save depends on hasPendingChanges; without it, the
            // save always starts.
            if (!onlyIfChanged || hasPendingChanges()) {
                saveFile(name);
            }
        } else if (action.equals("renlevo.johndoe.AudioCache.action.LOAD_CACHE")) {
            String name = intent.getStringExtra("renlevo.johndoe.extra.FILENAME");
            if ((name == null || name.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                name = currentFilename;
            }
            // loadFile ignores an empty or missing name and a name that is already loading.
            loadFile(name);
        } else if (action.equals("renlevo.johndoe.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals("renlevo.johndoe.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("renlevo.johndoe.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("renlevo.johndoe.extra.OVERWRITE", false);
            boolean autoplay  = intent.getBooleanExtra("renlevo.johndoe.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                intent.getParcelableExtra("renlevo.johndoe.extra.AUTOPLAY_INTENT");
            // Goes through the same checks as a direct call; the returned flag is not reported
            // back.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("renlevo.johndoe.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("renlevo.johndoe.extra.FROM_URI");
            deleteItem(fromUri);
        }
        // When the service is killed by the system, it will not be recreated
        // automatically.  Another call to this method will restart the service.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }
}
