package com.dranelix.LaguRepublikOffline;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's activities: sets the content view, the title and the action bar's Up.
 */
public abstract class AndromoActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is the abstract hook, not Activity.setContentView(int). It runs before the Up
        // check, so the subclass's layout is already in place.
        setContentView();

        if (isParentReachable()) {
            ActionBar actionBar = getActionBar();
            // getActionBar() is null when the theme has no action bar, and then no Up is shown.
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * Sets the activity's layout.
     */
    protected abstract void setContentView();

    /**
     * Whether a parent activity can be reached, in which case the action bar shows Up.
     */
    protected abstract boolean isParentReachable();

    /**
     * The activity classes, relative to the package, that may be this activity's parent.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called when the ads may be loaded.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called with the toolbar's colour and the title colour that goes with it.
     */
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int titleColor) {
    }

    /**
     * Completes the options menu that the subclass inflated.
     *
     * @return true, to show the menu
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateDefault) {
        return true;
    }

    /**
     * The object to keep across a configuration change.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        // Null keeps nothing across the change.
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Forwards the platform hook, so a subclass retains its object by overriding
        // onRetainCustomNonConfigurationInstance.
        return onRetainCustomNonConfigurationInstance();
    }

    /**
     * Sets the title shown in the action bar.
     */
    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Finds whether an activity's parent is declared in the manifest.
     */
    public static class ParentFinder {

        /**
         * @return true when the activity's getParentClassNamesArray() names an activity other
         * than itself that the manifest declares
         */
        public boolean isReachable(Activity activity, String ignored) {
            // Only an AndromoActivity may be passed; any other Activity throws ClassCastException.
            // The String parameter is not read.
            String[] classNames = ((AndromoActivity) activity).getParentClassNamesArray();
            PackageManager pm = activity.getPackageManager();
            String pkgPrefix = activity.getPackageName() + ".";

            for (String name : classNames) {
                String className = pkgPrefix + name;
                // An activity that lists its own class does not count as its own parent.
                if (className.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    // Throws NameNotFoundException for an undeclared class. The first declared
                    // class ends the search with true.
                    pm.getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not declared: not reachable.
                }
            }
            // Also reached when the array is empty.
            return false;
        }
    }
}
