package renlevo.dutacristian;

import android.content.Context;

/** The app's name and theme, as its manifest gives them. */
public final class AppInfo {

    private AppInfo() {
    }

    /** The id of the app's theme. */
    public static int getThemeIndex(Context context) {
        return context.getApplicationInfo().theme;
    }

    /** The app's label. The app has one name for every theme. */
    public static String getAppName(Context context, int themeIndex) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
