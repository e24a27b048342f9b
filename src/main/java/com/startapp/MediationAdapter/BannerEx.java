/*
 * Extends the StartApp standard banner so that its receive and failure callbacks go to one
 * settable AdEventListener, and are dropped while none is set.
 */
package com.startapp.MediationAdapter;

import android.content.Context;

import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.banner.bannerstandard.BannerStandard;

public class BannerEx extends BannerStandard {

	public BannerEx(Context context) {
		super(context);
	}

	@Override
	public void onReceiveAd(Ad ad) {

		if(listener != null){
			listener.onReceiveAd(ad);
	}
	
	}

	@Override
	public void onFailedToReceiveAd(Ad ad) {
		if(listener != null){
			listener.onFailedToReceiveAd(ad);
	}
		
	}

	/**
	 * setListener replaces this listener rather than adding to it. The adapter sets it once, when
	 * it creates the banner.
	 */
	private AdEventListener listener;
	
	public AdEventListener getListener() {
		return listener;
	}

	public void setListener(AdEventListener listener) {
		this.listener = listener;
	}

}
