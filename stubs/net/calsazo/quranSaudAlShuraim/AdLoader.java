package net.calsazo.quranSaudAlShuraim;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's door to an ad network, which is not rebuilt: it loads no ad and leaves
 * the ad layout empty.
 */
final class AdLoader {
    private AdLoader() { }

    static void loadAd(Activity activity, LinearLayout adLayout) {
        // No ad network here: nothing is loaded.
    }
}
