/*
 * Lifecycle base that each screen fills in through the abstract hooks. onCreate asks the subclass
 * for its content view, then either shows an Up arrow or hides the action bar, and schedules
 * onDelayedAdLoad one second later on the main thread; onDestroy cancels that if it has not run
 * yet. onPostCreate colours the action bar from the theme and hands the colours to
 * onToolbarSwatchReady. Up from the menu closes the screen only when isParentReachable holds, the
 * same check that decided whether the arrow is shown.
 */
package net.calsazo.quranSaudAlShuraim;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the content view, the action bar's title and colours, Up to the
 * parent screen, and a delayed ad load. Analytics is not rebuilt: the titles it would report are
 * only asked for.
 */
public abstract class AndromoActivity extends FragmentActivity {
    /**
     * Milliseconds between onCreate and onDelayedAdLoad.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    /**
     * Tells whether a screen can go Up: its parent's class list (relative to the package) names
     * the screen or the section it belongs to. The dashboard style is the parent's layout; every
     * style lists its sections the same way.
     */
    public static class ParentNavigationHelper {
        /**
         * Example: in package net.calsazo.quranSaudAlShuraim, the entry "Audio318218" matches the
         * class net.calsazo.quranSaudAlShuraim.Audio318218 exactly, and it would also match
         * Audio318218_X through the "_" rule, but the entry "Audio" matches neither. A screen that
         * is not an AndromoActivity has no class list, so it is never reachable.
         */
        public boolean isReachable(Activity activity, String dashboardStyle) {
            if (!(activity instanceof AndromoActivity)) { return false; }
            String className = activity.getClass().getName();
            String prefix = activity.getPackageName() + ".";
            for (String parentClass : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if (className.equals(prefix + parentClass) || className.startsWith(prefix + parentClass + "_")) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Bound to the main looper, so onDelayedAdLoad always runs on the UI thread whichever thread
     * created the screen.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() { onDelayedAdLoad(); }
    };

    protected abstract void setContentView();
    protected abstract String getActivityTitleForAnalytics();
    protected abstract String getActivityTypeForAnalytics();
    protected abstract boolean getHandleCustomWindowColor();
    protected abstract boolean isDetailActivity();
    protected abstract boolean isToolbarEnabled();
    protected abstract boolean isParentReachable();
    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view comes first because a subclass's setContentView also sets the title
        // that the action bar then shows.
        setContentView();
        ActionBar actionBar = getActionBar();
        // getActionBar is null under a theme without an action bar; the screen then gets neither
        // an Up arrow nor a hide call.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // onDestroy removes this runnable, so a screen closed within the second never gets the ad
        // load.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    /** The toolbar colours come from the theme's toolbar_theme; -1 when it has none. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        int background = themeResId != 0 ? ThemeUtils.getThemeColor(this, themeResId) : -1;
        if (background != -1 && getActionBar() != null) {
            getActionBar().setBackgroundDrawable(new ColorDrawable(background));
        }
        // Without a theme colour both arguments are -1; otherwise the text colour is chosen to
        // contrast with the background.
        onToolbarSwatchReady(background, background != -1 ? ThemeUtils.getContrastingColor(background) : -1);
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    protected void onToolbarSwatchReady(int backgroundColor, int textColor) { }

    public void onDelayedAdLoad() { }

    /** Lets subclasses fill the menu with their own inflater first. */
    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean showMenu) {
        // Not an override of Activity's method: subclasses call it with their own inflater, and
        // showMenu true makes the menu show even when the default answer is false.
        return super.onCreateOptionsMenu(menu) || showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the screen rather than starting the parent, so the user returns to whatever
        // screen lies below it.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Dropping the pending runnable before the screen is torn down keeps onDelayedAdLoad from
        // running on a destroyed screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }
}
