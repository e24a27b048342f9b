// Stand-in for the StartApp SDK's standard banner: no ad network is reachable here, so
// showBanner reports a failed receive to the banner itself.
package com.startapp.android.publish.banner.bannerstandard;

import android.content.Context;
import android.view.View;

import com.startapp.android.publish.Ad;

public class BannerStandard extends View {
    public BannerStandard(Context context) {
        super(context);
    }

    public void onReceiveAd(Ad ad) {
    }

    public void onFailedToReceiveAd(Ad ad) {
    }

    public void showBanner() {
        onFailedToReceiveAd(new Ad());
    }
}
