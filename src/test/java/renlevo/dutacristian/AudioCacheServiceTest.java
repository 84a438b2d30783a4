/*
 * Drives AudioCacheService under Robolectric the way a screen uses it: it binds the service,
 * selects the shared index and calls it directly, while a LocalServer serves the tracks over HTTP.
 * The service's broadcasts are collected into events by a receiver registered in setUp, and got
 * searches them. await pumps the main looper and creates and starts every service requested
 * meanwhile, so the helper services run only inside await. Each test clears the static cache map
 * entry for INDEX before binding, and tearDown destroys the latest controller and closes the
 * server. Results are checked through getItem, the index and track files, the download
 * notification and the foreground state.
 */
package renlevo.dutacristian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The cache as a screen reaches it: it binds AudioCacheService, selects the shared index and
 * calls the service. The services AudioCacheService starts (downloader, loader, saver, updater)
 * are created here as the system would, and tracks are served on localhost.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * INDEX is the shared index that setUp selects; SCREEN_INDEX is a separate index file that
     * prefetch merges into it.
     */
    private static final String INDEX = "audio_cache.dat";
    private static final String SCREEN_INDEX = "Audio56860_cache.dat";
    /**
     * Used as the body of most served tracks and compared byte for byte with the cached file; its
     * length, 8192, is also the expected progress maximum.
     */
    private static final byte[] TRACK = new byte[8 * 1024];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so the first start of a service class creates it and later starts reuse
     * the same instance, as they would reach a running service.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** AudioCacheService's own broadcasts, as a screen's receiver gets them. */
    private final List<Intent> events = new ArrayList<>();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    private LocalServer server;
    /**
     * Shared by every startCommand made through await and changeDuringASaveIsSavedNext, so each
     * start gets a new id.
     */
    private int startId;
    /**
     * Only appends, and events is never cleared, so once got finds an event it keeps finding it
     * for the rest of the test.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            events.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        // The cache map is static and outlives a test, so clearing INDEX makes the bound service
        // start with nothing registered for it.
        AudioCacheService.putCacheMap(INDEX, null);
        IntentFilter filter = new IntentFilter();
        // Registers the five event actions under the AudioCache broadcast prefix; got matches an
        // event by the text after the action's last dot.
        for (String event : new String[] {"DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction("renlevo.johndoe.AudioCache.broadcast." + event);
        }
        // LocalBroadcastManager matches categories as IntentFilter does, so an intent that carries
        // the default category reaches only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        bind();
        cache.selectFile(INDEX);
        // No index file yet: the loader's FILE_NOT_FOUND comes back as an ERROR.
        await(() -> got("ERROR", ""));
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is a static singleton, so it outlives the test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // controller holds the service from the latest bind(), because tests that rebind replace
        // it.
        controller.destroy();
        server.close();
    }

    /** Binds the service as the screens do; they select the shared index next. */
    private void bind() {
        // create() runs onCreate. onBind is then called directly, and the service is taken from
        // the binder's reference, which is how a screen's connection reaches it.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        ServiceBinder binder = (ServiceBinder) controller.get().onBind(new Intent(app, AudioCacheService.class));
        cache = (AudioCacheService) binder.serviceReference.get();
    }

    /** Runs the main looper and the services started meanwhile until the condition holds. */
    private void await(BooleanSupplier condition) throws Exception {
        // The 10-second deadline is checked before each poll; when it has passed, the assertion
        // fails the test with "timed out".
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the work posted to the main thread, such as results that background threads
            // hand back, before the started services are collected.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // Takes the startService intents recorded since the last call, one at a time, until
            // none are left; the component of each intent gives the class to run.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> service = services.get(name);
                if (service == null) {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                    // The first start of a class builds it with its intent and runs onCreate once.
                    service = Robolectric.buildService(type, intent).create();
                    services.put(name, service);
                }
                // withIntent sets the intent that this startCommand delivers, so a reused service
                // receives each new request.
                service.withIntent(intent).startCommand(0, ++startId);
            }
            // The short sleep gives background threads, such as downloads and file writes, time to
            // progress between polls.
            Thread.sleep(5);
        }
    }

    /** True once AudioCacheService broadcast the event about the key (a URI or an index name). */
    private boolean got(String event, String key) {
        for (Intent intent : events) {
            // Track events carry the URI under FROM_URI. Index events carry the file name, under
            // FILE for ERROR and under FILENAME for the others. For example, the ERROR awaited in
            // setUp has "" as its key.
            Object about = intent.getStringExtra("renlevo.johndoe.extra.FROM_URI");
            if (about == null) {
                about = intent.getStringExtra(event.equals("ERROR") ? "renlevo.johndoe.extra.FILE"
                                                                    : "renlevo.johndoe.extra.FILENAME");
            }
            // The action must end in "." plus the event and the key must match exactly. Every
            // event received so far is searched, not just the newest.
            if (intent.getAction().endsWith("." + event) && key.equals(about)) {
                return true;
            }
        }
        return false;
    }

    private File cachedFile(String uri) {
        // Resolves the item's filePath against the service's current path; the item for uri must
        // already exist.
        return new File(cache.getCurrentPath(), cache.getItem(uri).filePath);
    }

    private String cacheTrack(String path) throws Exception {
        // serve returns the server, so url can build the full address of the path that was just
        // registered.
        String uri = server.serve(path, "audio/mpeg", TRACK).url(path);
        // true means the download request was accepted; the test then waits for the DOWNLOADED
        // event for that URI.
        assertTrue(cache.downloadDefault(uri));
        await(() -> got("DOWNLOADED", uri));
        return uri;
    }

    @Test
    public void cachingTrackStoresFileAndShowsProgressUntilDone() throws Exception {
        String uri = server.serve("/song.mp3", 200, "audio/mpeg", TRACK, 40).url("/song.mp3");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        int id = R.id.audio_download_notification;
        assertTrue(cache.downloadDefault(uri));
        // Polls until the notification under this id shows progress above zero, which means the
        // running download has counted some bytes.
        await(() -> {
            Notification shown = shadowOf(notifications).getNotification(id);
            return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        // The progress maximum equals the served length, 8192 bytes.
        assertEquals(TRACK.length, shadowOf(notifications).getNotification(id).extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        await(() -> got("DOWNLOADED", uri));
        CacheItem item = cache.getItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        // The track is stored under the application's cache directory, and its contents are
        // identical to what was served.
        assertTrue(cachedFile(uri).getPath().startsWith(app.getCacheDir().getPath()));
        assertArrayEquals(TRACK, read(cachedFile(uri)));
        // Once the download ends, the notification is gone and the service has left the
        // foreground.
        assertNull(shadowOf(notifications).getNotification(id));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void cachedTrackIsKeptUnlessForced() throws Exception {
        String uri = cacheTrack("/again.mp3");
        // A second default download of a cached URI is still accepted, and the service is already
        // out of the foreground afterwards.
        assertTrue(cache.downloadDefault(uri));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());

        byte[] newer = "newer".getBytes();
        // Serves different bytes under the same path, so only a download that really runs can
        // change the cached file.
        server.serve("/again.mp3", "audio/mpeg", newer);
        // download is called with true as its second argument, which the test's name calls
        // forcing.
        assertTrue(cache.download(uri, true, false, null));
        // The state is already DOWNLOADED from the first download, so the new contents are what
        // prove the track was fetched again.
        await(() -> cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADED
                    && Arrays.equals(newer, read(cachedFile(uri))));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            // Returning null instead of throwing lets await keep polling while the file does not
            // exist yet: Arrays.equals with null gives false.
            return null;
        }
    }

    @Test
    public void missingTrackAndHtmlPageAreErrors() throws Exception {
        // Nothing is served at this path, so the request gets a 404. The second path is served as
        // an HTML page.
        String missing = server.url("/missing.mp3");
        String page = server.serve("/page.mp3", "text/html; charset=utf-8", "<html/>".getBytes()).url("/page.mp3");
        assertTrue(cache.downloadDefault(missing));
        assertTrue(cache.downloadDefault(page));

        // Both downloads run before either error is checked. For each one the item ends in ERROR
        // and no file is left in its place.
        await(() -> got("ERROR", missing) && got("ERROR", page));
        for (String uri : new String[] {missing, page}) {
            assertEquals(CacheItem.CacheState.ERROR, cache.getItem(uri).state);
            assertFalse(cachedFile(uri).exists());
        }
        List<String> messages = new ArrayList<>();
        for (Intent event : events) {
            // Gathers ERROR_MESSAGE from every event. Events without that extra add null, which
            // does not affect the contains checks.
            messages.add(event.getStringExtra("renlevo.johndoe.extra.ERROR_MESSAGE"));
        }
        assertTrue(messages.toString(), messages.toString().contains("404"));
        assertTrue(messages.toString(), messages.toString().contains("text/html"));
    }

    @Test
    public void indexIsSavedAndLoadedBack() throws Exception {
        String uri = server.url("/kept.mp3");
        // Setting a value before the download creates the item. The value, 4200, must survive
        // saving and loading.
        cache.setItemValue(uri, 4200);
        cacheTrack("/kept.mp3");
        // Saved on its own once no download is running.
        await(() -> got("SAVED", INDEX));
        controller.destroy();

        // A new process: nothing registered, the index is read from the file.
        AudioCacheService.putCacheMap(INDEX, null);
        bind();
        cache.selectFile(INDEX);
        await(() -> got("LOADED", INDEX));
        CacheItem item = cache.getItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        assertEquals(4200, item.value);
        assertTrue(cachedFile(uri).isFile());
    }

    /** What the service held before the first selection is merged into the loaded index. */
    @Test
    public void firstSelectionKeepsWhatTheServiceHeld() throws Exception {
        controller.destroy();
        AudioCacheService.putCacheMap(INDEX, null);
        String saved = "http://localhost/saved.mp3";
        // The index format is one line per item, with tab-separated fields: URI, file name, cached
        // flag, state and value.
        try (FileOutputStream out = app.openFileOutput(INDEX, Context.MODE_PRIVATE)) {
            out.write((saved + "\tsaved.mp3\ttrue\tDOWNLOADED\t300\n").getBytes());
        }
        bind();
        String early = "http://localhost/early.mp3";
        // This item exists only in the service's memory, before any index has been selected.
        cache.setItemValue(early, 100);
        cache.selectFile(INDEX);
        await(() -> got("LOADED", INDEX));
        // After LOADED, the item from the file (300) and the item set early (100) are both
        // present.
        assertEquals(300, cache.getItem(saved).value);
        assertEquals(100, cache.getItem(early).value);
    }

    /** A change made while a save runs is not taken as saved: the next save-if-changed writes it. */
    @Test
    public void changeDuringASaveIsSavedNext() throws Exception {
        String first = "http://localhost/first.mp3";
        String second = "http://localhost/second.mp3";
        cache.setItemValue(first, 1);
        Intent save = new Intent("renlevo.johndoe.AudioCache.action.SAVE_CACHE");
        // Requests the save through the cache service; the saver it starts is taken from the
        // started-service queue next.
        controller.withIntent(save).startCommand(0, ++startId);
        Intent saver = shadowOf(app).getNextStartedService();
        // The saver is run here instead of in await, so the test controls when the change happens.
        // It gets start id 1 because it is a new service.
        Robolectric.buildService(AudioCacheSaver.class, saver).create().startCommand(0, 1);
        File index = app.getFileStreamPath(INDEX);
        long end = System.currentTimeMillis() + 10_000;
        // Waits only for the index file to appear, without idling the looper. That way the saver's
        // result has not been handled yet when the second value is set.
        while (!index.exists()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        Thread.sleep(5);
        cache.setItemValue(second, 2);
        await(() -> got("SAVED", INDEX));

        // The ONLY_IF_CHANGED save must still write second, because the change was made while the
        // first save ran. await runs the saver that this request starts.
        controller.withIntent(new Intent(save).putExtra("renlevo.johndoe.extra.ONLY_IF_CHANGED", true))
                .startCommand(0, ++startId);
        await(() -> new String(read(index)).contains(second));
    }

    @Test
    public void downloadEndingAfterSwitchIsRecordedInItsOwnIndex() throws Exception {
        String uri = server.serve("/late.mp3", 200, "audio/mpeg", TRACK, 20).url("/late.mp3");
        assertTrue(cache.downloadDefault(uri));
        // Switches index while the download is still in DOWNLOADING.
        await(() -> cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADING);
        cache.selectFile("other.dat");

        await(() -> got("DOWNLOADED", uri));
        // other.dat, now the current index, does not show the track as downloaded. INDEX's file,
        // however, records it as cached and DOWNLOADED.
        assertFalse(cache.isDownloaded(uri));
        String index = new String(read(app.getFileStreamPath(INDEX)));
        assertTrue(index, index.startsWith(uri + "\t"));
        assertTrue(index, index.contains("\ttrue\tDOWNLOADED\t"));
        // The service leaves the foreground even though the download finished after the switch.
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void prefetchMergesScreenIndexIntoSharedOne() throws Exception {
        String shared = "http://localhost/shared.mp3";
        String screen = "http://localhost/screen.mp3";
        cache.setItemValue(shared, 100);
        // The screen's index holds one downloaded item with value 300, while the shared index
        // holds a different item with value 100.
        try (FileOutputStream out = app.openFileOutput(SCREEN_INDEX, Context.MODE_PRIVATE)) {
            out.write((screen + "\tscreen.mp3\ttrue\tDOWNLOADED\t300\n").getBytes());
        }

        cache.prefetch(SCREEN_INDEX);
        // Waits for the screen index to be loaded and its file to be deleted.
        await(() -> got("LOADED", SCREEN_INDEX) && !app.getFileStreamPath(SCREEN_INDEX).exists());
        assertEquals(100, cache.getItem(shared).value);
        assertEquals(300, cache.getItem(screen).value);
        assertTrue(cache.isCached(screen));
        // The screen's item is now in the shared map, and no map is registered under SCREEN_INDEX.
        assertNotNull(AudioCacheService.getCacheMap(INDEX));
        assertTrue(AudioCacheService.getCacheMap(INDEX).isDownloaded(screen));
        assertNull(AudioCacheService.getCacheMap(SCREEN_INDEX));
    }
}
