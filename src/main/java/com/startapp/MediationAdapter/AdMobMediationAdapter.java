/*
 * Serves banner ads for the mediation layer's custom banner slot through the StartApp SDK.
 * requestBannerAd requires a server parameter of the form developerId=<digits>&appId=<digits>. It
 * then stores the listener, parses both ids, and initializes the SDK the first time across all
 * instances. It builds a BannerEx once, whose listener forwards receive and failure events to the
 * stored listener, and shows the banner. destroy does nothing, so the view stays alive.
 */
package com.startapp.MediationAdapter;

import android.app.Activity;
import android.util.Log;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppSDK;

/**
 * Custom Event (StartApp) to ADMOB
 */
public class AdMobMediationAdapter implements CustomEventBanner {
	
	private BannerEx mBannerView;
	private CustomEventBannerListener bannerListener;
	private String developerId;
	private String appId;
	private String TAG = "StartAppAdMobMediationAdapter";
	/**
	 * Static, so it is shared by all instances: the SDK is initialized with the ids of the first
	 * valid request, and later ids are parsed but never passed to init.
	 */
	static boolean initialized = false;

	private void showError(String ln) {
		Log.w(TAG, ln);
	}

	public void requestBannerAd(CustomEventBannerListener listener,
			Activity rootActivity, String label, String serverParameter,
			AdSize size, MediationAdRequest mediationAdRequest, Object custom) {

		if (serverParameter == null
				|| (!serverParameter.matches("developerId=\\d+&appId=\\d+"))) {
			showError("Wrong Format of serverParameter recieved [ "
					+ serverParameter + " ]");
			return;
		}

		if (rootActivity == null) {
			showError("NullPointerException RootActivity=" + rootActivity);
			return;
		}

		if (size == null) {
			showError("NullPointerException AdSize=" + size);
			return;
		}

		bannerListener = listener;
		
		String[] pairs = serverParameter.split("&");
		// Example: "developerId=12&appId=34" gives pairs ["developerId=12", "appId=34"], so
		// developerId is "12" and appId is "34". The regex check above guarantees that index 1
		// exists in both splits.
		developerId = pairs[0].split("=")[1];
		appId = pairs[1].split("=")[1];
		if (!initialized) {
			StartAppSDK.init(rootActivity, developerId, appId);
			initialized = true;
		}
		
		// Built once and reused; its callbacks go to the listener of the latest request.
		if (mBannerView == null) {
			mBannerView = new BannerEx(rootActivity.getBaseContext());
			mBannerView.setListener(new AdEventListener() {

				@Override
				public void onFailedToReceiveAd(Ad ad) {
					bannerListener.onFailedToReceiveAd();
				}

				@Override
				public void onReceiveAd(Ad ad) {
					// The banner view itself, not the Ad argument, is reported as the view to
					// display.
					bannerListener.onReceivedAd(mBannerView);
				}
			});
		}
		mBannerView.showBanner();
	}

	public void destroy() {
		
	}
}
