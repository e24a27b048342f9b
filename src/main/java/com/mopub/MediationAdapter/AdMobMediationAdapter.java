/*
 * Serves banner ads for the mediation layer's custom banner slot by loading them through a MoPub
 * view. requestBannerAd checks its inputs and stores the caller's listener. It creates the view
 * once, with callbacks that forward load, failure and click events to the stored listener. It then
 * takes the ad unit id from the server parameter and starts a load with auto-refresh off. destroy
 * releases the view and clears the field, so the next request builds a fresh one.
 */
package com.mopub.MediationAdapter;

import android.app.Activity;
import android.util.Log;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

			/**
			 * Custom Event (MoPub) to ADMOB
			 */
public class AdMobMediationAdapter implements CustomEventBanner {

	private MoPubView mBannerView = null;
	private CustomEventBannerListener bannerListener;
	private String TAG = "MoPubAdMobMediationAdapter";

	private void showError(String ln) {
		Log.w(TAG, ln);
	}

	public void requestBannerAd(CustomEventBannerListener listener,
			Activity rootActivity, String label, String serverParameter,
			AdSize size, MediationAdRequest mediationAdRequest, Object customEventExtra) {
		// Each failed check only logs a warning and returns, so the listener gets no callback for
		// that request.
		if(serverParameter==null)
		{
			showError("serverParameter is null");
			return ;
		}
		
		if(rootActivity==null )
		{
			showError("NullPointerException RootActivity=" + rootActivity);  
			return ;
		}
		
		if(size==null )
		{
			showError("NullPointerException AdSize=" + size);  
			return ;
		}
		
		bannerListener = listener;
		// The view and its callbacks are built once and reused until destroy; events go to the
		// latest request's listener.
		if(mBannerView == null)
		{
			mBannerView = new MoPubView(rootActivity.getBaseContext());
			mBannerView.setBannerAdListener(new MoPubView.BannerAdListener() {
				
				@Override
				public void onBannerLoaded(MoPubView moPubView) {
					// The loaded MoPub view itself is handed over as the view for the mediation
					// layer to display.
					bannerListener.onReceivedAd(moPubView);
				}
				
				@Override
				public void onBannerFailed(MoPubView moPubView, MoPubErrorCode error) {
					bannerListener.onFailedToReceiveAd();
				}
				
				@Override
				public void onBannerExpanded(MoPubView moPubView) {
				}
				
				@Override
				public void onBannerCollapsed(MoPubView moPubView) {
				}
				
				@Override
				public void onBannerClicked(MoPubView moPubView) {
					bannerListener.onClick();
				}
			});
		}
			
		  // serverParameter has the form "key=adUnitId"
		  String[] keyAndValue = serverParameter.split("=");
	      // Example: "adUnit=abc123" splits into ["adUnit", "abc123"], so unitId becomes "abc123".
	      String unitId = keyAndValue[1];
	      
		// With auto-refresh off, a new ad loads only through the loadAd call below on each
		// request.
		mBannerView.setAutorefreshEnabled(false);
		mBannerView.setAdUnitId(unitId);
		mBannerView.loadAd();
	}

	public void destroy() {
		if (mBannerView != null) {
			mBannerView.destroy();
			mBannerView = null;
		}
	}
}
