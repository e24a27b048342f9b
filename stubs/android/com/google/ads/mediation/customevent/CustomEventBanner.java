// Stand-in for the AdMob mediation SDK's custom-event banner, which AdMob calls on an adapter.
package com.google.ads.mediation.customevent;

import android.app.Activity;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;

public interface CustomEventBanner {
    void requestBannerAd(CustomEventBannerListener listener, Activity activity, String label,
            String serverParameter, AdSize size, MediationAdRequest request, Object customEventExtra);

    void destroy();
}
