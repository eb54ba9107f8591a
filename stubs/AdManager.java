// Stand-in for the ad network: shows no ad.
// The app's ad service is not part of this project; this class keeps its calls and does nothing.
package com.dranelix.LaguRepublikOffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /**
     * Leaves the ad layout empty and hidden.
     */
    static void loadContentAd(Activity activity, LinearLayout layout) {
        layout.removeAllViews();
        layout.setVisibility(View.GONE);
    }

    static void refresh() {
    }
}
