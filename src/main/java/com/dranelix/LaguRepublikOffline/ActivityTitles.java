package com.dranelix.LaguRepublikOffline;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's activities, as the manifest labels them.
 */
public final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * @param index index into R.array.activity_000_classes, or -1 for the app
     * @return the label of the activity at that index, the app's label for -1 or an undeclared activity
     */
    public static String getTitle(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        if (index != -1) {
            // An index outside the array throws ArrayIndexOutOfBoundsException. Only an activity
            // the manifest does not declare falls back to the app's label.
            String name = context.getResources().getStringArray(R.array.activity_000_classes)[index];
            try {
                // Array entries are relative to the package: entry "X" names the class package +
                // ".X".
                ComponentName component = new ComponentName(context, context.getPackageName() + "." + name);
                return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Fall back to the app's label.
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
