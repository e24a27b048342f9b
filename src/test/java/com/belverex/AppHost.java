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
import android.app.AlertDialog;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import osmserver.OsmServer;

/** Does the host's part, as a device would: the servers, the service binding, permissions, GPS. */
class AppHost {
	static ActivityController<OfflineMap> launch(String uri) throws Exception {
		OsmServer.start();
		// A device starts each run in a new process: no tile database is open yet.
		org.robolectric.util.ReflectionHelpers.setStaticField(OsmTilesStorage.class, "mInstance", null);
		Application app = RuntimeEnvironment.getApplication();
		Intent bindIntent = new Intent(app, OfflineMapService.class);
		// Android creates a bound service once the activity asks for it, so its onCreate runs
		// after the activity's, which sets the storage paths.
		ServiceController<OfflineMapService> service = Robolectric.buildService(OfflineMapService.class, bindIntent);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, OfflineMapService.class), service.get().onBind(bindIntent));
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Intent intent = new Intent(Intent.ACTION_MAIN);
		if (uri != null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		}
		intent.setClassName(app, OfflineMap.class.getName());
		ActivityController<OfflineMap> controller = Robolectric.buildActivity(OfflineMap.class, intent).create();
		service.create();
		return controller.start().postCreate(null).resume().visible();
	}

	/** Launches the app and shows the made-up town of the server stand-in at zoom 15. */
	static OfflineMap launchAtTown() throws Exception {
		OfflineMap app = launch(null).get();
		app.mapView.getController().setZoom(15);
		app.mapView.getController().setCenter(new org.osmdroid.util.GeoPoint(50.005, 8.007));
		return app;
	}

	/** Runs the main looper until the condition holds, failing after the given time. */
	static void runUntil(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			run(50);
		}
	}

	static AlertDialog latestAlert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses one of the latest alert dialog's buttons and lets the app react. */
	static void press(int whichButton) throws InterruptedException {
		latestAlert().getButton(whichButton).performClick();
		run(100);
	}

	static void menu(OfflineMap app, int itemId) throws InterruptedException {
		shadowOf(app).clickMenuItem(itemId);
		run(100);
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	/** All the text the latest dialog shows, a line per view. */
	static String dialogText() {
		StringBuilder text = new StringBuilder();
		collectText(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
		return text.toString();
	}

	private static void collectText(android.view.View view, StringBuilder text) {
		if (view.getVisibility() != android.view.View.VISIBLE) {
			return;
		}
		if (view instanceof android.widget.TextView) {
			text.append(((android.widget.TextView) view).getText()).append('\n');
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				collectText(((android.view.ViewGroup) view).getChildAt(i), text);
			}
		}
	}

	/** Downloads the search data of the visible area under a name, through its menu. */
	static void downloadSearchData(OfflineMap app, String name) throws InterruptedException {
		menu(app, com.belverex.offlinemaps.R.id.download_osm_data);
		find(latestAlert().getWindow().getDecorView(), android.widget.EditText.class).setText(name);
		press(android.content.DialogInterface.BUTTON_POSITIVE);
		runUntil(() -> dialogText().contains("Search data downloaded"), 30000);
	}

	/** The first view of the given class under root, depth first. */
	static <T extends android.view.View> T find(android.view.View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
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
