package renlevo.dutacristian;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not part of this app: it loads no ads and shows nothing.
 * The screens call it where the real service would fill their banner container.
 */
public final class AdManager {

    private AdManager() {
    }

    /** The real service loads a banner into the container (which may be null); this loads nothing. */
    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    /** The real service drops its loaded ads so that the next load fetches new ones; this has none. */
    public static void resetAds() {
    }
}
