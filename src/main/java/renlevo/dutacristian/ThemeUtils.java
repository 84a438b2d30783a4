package renlevo.dutacristian;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from a screen's theme. The toolbar's style is the resource that the
 * theme's toolbar_theme attribute names; obtainToolbarStyle lays it over the screen's theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource an attribute of the context's theme points at, or 0 when it is not set. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getResourceId(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The context's theme with the style laid over it. */
    public static Context obtainToolbarStyle(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /** The colour an attribute of the context's theme gives, or 0 when it gives none. */
    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The style's primary text colour: the toolbar's title and icon colour. */
    public static int getPrimaryTextColor(Context style) {
        return resolveColor(style, android.R.attr.textColorPrimary);
    }

    /**
     * The dimmed form of a colour that the style gives a disabled control: its alpha scaled by the
     * style's disabledAlpha.
     */
    public static int getSecondaryTextColor(Context style, int color) {
        TypedArray values = style.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        try {
            float alpha = values.getFloat(0, 0.5f);
            return (Math.round(Color.alpha(color) * alpha) << 24) | (color & 0xFFFFFF);
        } finally {
            values.recycle();
        }
    }
}
