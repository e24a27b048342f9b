package com.belverex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import osmserver.OsmServer;

/** Does the host's part, as a device would: the servers, the service binding, permissions, GPS. */
class AppHost {
	static ActivityController<OfflineMap> launch(String uri) throws Exception {
		OsmServer.start();
		Application app = RuntimeEnvironment.getApplication();
		Intent bindIntent = new Intent(app, OfflineMapService.class);
		OfflineMapService service = Robolectric.buildService(OfflineMapService.class, bindIntent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, OfflineMapService.class), service.onBind(bindIntent));
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClassName(app, OfflineMap.class.getName());
		if (uri != null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClassName(app, OfflineMap.class.getName());
		}
		return Robolectric.buildActivity(OfflineMap.class, intent).setup();
	}

	/** Runs the main looper for the given time, letting worker threads go on. */
	static void run(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}
}
