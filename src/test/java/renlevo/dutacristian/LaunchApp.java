package renlevo.dutacristian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start, not a test (it asserts nothing; `mvn -B test` leaves it out):
 * `mvn -B test -Dtest=LaunchApp`. Like a device launcher it asks the PackageManager for the
 * manifest's launcher entries and starts each screen until it is resumed and visible, prints its
 * title and the rows it shows and writes a screenshot to target/screens/. A screen whose class is
 * missing is reported as not built. The tracks' localhost:8642 addresses are served from this
 * machine as the screen tests serve them, and every data source plays as a track of the bundled
 * tracks' length.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    private static final int TRACK_MILLIS = 864;

    @Test
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        File screens = new File("target/screens");
        screens.mkdirs();
        try (LocalServer server = new LocalServer(8642)) {
            // The screens bind the app's real services, and what they start runs in them.
            ScreenTestSupport.Services services = new ScreenTestSupport.Services(RuntimeEnvironment.getApplication());
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(launcher, 0);
            System.out.println("Launcher entries: " + entries.size());
            for (ResolveInfo entry : entries) {
                String name = entry.activityInfo.name;
                String shortName = name.substring(name.lastIndexOf('.') + 1);
                serveTracks(app, server, shortName);
                Class<? extends Activity> screen;
                try {
                    screen = Class.forName(name).asSubclass(Activity.class);
                } catch (ClassNotFoundException e) {
                    System.out.println(shortName + ": not built");
                    continue;
                }
                Intent launch = new Intent(launcher).setClassName(app, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ActivityController<? extends Activity> controller = null;
                try {
                    controller = Robolectric.buildActivity(screen, launch).setup();
                    shadowOf(Looper.getMainLooper()).idle();
                    while (services.run()) {
                        shadowOf(Looper.getMainLooper()).idle();
                    }
                    // An expandable list comes from its playlist manager's worker thread, over HTTP.
                    for (long end = System.currentTimeMillis() + 10_000; !hasRows(controller.get())
                            && System.currentTimeMillis() < end; services.run()) {
                        Thread.sleep(20);
                        shadowOf(Looper.getMainLooper()).idle();
                    }
                    show(controller.get(), shortName, new File(screens, shortName + ".png"));
                } catch (Throwable e) {
                    System.out.println(shortName + ": failed to start: " + e);
                    e.printStackTrace(System.out);
                } finally {
                    if (controller != null) {
                        try {
                            controller.pause().stop().destroy();
                        } catch (Throwable e) {
                            System.out.println(shortName + ": failed to close: " + e);
                        }
                    }
                }
            }
        }
    }

    private static boolean hasRows(Activity activity) {
        RecyclerView list = ScreenTestSupport.find(activity.getWindow().getDecorView(), RecyclerView.class);
        return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
    }

    /** Prints the screen's title and rows and writes its picture. */
    private static void show(Activity activity, String name, File picture) throws Exception {
        View decor = activity.getWindow().getDecorView();
        System.out.println(name + ": \"" + activity.getTitle() + "\"");
        RecyclerView list = ScreenTestSupport.find(decor, RecyclerView.class);
        if (list != null) {
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> texts = new ArrayList<>();
                collectTexts(list.getChildAt(i), texts);
                System.out.println("  " + (i + 1) + ". " + String.join(" | ", texts));
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot: " + picture.getPath());
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** Serves what the screen's track arrays point at on localhost:8642, as the screen tests do. */
    private static void serveTracks(Context app, LocalServer server, String screen) throws Exception {
        int filesRes = app.getResources().getIdentifier(screen + "_track_files", "array", app.getPackageName());
        int typesRes = app.getResources().getIdentifier(screen + "_track_types", "array", app.getPackageName());
        if (filesRes != 0 && typesRes != 0) {
            ScreenTestSupport.serveTracks(server, app.getResources().getStringArray(filesRes),
                    app.getResources().getStringArray(typesRes), 2);
        }
    }
}
