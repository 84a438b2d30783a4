package renlevo.dutacristian;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The ground the screen tests (ScreenTest, ScreenTrackInfoTest, ScreenRingtoneTest,
 * ScreenCacheTest) stand on. Each runs over the rows of SCREENS. Per test it serves what the
 * screen's track arrays point at on localhost:8642, plays every data source as a track of
 * TRACK_MILLIS, hands the screen the real services when it binds them and runs the intents it
 * starts through the real services, as Android would. A screen is launched as the launcher starts
 * it and driven through its views, menus and dialogs.
 */
@Config(shadows = ScreenTestSupport.ManagedDialogs.class)
abstract class ScreenTestSupport {

    /**
     * Robolectric's activity shadow keeps showDialog's dialogs in a map of its own: removeDialog
     * does not dismiss the dialog and a recreation does not restore it. The screens rely on both,
     * so the activity's own showDialog, dismissDialog and removeDialog run here.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {

        @RealObject
        private Activity real;

        @ForType(Activity.class)
        interface Real {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Real.class, real).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            reflector(Real.class, real).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(Real.class, real).removeDialog(id);
        }
    }

    /**
     * A screen as the tests know it: its class; whether its list is expandable (it has a playlist
     * entry); the preferences file where its playlist manager stores its status; the names of its
     * ringtone, notification and alarm switches; whether its info dialog shows a track's tags.
     */
    record Screen(Class<? extends AndromoActivity> type, boolean expandable, String managerPrefs,
            String[] soundSwitches, boolean showsTags) {

        @Override
        public String toString() {
            return type.getSimpleName();
        }
    }

    /** The rows the screen tests run over, one per screen. */
    static final List<Object[]> SCREENS = List.<Object[]>of(
            new Object[] {new Screen(Audio56860.class, false, "renlevo.exampledev.Audio56860.PlaylistManager",
                    new String[] {"ringtoneEnabled", "notificationEnabled", "alarmEnabled"}, false)},
            new Object[] {new Screen(Audio56861.class, true, "renlevo.exampleuser.Audio56861.PlaylistManager",
                    new String[] {"ringtoneMenuEnabled", "notificationMenuEnabled", "alarmMenuEnabled"}, true)},
            new Object[] {new Screen(Audio56862.class, true, "renlevo.sampleapp.Audio56862.PlaylistManager",
                    new String[] {"ringtoneEnabled", "notificationEnabled", "alarmEnabled"}, true)},
            new Object[] {new Screen(Audio56863.class, false, "renlevo.dutacristian.Audio56863.PlaylistManager",
                    new String[] {"ringtoneEnabled", "notificationEnabled", "alarmEnabled"}, true)});

    static final String HOST = "http://localhost:8642";
    static final int TRACK_MILLIS = 120_000;
    static final File ASSETS = new File("src/main/assets/Audio56860/playlist_1");

    final Application app = RuntimeEnvironment.getApplication();
    final Screen screen;
    final String[] files;
    final String[] titles;
    final String[] descriptions;
    final String[] types;
    LocalServer server;
    Services services;
    ActivityController<? extends AndromoActivity> controller;
    AndromoActivity activity;

    ScreenTestSupport(Screen screen) {
        this.screen = screen;
        files = array("files");
        titles = array("titles");
        descriptions = array("descriptions");
        types = array("types");
    }

    private String[] array(String name) {
        return app.getResources().getStringArray(app.getResources().getIdentifier(
                screen.type().getSimpleName() + "_track_" + name, "array", app.getPackageName()));
    }

