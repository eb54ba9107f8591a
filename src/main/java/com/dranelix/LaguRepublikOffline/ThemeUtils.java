package com.dranelix.LaguRepublikOffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values from themes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * @return the resource id the theme attribute refers to, 0 when unset
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // resourceId is 0 when the attribute resolves to an inline value rather than a
            // resource, so 0 covers that case as well as unset.
            return value.resourceId;
        }
        return 0;
    }

    public static Context createThemedContext(Context context, int themeRes) {
        // A new wrapper on each call; attributes read through it come from themeRes.
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * @return the theme's textColorPrimary
     */
    public static int getTitleColor(Context context) {
        // 0, transparent black, when the theme does not set it.
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * @return the theme's textColorSecondary, else the fallback
     */
    public static int getSubtitleColor(Context context, int fallback) {
        return resolveColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * @return the colour of the theme attribute (the default colour of a colour state list), 0 when unset
     */
    public static int resolveColor(Context context, int attr) {
        return resolveColor(context, attr, 0);
    }

    private static int resolveColor(Context context, int attr, int fallback) {
        // Reads the attribute from the context's theme. A colour state list gives its default
        // colour.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            // Recycled in finally, so the array goes back even when getColor throws on a
            // non-colour value.
            a.recycle();
        }
    }
}
