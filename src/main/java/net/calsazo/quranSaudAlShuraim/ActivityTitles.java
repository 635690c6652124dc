/*
 * Looks up a launcher section's title by its index in R.array.activity_000_titles, giving "" for
 * any index outside the array, such as -1 or its length.
 */
package net.calsazo.quranSaudAlShuraim;

import android.content.Context;

/**
 * The launcher's section titles, in the order of R.array.activity_000_classes.
 */
final class ActivityTitles {
    private ActivityTitles() { }

    /** @return the title of the section at index, or "" when there is none */
    static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return index >= 0 && index < titles.length ? titles[index] : "";
    }
}
