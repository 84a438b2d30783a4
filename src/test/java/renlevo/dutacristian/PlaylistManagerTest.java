/*
 * Runs each of the four playlist managers through the same checks by looping over a table of
 * records, each holding the manager's service class, its action and extra prefixes, and references
 * to its static status and playlist calls. Before each test one local-broadcast receiver is
 * registered for every manager's result actions, and it collects the intents into a shared list.
 * The helpers build request intents and hand them to a fresh service. `finish` drains the worker
 * looper and then the main looper, then takes and clears the collected broadcasts. Assertions
 * compare the joined action names, the STATUS extra and the manager's static status.
 */
package renlevo.dutacristian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The four playlist managers, run as Android runs an IntentService: requests go through
 * onStartCommand and are handled on the service's worker thread; results come back as local
 * broadcasts. Requests use the action and extra names that each manager's screen sends.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000). It is the load age limit, and it is also used
     * to backdate a saved file by two days.
     */
    private static final long DAY = 86_400_000L;

    /** A manager with its screen's names and the static calls its screen makes. */
    private record Manager(Class<? extends IntentService> type, String prefix, String extras,
            Function<ContextWrapper, PlaylistStatus> status, Predicate<ContextWrapper> busyLoading,
            Consumer<Playlist> setPlaylist, Supplier<Playlist> playlist,
            BiFunction<Context, String, Intent> loadIntent) {
    }

    /**
     * Order matters: `expand` and `shell` take the array index as the screen number, so
     * MANAGERS[1] expands the arrays named Audio56861_track_*. One manager reports busy state
     * through isBusyLoading, and the other three through isLoadingOrExpanding.
     */
    private static final Manager[] MANAGERS = {
        new Manager(Audio56860_PlaylistManager.class, "renlevo.dutacristian.Audio56860.PlaylistManager.",
                "renlevo.dutacristian.PlaylistManager.extra.", Audio56860_PlaylistManager::readStatus,
                Audio56860_PlaylistManager::isLoadingOrExpanding, Audio56860_PlaylistManager::setCurrentPlaylist,
                Audio56860_PlaylistManager::getCurrentPlaylist, Audio56860_PlaylistManager::createLoadIntent),
        new Manager(Audio56861_PlaylistManager.class, "renlevo.exampleuser.Audio56861.PlaylistManager.",
                "renlevo.exampleuser.PlaylistManager.extra.", Audio56861_PlaylistManager::readStatus,
                Audio56861_PlaylistManager::isBusyLoading, Audio56861_PlaylistManager::setCurrentPlaylist,
                Audio56861_PlaylistManager::getCurrentPlaylist, Audio56861_PlaylistManager::createLoadIntent),
        new Manager(Audio56862_PlaylistManager.class, "renlevo.sampleapp.Audio56862.PlaylistManager.",
                "renlevo.sampleapp.PlaylistManager.extra.", Audio56862_PlaylistManager::readStatus,
                Audio56862_PlaylistManager::isLoadingOrExpanding, Audio56862_PlaylistManager::setCurrentPlaylist,
                Audio56862_PlaylistManager::getCurrentPlaylist, Audio56862_PlaylistManager::createLoadIntent),
        new Manager(Audio56863_PlaylistManager.class, "renlevo.dutacristian.Audio56863.PlaylistManager.",
                "renlevo.dutacristian.PlaylistManager.extra.", Audio56863_PlaylistManager::readStatus,
                Audio56863_PlaylistManager::isLoadingOrExpanding, Audio56863_PlaylistManager::setCurrentPlaylist,
                Audio56863_PlaylistManager::getCurrentPlaylist, Audio56863_PlaylistManager::createLoadIntent),
    };

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver on the main looper. `finish` copies and clears it, so each run sees
     * only the broadcasts its own requests caused.
     */
    private final List<Intent> received = new ArrayList<>();

    /**
     * The filter gets five result names for each of the four managers, which makes 20 actions, all
     * under "<prefix>broadcast.".
     */
    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (Manager m : MANAGERS) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(m.prefix() + "broadcast." + name);
            }
        }
        // The filter accepts a broadcast only if it lists every category the intent carries, so
        // this lets results that are tagged with the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Delivery happens on the main looper, so intents reach `received` only once the main
        // looper is idled.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /**
     * For manager 0, SAVE gives action
     * "renlevo.dutacristian.Audio56860.PlaylistManager.action.SAVE", with the filename stored
     * under "renlevo.dutacristian.PlaylistManager.extra.FILENAME".
     */
    private static Intent request(Manager m, String action, String filename) {
        return new Intent(m.prefix() + "action." + action).putExtra(m.extras() + "FILENAME", filename);
    }

    /**
     * Adds the age limit that the manager compares against the saved file's timestamp.
     */
    private static Intent load(Manager m, String filename, long maxAge) {
        return request(m, "LOAD", filename).putExtra(m.extras() + "MAX_AGE_MILLISECS", maxAge);
    }

    /** Hands the requests to a new service, one onStartCommand each. */
    private static ServiceController<? extends IntentService> start(Manager m, Intent... requests) {
        // Needs at least one request, because requests[0] is read even with nothing else to send.
        // create() runs onCreate, which sets up the worker looper before any start command
        // arrives.
        ServiceController<? extends IntentService> service = Robolectric.buildService(m.type(), requests[0]).create();
        for (int i = 0; i < requests.length; i++) {
            // Start ids run 1, 2, …, in order, so the worker queues the requests in the order they
            // were passed.
            service.withIntent(requests[i]).startCommand(0, i + 1);
        }
        return service;
    }

    /** Waits until the worker thread has handled every request, then delivers the broadcasts. */
    private List<Intent> finish(ServiceController<? extends IntentService> service) {
        // Reads the IntentService's private worker looper by reflection. Idling it runs the queued
        // requests first, since handling them is what posts the broadcasts. The main looper is
        // idled second, to deliver those broadcasts to the receiver.
        Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> result = new ArrayList<>(received);
        received.clear();
        return result;
    }

    private List<Intent> run(Manager m, Intent... requests) {
        return finish(start(m, requests));
    }

    /**
     * Keeps only the text after each action's last dot. For example,
     * ".broadcast.PLAYLIST_EXPANDED" followed by ".broadcast.PLAYLIST_SAVED" gives
     * "PLAYLIST_EXPANDED PLAYLIST_SAVED", and no broadcasts give "".
     */
    private static String actions(List<Intent> broadcasts) {
        StringBuilder names = new StringBuilder();
        for (Intent intent : broadcasts) {
            String action = intent.getAction();
            names.append(names.length() > 0 ? " " : "").append(action.substring(action.lastIndexOf('.') + 1));
        }
        return names.toString();
    }

    private static String status(Manager m, Intent broadcast) {
        return broadcast.getStringExtra(m.extras() + "STATUS");
    }

    /**
     * Holds one asset entry and one remote entry, so a save and load must keep both kinds of
     * address.
     */
    private static Playlist twoTracks(String id) {
        return new Playlist.PlaylistBuilder(id, "Two tracks").addTracks(
                new String[] {"a.mp3", "http://localhost:8642/audio/b.mp3"}, new String[] {"A", "B"},
                new String[] {"", ""}, new String[] {"asset", "remote"}).build();
    }

    @Test
    public void saveWritesThePlaylistAndLoadBringsItBack() {
        for (Manager m : MANAGERS) {
            // Each manager gets its own file, for example "Audio56860_PlaylistManager.json", so no
            // load can read another manager's save.
            String filename = m.type().getSimpleName() + ".json";
            m.setPlaylist().accept(twoTracks(filename));
            assertEquals("PLAYLIST_SAVED", actions(run(m, request(m, "SAVE", filename))));
            assertEquals(PlaylistStatus.SAVED, m.status().apply(app));
            assertTrue(app.getFileStreamPath(filename).length() > 0);

            // Clears the current playlist so that whatever appears after the load can only have
            // come from the file.
            m.setPlaylist().accept(null);
            // Uses the screen's own load intent instead of `load`, so it also checks the extras
            // the screen really sends.
            List<Intent> loaded = run(m, m.loadIntent().apply(app, filename));
            assertEquals("PLAYLIST_LOADED", actions(loaded));
            assertEquals(PlaylistStatus.FRESH, m.status().apply(app));
            Playlist playlist = m.playlist().get();
            assertEquals(filename, playlist.id);
            assertEquals("http://localhost:8642/audio/b.mp3", playlist.getItem(1).uri);
            assertFalse(m.busyLoading().test(app));
        }
    }

    @Test
    public void loadWithoutAUsablePlaylistSaysWhyAndEndsTheLoad() throws Exception {
        // Saves a real playlist file, then rewrites its "timestamp" field two days into the past,
        // so only its age makes it unusable.
        new Playlist.PlaylistFile(twoTracks("old")).save(app, "old.json");
        File old = app.getFileStreamPath("old.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(old.toPath())));
        json.put("timestamp", System.currentTimeMillis() - 2 * DAY);
        Files.write(old.toPath(), json.toString().getBytes());
        Files.write(app.getFileStreamPath("bad.json").toPath(), "not a playlist".getBytes());

        for (Manager m : MANAGERS) {
            // With a one-day limit, each file meets one failure: no file gives NOT_FOUND, the
            // two-day-old file gives STALE, and unparseable text gives ERROR_LOADING. The STATUS
            // extra uses the same names as the PlaylistStatus constants.
            String[][] cases = {{"missing.json", "NOT_FOUND"}, {"old.json", "STALE"}, {"bad.json", "ERROR_LOADING"}};
            for (String[] c : cases) {
                List<Intent> broadcasts = run(m, load(m, c[0], DAY));
                assertEquals(c[0], "PLAYLIST_NOT_LOADED", actions(broadcasts));
                assertEquals(c[0], c[1], status(m, broadcasts.get(0)));
                assertEquals(PlaylistStatus.valueOf(c[1]), m.status().apply(app));
                assertFalse(m.busyLoading().test(app));
            }
            // Age decides: the same file is fresh enough under a three-day limit.
            assertEquals("PLAYLIST_LOADED", actions(run(m, load(m, "old.json", 3 * DAY))));
            assertEquals("old", m.playlist().get().id);
        }
    }

    /** An EXPAND of the screen's four resource arrays, saved afterwards, as the screens send it. */
    private Intent expand(Manager m, int screen) {
        // SAVE_AFTER_EXPANDING is why a successful expand is followed by a PLAYLIST_SAVED
        // broadcast.
        Intent intent = request(m, "EXPAND", "expanded.json").putExtra(m.extras() + "SAVE_AFTER_EXPANDING", true);
        // Pairs each extra key with a resource suffix. For screen 1, FILES becomes
        // "<extras>FILES_RES_ID" holding the id of Audio56861_track_files, and getIdentifier gives
        // 0 when no such array exists.
        String[][] arrays = {{"FILES", "files"}, {"TITLES", "titles"}, {"DESCRIPTIONS", "descriptions"},
            {"TRACK_TYPES", "types"}};
        for (String[] array : arrays) {
            intent.putExtra(m.extras() + array[0] + "_RES_ID", app.getResources().getIdentifier(
                    "Audio5686" + screen + "_track_" + array[1], "array", app.getPackageName()));
        }
        return intent;
    }

    /**
     * Built without adding any tracks. Its id carries the screen number, and the expand fills this
     * current playlist.
     */
    private static Playlist shell(int screen) {
        return new Playlist.PlaylistBuilder("Audio5686" + screen + "/playlist", "Shell").build();
    }

    @Test
    public void expandBuildsTheListFromTheArraysAndSavesIt() throws Exception {
        // Expected results by manager index: manager 0 expands to 4 items ending at radio1, and
        // manager 3 expands to 3 items ending at radio4.
        String[] lastUris = {"http://localhost:8642/radio1", "http://localhost:8642/audio/two.mp3",
            "http://localhost:8642/audio/two.mp3", "http://localhost:8642/radio4"};
        int[] sizes = {4, 5, 5, 3};
        // A comment line, two track addresses and a blank line, served at both list paths so
        // either screen's arrays can fetch it.
        byte[] list = "# tracks\nhttp://localhost:8642/audio/one.mp3\n\nhttp://localhost:8642/audio/two.mp3\n".getBytes();
        // Every data source reports a 1000 ms track, so the shadow player has media info for
        // whatever address it is given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        try (LocalServer server = new LocalServer(8642)) {
            server.serve("/lists/more_tracks.txt", "text/plain", list).serve("/lists/archive.txt", "text/plain", list);
            for (int i = 0; i < MANAGERS.length; i++) {
                Manager m = MANAGERS[i];
                m.setPlaylist().accept(shell(i));
                assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", actions(run(m, expand(m, i))));
                assertEquals(PlaylistStatus.SAVED, m.status().apply(app));
                Playlist expanded = m.playlist().get();
                assertEquals(sizes[i], expanded.size());
                // The last item sits at size − 1, for example index 4 of 5 for managers 1 and 2.
                assertEquals(lastUris[i], expanded.getItem(sizes[i] - 1).uri);
                Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
                saved.load(app, "expanded.json");
                assertTrue(expanded.isSamePlaylist(saved.toPlaylist(app)));

                // The playback service was told of the expanded list: a play of its last track finds it.
                ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
                // Asks the playback service to play the last index of the expanded playlist id.
                // assertSame then shows that the service holds the very object the manager built,
                // not one read back from the file.
                player.withIntent(new Intent("renlevo.dutacristian.audio.action.PLAY", null, app, AudioService.class)
                        .putExtra("renlevo.dutacristian.extra.TRACK_INDEX", sizes[i] - 1)
                        .putExtra("renlevo.dutacristian.extra.PLAYLIST_ID", expanded.id)).startCommand(0, 1);
                assertSame(expanded, player.get().getPlaylist());
                player.destroy();
            }
        }
    }

    @Test
    public void cancelStopsAnExpandUnderWay() throws Exception {
        // Manager 1, whose arrays point at /lists/more_tracks.txt.
        Manager m = MANAGERS[1];
        StringBuilder lines = new StringBuilder();
        // The 400 lines come to 16,290 bytes (10×39 + 90×40 + 300×41), which the server sends as
        // 16 pieces. At 300 ms a piece, the whole body would take about 4.8 s.
        for (int i = 0; i < 400; i++) {
            lines.append("http://localhost:8642/audio/track").append(i).append(".mp3\n");
        }
        try (LocalServer server = new LocalServer(8642)) {
            server.serve("/lists/more_tracks.txt", 200, "text/plain", lines.toString().getBytes(), 300);
            m.setPlaylist().accept(shell(1));
            // Started without `finish`, so the worker fetches the list on its own thread while
            // this thread watches.
            ServiceController<? extends IntentService> service = start(m, expand(m, 1));
            long deadline = System.currentTimeMillis() + 10_000;
            Playlist.PlaylistBuilder expander;
            // Polls the manager's private builder by reflection until the track fetch is under
            // way. It fails if that takes more than 10 s.
            while ((expander = ReflectionHelpers.getField(service.get(), "expander")) == null
                    || !expander.isAddingTracks()) {
                assertTrue(System.currentTimeMillis() < deadline);
                Thread.sleep(10);
            }
            assertEquals(PlaylistStatus.EXPANDING, m.status().apply(app));
            assertTrue(m.busyLoading().test(app));

            long cancelled = System.currentTimeMillis();
            // The cancel arrives as start id 2 while the worker is still busy with the expand.
            service.withIntent(new Intent(m.prefix() + "action.CANCEL")).startCommand(0, 2);
            List<Intent> broadcasts = finish(service);
            // The cancel must end the work well before the slow body could finish arriving.
            assertTrue(System.currentTimeMillis() - cancelled < 3000);
            assertEquals("ERROR", actions(broadcasts));
            assertEquals("CANCELLED_EXPANDING", status(m, broadcasts.get(0)));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status().apply(app));
            assertFalse(m.busyLoading().test(app));
            // No partly fetched tracks are left in the current playlist.
            assertEquals(0, m.playlist().get().size());
        }
    }

    @Test
    public void expandAfterACancelEndsCancelledOnly() {
        for (Manager m : MANAGERS) {
            // Leaves a non-empty playlist in place, so the only thing that can stop the expand is
            // the earlier cancel.
            m.setPlaylist().accept(twoTracks("shell"));
            // The CANCEL is queued ahead of an EXPAND that carries no array extras, in the same
            // service. Only one ERROR broadcast may come out, and no EXPANDED.
            List<Intent> broadcasts = run(m, new Intent(m.prefix() + "action.CANCEL"),
                    request(m, "EXPAND", "expanded.json"));
            assertEquals("ERROR", actions(broadcasts));
            assertEquals("CANCELLED_EXPANDING", status(m, broadcasts.get(0)));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status().apply(app));
        }
    }
}
