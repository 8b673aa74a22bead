package com.dormeren.ansheedmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads theme attributes: the toolbar theme and the text colours the screens tint their controls with.
 */
public final class ThemeUtils {

    /** The screens' initial tint, used when a theme has no primary text colour. */
    private static final int DEFAULT_TEXT_COLOR = 0xDFFFFFFF;

    private ThemeUtils() {
    }

    /** The resource id a theme attribute points at, or 0 when the theme does not set it. */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context with the given theme laid over its own. */
    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of the context's theme. */
    public static int getTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, DEFAULT_TEXT_COLOR);
    }

    /** The secondary text colour of the context's theme, or the fallback. */
    public static int getSecondaryTextColor(Context themed, int fallback) {
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour a theme attribute names, or 0 when the theme does not set it. */
    public static int resolveColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } catch (UnsupportedOperationException e) {
            return fallback;
        } finally {
            a.recycle();
        }
    }
}
