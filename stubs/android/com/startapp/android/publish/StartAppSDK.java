// Stand-in for the StartApp SDK's entry point: no ad network is reachable here, so init only
// logs the account it was given.
package com.startapp.android.publish;

import android.content.Context;
import android.util.Log;

public class StartAppSDK {
    public static void init(Context context, String developerId, String appId) {
        Log.i("StartAppSDK", "init developerId=" + developerId + " appId=" + appId);
    }
}
