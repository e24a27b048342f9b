// Stand-in for the AdinCube ad SDK: no ad network is reachable here, so an interstitial is never
// ready and show shows nothing.
package com.adincube.sdk;

import android.app.Activity;
import android.util.Log;

public class AdinCube {
    static String appKey;

    public static void setAppKey(String key) {
        appKey = key;
    }

    public static class Interstitial {
        public static void init(Activity activity) {
            Log.d("AdinCube", "interstitial initialized for " + appKey);
        }

        public static boolean isReady(Activity activity) {
            return false;
        }

        public static void show(Activity activity) {
        }
    }
}
