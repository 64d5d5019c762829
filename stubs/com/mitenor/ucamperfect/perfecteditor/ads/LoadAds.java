/*
 * Stand-in for the ad network behind LoadAds, which is not rebuilt: it loads and shows no ads and
 * only logs where a full-screen ad would show.
 */
package com.mitenor.ucamperfect.perfecteditor.ads;

import android.content.Context;
import android.util.Log;

public class LoadAds {

    private static LoadAds instance;

    /** Time until the next full-screen ad may show; no ad network here, so none is pending. */
    private long limitTime;

    public static LoadAds getInstance(Context context) {
        if (instance == null) {
            instance = new LoadAds();
        }
        return instance;
    }

    public long getLimitTime() {
        return limitTime;
    }

    public void showFullAd() {
        Log.i("ads", "showFullAd: no ad network in this build, no ad shown");
    }
}
