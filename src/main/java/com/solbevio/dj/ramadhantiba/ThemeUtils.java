package com.solbevio.dj.ramadhantiba;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Theme look-ups for the screens and the grid: attribute colours, the style an attribute points to,
 * the text colours of such a style, and the wide-screen test with its reference width.
 */
public final class ThemeUtils {
    /**
     * Smallest width, in dp, from which a screen counts as wide. It is also the reference width
     * that a grid divides into its preferred number of columns.
     */
    private static final int WIDE_SCREEN_WIDTH_DP = 600;
    /**
     * 87 % white, used when a style defines no primary text colour.
     */
    static final int DEFAULT_TEXT_COLOR = 0xDFFFFFFF;

    private ThemeUtils() {
    }

    /**
     * The colour a theme attribute resolves to, or 0 when the theme does not define it.
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The resource id (a style) a theme attribute points to, or 0 when it is unset.
     */
    public static int getThemeStyle(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The context themed with the given style, as the toolbar sees it.
     */
    public static Context getStyleContext(Context context, int styleId) {
        return new ContextThemeWrapper(context, styleId);
    }

    /**
     * The style's android:textColorPrimary: the colour of texts and controls drawn on the toolbar.
     */
    public static int getAccentColor(Context styleContext) {
        TypedArray a = styleContext.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, DEFAULT_TEXT_COLOR);
        } finally {
            a.recycle();
        }
    }

    /**
     * The style's android:textColorSecondary, or defaultColor when the style has none.
     */
    public static int getDimColor(Context styleContext, int defaultColor) {
        TypedArray a = styleContext.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        try {
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }

    public static boolean isWideScreen(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= WIDE_SCREEN_WIDTH_DP;
    }

    /**
     * The reference width in pixels.
     */
    public static int getReferenceWidth(Context context) {
        return Math.round(WIDE_SCREEN_WIDTH_DP * context.getResources().getDisplayMetrics().density);
    }
}
