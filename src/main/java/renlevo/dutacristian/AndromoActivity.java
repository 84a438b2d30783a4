package renlevo.dutacristian;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens. onCreate lets the screen build its views through the
 * setContentView() hook and then sets up the action bar, so a screen finds its views right after
 * super.onCreate. Once the screen has built them, onPostCreate hands it the toolbar's colours
 * (onToolbarSwatchReady); after the first resume it says that ads may load (onDelayedAdLoad).
 * Up goes to the first parent class the screen names that is not the screen itself.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private static final String TAG = "AndromoActivity";

    private boolean adLoadPosted;

    /**
     * Tells whether a screen's parent can be reached with Up in a theme style. The app's theme is
     * AppCompat's material action bar, so "material" is the only style that shows Up.
     */
    public static class ThemeStyle {

        static final String MATERIAL = "material";

        public ThemeStyle() {
        }

        /** True when the style is "material" and the screen names a parent screen to go Up to. */
        public boolean isParentReachable(Context context, String style) {
            return MATERIAL.equals(style) && context instanceof AndromoActivity
                    && ((AndromoActivity) context).getParentIntent() != null;
        }
    }

    /** Builds the screen's views, e.g. setContentView(R.layout.audio_main). */
    protected abstract void setContentView();

    /** True when the screen tints the window itself; the base then gives the status bar its colour. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Class names of the screens Up may go to, first match wins. */
    public abstract String[] getParentClassNamesArray();

    /** A detail screen goes Up by closing itself, back to the list it was opened from. */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /** False hides the theme's action bar. */
    protected abstract boolean isToolbarEnabled();

    /**
     * Called once the toolbar's colours are known and the screen's views exist: the toolbar's
     * background and its title colour. -1 means no colour.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
    }

    /** Called once after the first resume, when ads may load. The base loads none itself. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int background = -1;
        int title = -1;
        if (isToolbarEnabled() && getSupportActionBar() != null) {
            background = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                title = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainToolbarStyle(this, toolbarTheme));
            }
        }
        if (getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
        onToolbarSwatchReady(background, title);
    }

    /** The app has no analytics service: a screen view goes to the log. */
    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, getActivityTypeForAnalytics() + " screen: " + getActivityTitleForAnalytics());
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (!adLoadPosted) {
            adLoadPosted = true;
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        onDelayedAdLoad();
                    }
                }
            });
        }
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Ends a screen's menu set-up. The base adds no items of its own, whatever extraItems asks, and
     * returns true so that the menu shows.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean extraItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent parent = isDetailActivity() ? null : getParentIntent();
            if (parent != null) {
                startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** An intent for the first named parent that is an activity of this app other than this one. */
    Intent getParentIntent() {
        String[] names = getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                if (name == null || name.equals(getClass().getName())) {
                    continue;
                }
                Intent intent = new Intent().setClassName(this, name);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    return intent;
                }
            }
        }
        return null;
    }
}
