package com.jalsaro.sholawatwafiqazizahoffline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it shows no ad.
 */
public class AdHelper {

    public static void setupAds(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}
