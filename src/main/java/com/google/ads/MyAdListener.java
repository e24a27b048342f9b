/*
 * Writes debug log lines under the OfflineMap tag when an ad closes or fails to load, and ignores
 * the other ad lifecycle events.
 */
package com.google.ads;

import android.util.Log;

import com.google.android.gms.ads.AdListener;

public class MyAdListener extends AdListener {

	@Override
	public void onAdClosed() {
		Log.d("OfflineMap","ad received ");
	}

	@Override
    public void onAdFailedToLoad(int errorCode) {
		 // The error code is appended so the failure reason shows in the log.
		 Log.d("OfflineMap","failed to receive ad ("+errorCode+")");
	}

	@Override
	public void onAdLeftApplication() {
	}

	@Override
	public void onAdOpened() {
	}

	@Override
	public void onAdLoaded() {
	}

}
