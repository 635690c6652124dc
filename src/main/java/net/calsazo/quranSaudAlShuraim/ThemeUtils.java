/*
 * Static helpers that read the screen size class, the screen width and theme attributes from a
 * Context, and pick black or white to draw on a background colour.
 */
package net.calsazo.quranSaudAlShuraim;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Screen size and theme colour lookups.
 */
final class ThemeUtils {
    private ThemeUtils() { }

    static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The size constants rise from small to xlarge, so this test also accepts xlarge screens.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** @return the theme resource that attr names in the context's theme, or 0 */
    static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true resolves references, so resourceId names the final resource; an attribute
        // the theme does not set gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** @return the primary colour of the given theme */
    static int getThemeColor(Context context, int themeResId) {
        TypedArray values = context.obtainStyledAttributes(themeResId, new int[] {android.R.attr.colorPrimary});
        int color = values.getColor(0, Color.DKGRAY);
        // The TypedArray must be recycled once read; DKGRAY comes back when the theme sets no
        // colorPrimary.
        values.recycle();
        return color;
    }

    /** @return black or white, whichever reads better on color */
    static int getContrastingColor(int color) {
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        // Weighted channel sum on a 0 to 255 scale: yellow (255, 255, 0) gives about 226 and gets
        // black, while pure red gives about 76 and gets white.
        return luminance > 150 ? Color.BLACK : Color.WHITE;
    }
}