    @Before
    public void setUpScreen() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap(screen.type().getSimpleName() + "_cache.dat", null);
        server = new LocalServer(8642);
        serveTracks(server, files, types, 2);
        services = new Services(app);
    }

    @After
    public void tearDownScreen() {
        if (controller != null) {
            closeScreen();
        }
        if (services != null) {
            services.destroy();
        }
        if (server != null) {
            server.close();
        }
        // The singleton keeps its receivers from test to test; a new one starts empty.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    static byte[] bundled(String name) throws Exception {
        return Files.readAllBytes(new File(ASSETS, name).toPath());
    }

    /** The path on localhost:8642 of track i. */
    String path(int i) {
        return files[i].substring(HOST.length());
    }

    /** The index of the first track of a type: asset, remote, stream or playlist. */
    int track(String type) {
        for (int i = 0; i < types.length; i++) {
            if (types[i].equals(type)) {
                return i;
            }
        }
        throw new AssertionError(screen + " has no " + type + " track");
    }

    void serve(String path, String text) {
        server.serve(path, "text/html", text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Serves what a screen's track arrays point at on localhost:8642: a remote track or a stream as
     * waves.mp3, a stream's status page at the root of its server (see StreamInfoLoader), a
     * playlist entry as a list of tracksPerPlaylist tracks.
     */
    static void serveTracks(LocalServer server, String[] files, String[] types, int tracksPerPlaylist)
            throws Exception {
        for (int i = 0; i < files.length; i++) {
            if (types[i].equals("playlist")) {
                servePlaylist(server, files[i], tracksPerPlaylist);
            } else if (!types[i].equals("asset")) {
                server.serve(files[i].substring(HOST.length()), "audio/mpeg", bundled("waves.mp3"));
                if (types[i].equals("stream")) {
                    server.serve("/7.html", "text/html",
                            "<html><body>1,1,3,100,2,32,Live song</body></html>".getBytes(StandardCharsets.UTF_8));
                }
            }
        }
    }

    /** Serves a playlist file as a list of count tracks, <list>_1.mp3 ..., and the tracks (bells.mp3). */
    static void servePlaylist(LocalServer server, String file, int count) throws Exception {
        String path = file.substring(HOST.length());
        String base = path.substring(0, path.lastIndexOf('.'));
        StringBuilder list = new StringBuilder();
        for (int n = 1; n <= count; n++) {
            list.append(HOST).append(base).append('_').append(n).append(".mp3\n");
            server.serve(base + "_" + n + ".mp3", "audio/mpeg", bundled("bells.mp3"));
        }
        server.serve(path, "text/plain", list.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The titles the list shows: the arrays' titles, a playlist entry's tracks in its place. */
    List<String> expectedTitles(int tracksPerPlaylist) {
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            if (types[i].equals("playlist")) {
                String base = path(i).substring(path(i).lastIndexOf('/') + 1, path(i).lastIndexOf('.'));
                for (int n = 1; n <= tracksPerPlaylist; n++) {
                    expected.add(base + "_" + n + ".mp3");
                }
            } else {
                expected.add(titles[i]);
            }
        }
        return expected;
    }

    /** The intent a launcher starts the screen with. */
    Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, screen.type().getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** Starts the screen with the intent and runs what it starts, without waiting for its list. */
    AndromoActivity start(Intent intent) {
        controller = Robolectric.buildActivity(screen.type(), intent).setup();
        activity = controller.get();
        run();
        return activity;
    }

    /** Starts the screen with the intent and waits until it shows its list. */
    AndromoActivity launch(Intent intent) {
        start(intent);
        awaitList();
        return activity;
    }

    private void awaitList() {
        int rows = expectedTitles(2).size();
        await(() -> rowTitles().size() == rows);
    }

    AndromoActivity launch() {
        return launch(launcher());
    }

    /** Leaves the screen as the back key does. */
    void closeScreen() {
        controller.pause().stop().destroy();
        controller = null;
        run();
    }

    /** A configuration change: the screen is saved, destroyed and created again. */
    void recreate() {
        controller.recreate();
        activity = controller.get();
        awaitList();
    }

    /**
     * Runs the main looper and the services started meanwhile until neither has more to do. Work
     * on other threads (IntentServices, tasks, HTTP) goes on: await its results.
     */
    void run() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (services.run());
    }

    /** Runs everything until the condition holds; background work (HTTP, tasks) takes its time. */
    void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            run();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets time pass on the main looper: the player's position moves on. */
    void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        run();
    }

    AudioService audioService() {
        return (AudioService) services.get(AudioService.class);
    }

    AudioCacheService cacheService() {
        return (AudioCacheService) services.get(AudioCacheService.class);
    }

    <T extends View> T view(int id) {
        T view = activity.findViewById(id);
        assertNotNull(view);
        return view;
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    RecyclerView list() {
        return view(R.id.recycler);
    }

    /** The row's view, scrolled into sight. */
    View row(int position) {
        list().scrollToPosition(position);
        run();
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    /** The titles of the list's rows, each bound as the list binds it when it scrolls there. */
    @SuppressWarnings("unchecked")
    List<String> rowTitles() {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list(), adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            titles.add(((TextView) holder.itemView.findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** Taps a row of the list. */
    void tap(int position) {
        row(position).performClick();
        run();
    }

    void click(int id) {
        view(id).performClick();
        run();
    }

    /**
     * Opens a row's context menu with a long press, as a user does, and returns the dialog that
     * shows its entries; its list's items are the MenuItems.
     */
    AlertDialog contextMenu(int position) {
        assertTrue(row(position).performLongClick());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The context menu's entries of a row, by group. */
    List<Integer> contextGroups(int position) {
        AlertDialog menu = contextMenu(position);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            groups.add(((MenuItem) menu.getListView().getItemAtPosition(i)).getGroupId());
        }
        menu.dismiss();
        return groups;
    }

    /** Picks the entry of a group in a row's context menu; the screen gets it as the menu delivers it. */
    void selectContextItem(int position, int group) {
        AlertDialog menu = contextMenu(position);
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getGroupId() == group) {
                items.performItemClick(null, i, items.getItemIdAtPosition(i));
                run();
                return;
            }
        }
        throw new AssertionError("row " + position + " has no entry of group " + group);
    }

    /** The options menu as the action bar holds it. */
    Menu optionsMenu() {
        run();
        Toolbar toolbar = find(activity.getWindow().getDecorView(), Toolbar.class);
        assertNotNull(toolbar);
        return toolbar.getMenu();
    }

    /**
     * Picks an options menu item (also one of a submenu) as a tap on it does. What the screen's
     * onOptionsItemSelected returns is not asserted: a screen may leave an item it handled to super.
     */
    void selectOption(int id) {
        optionsMenu().performIdentifierAction(id, 0);
        run();
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The dialog shown last, if it is still showing. */
    static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The track info dialog, while it shows. */
    static Dialog infoDialog() {
        Dialog dialog = shownDialog();
        return dialog != null && dialog.findViewById(R.id.title_text) != null ? dialog : null;
    }

    Dialog awaitInfoDialog() {
        await(() -> infoDialog() != null);
        return infoDialog();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The app's services as Android runs them for a screen: the bound ones (AudioService,
     * AudioCacheService) are created up front and handed to bindService for the intents the screens
     * bind with; every intent started is handed to the onStartCommand of the service it names,
     * created on first use. An IntentService that stopped itself after its last request is
     * destroyed. Robolectric also lists bound intents as started: those are not started.
     */
    static final class Services {

        private static final String START = "renlevo.dutacristian.audio.action.START";
        private static final String PLAY = "renlevo.dutacristian.audio.action.PLAY";

        private final Application app;
        private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
        private final Map<String, Integer> lastStart = new HashMap<>();
        private final Set<Intent> handled = Collections.newSetFromMap(new IdentityHashMap<>());
        private final List<Intent> bindOnly = new ArrayList<>();
        /** The names of the services started, in order. */
        final List<String> started = new ArrayList<>();
        private int startId;

        Services(Application app) {
            this.app = app;
            shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
            bind(AudioService.class, START, PLAY);
            bind(AudioCacheService.class, (String) null);
        }

        private void bind(Class<? extends Service> type, String... actions) {
            Service service = create(type, new Intent(app, type)).get();
            for (String action : actions) {
                Intent intent = new Intent(action, null, app, type);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                        new ComponentName(app, type), service.onBind(intent));
                if (!PLAY.equals(action)) {
                    bindOnly.add(intent);
                }
            }
        }

        private ServiceController<? extends Service> create(Class<? extends Service> type, Intent intent) {
            ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create();
            running.put(type.getName(), service);
            return service;
        }

        Service get(Class<? extends Service> type) {
            return running.get(type.getName()).get();
        }

        /**
         * Hands the started intents to their services; true if any was handed on or a service
         * ended. An IntentService works on its own thread: its results come later.
         */
        @SuppressWarnings("unchecked")
        boolean run() {
            boolean ran = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (!handled.add(intent) || isBindOnly(intent)) {
                    continue;
                }
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> service = running.get(name);
                try {
                    if (service == null) {
                        service = create((Class<? extends Service>) Class.forName(name), intent);
                    }
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                started.add(name);
                lastStart.put(name, ++startId);
                service.withIntent(intent).startCommand(0, startId);
                ran = true;
            }
            for (String name : new ArrayList<>(running.keySet())) {
                Service service = running.get(name).get();
                if (service instanceof IntentService && lastStart.containsKey(name)
                        && shadowOf(service).getStopSelfId() == lastStart.get(name)) {
                    running.remove(name).destroy();
                    lastStart.remove(name);
                    ran = true;
                }
            }
            return ran;
        }

        private boolean isBindOnly(Intent intent) {
            for (Intent bound : bindOnly) {
                if (bound.filterEquals(intent)) {
                    return true;
                }
            }
            return false;
        }

        void destroy() {
            for (ServiceController<? extends Service> service : running.values()) {
                service.destroy();
            }
            running.clear();
        }
    }
}
