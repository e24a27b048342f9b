/*
 * Robolectric tests that launch the OfflineMap activity through AppHost and drive its browsing
 * features as a user would, from startup restore and tile caching to links, markers, GPS and help.
 * Each test starts a fresh activity and runs with native graphics. Checks read the activity's
 * fields directly. Where work finishes later, the tests wait by running the main looper with
 * AppHost.runUntil or AppHost.run instead of asserting at once.
 */
package com.belverex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.belverex.offlinemaps.R;
import com.belverex.org.osmdroid.views.MyScaleBarOverlay;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseJobsTest {
	@Test
	public void startShowsMapButtonsSavedStateAndCachesFetchedTiles() throws Exception {
		// An empty search-data file whose name carries coordinates and the name Old. The launch is
		// expected to show it as one map area, which the mapAreaOverlays check confirms.
		File maps = new File(Environment.getExternalStorageDirectory(), "OfflineMap");
		maps.mkdirs();
		File map = new File(maps, "8.000000-50.010000-8.015000-50.000000-Old.osm.sqlite");
		map.createNewFile();
		// A journal file with no matching database; the test waits for startup to remove it.
		File journal = new File(maps, "lost.osm.sqlite-journal");
		journal.createNewFile();
		// The saved view and last open map, as a previous run would leave them. The launch must
		// restore zoom 15, the center and the map path from these keys.
		RuntimeEnvironment.getApplication().getSharedPreferences(OfflineMap.tag, 0).edit()
				.putFloat("lat", 50.005f).putFloat("lon", 8.007f).putInt("zoom", 15)
				.putString("map", map.getAbsolutePath()).commit();

		OfflineMap app = AppHost.launch(null).get();
		// Polls for up to 5 s while running the looper, since the cleanup may finish after launch
		// returns.
		AppHost.runUntil(() -> !journal.exists(), 5000);

		assertEquals("OfflineMap v 1.0", app.getTitle().toString());
		assertTrue(app.mapView.getOverlays().stream().anyMatch(o -> o instanceof MyScaleBarOverlay));
		// A null drawable here would mean the button's picture failed to load.
		for (int id : new int[] {R.id.gpsButton, R.id.centerOnMeButton, R.id.checkForUpdateButton, R.id.favoritesButton}) {
			assertNotNull(((android.widget.ImageButton) app.findViewById(id)).getDrawable());
		}
		assertEquals(15, app.mapView.getZoomLevel());
		// Microdegrees divided by 1e6 give degrees: 50005000 / 1e6 = 50.005.
		assertEquals(50.005, app.mapView.getMapCenter().getLatitudeE6() / 1e6, 0.0001);
		assertEquals(map.getAbsolutePath(), app.osmDataStorage.getPath());
		assertEquals(1, app.mapAreaOverlays.size());
		// Startup is expected to place the global archive in the osmdroid folder, where
		// MapTileFileArchiveProvider looks for archives.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "osmdroid/Mapnik.zip").exists());

		// a tile held nowhere is fetched from the tile server and kept in the tile database
		Tile tile = Tile.fromCoordinates(50.005, 8.007, 15);
		// The first request only starts the fetch. The test then waits for the tile to land in the
		// tile database, and after that for the provider to return it.
		app.mapView.getTileProvider().getMapTile(new MapTile(15, tile.x, tile.y));
		AppHost.runUntil(() -> OsmTilesStorage.getInstance(app).tileExists(tile.x, tile.y, 15), 10000);
		AppHost.runUntil(() -> app.mapView.getTileProvider().getMapTile(new MapTile(15, tile.x, tile.y)) != null, 5000);
	}

	@Test
	public void locationLinksCenterAndMarkOtherShapesDoNot() throws Exception {
		// Both link forms carry lat 50.005 and lon 8.007. Each must drop exactly one marker at
		// 50005000, 8007000 microdegrees.
		for (String link : new String[] {"geo:50.005,8.007", "http://launch.for.me/offlinemaps/lat=50.005/lon=8.007"}) {
			OfflineMap app = AppHost.launch(link).get();
			assertEquals(1, app.itemizedOverlay.size());
			assertEquals(50005000, app.itemizedOverlay.getItem(0).getPoint().getLatitudeE6());
			assertEquals(8007000, app.itemizedOverlay.getItem(0).getPoint().getLongitudeE6());
			// Only checks that the center lies within half a degree of the point.
			assertEquals(50.005, app.mapView.getMapCenter().getLatitudeE6() / 1e6, 0.5);
		}
		// A geo link with a query part, and a link without lon, must not place any marker.
		for (String link : new String[] {"geo:50.005,8.007?z=3", "http://launch.for.me/offlinemaps/lat=50.005"}) {
			OfflineMap app = AppHost.launch(link).get();
			assertEquals(0, app.itemizedOverlay.size());
		}
	}

	@Test
	public void showCoordinatesTakesDegreesOrMicrodegrees() throws Exception {
		OfflineMap app = AppHost.launchAtTown();
		// The same point given once in degrees and once in microdegrees. Both must produce a title
		// with four decimals, for example 50.01 shown as 50.0100.
		String[][] inputs = {{"50.01", "8.02"}, {"50010000", "8020000"}};
		for (String[] input : inputs) {
			AppHost.menu(app, R.id.show_by_coordinate);
			View view = AppHost.latestAlert().getWindow().getDecorView();
			((EditText) view.findViewById(R.id.lat)).setText(input[0]);
			((EditText) view.findViewById(R.id.lon)).setText(input[1]);
			// Presses the dialog's center button and then its OK button, the path a user takes.
			view.findViewById(R.id.centerOnCoordinates).performClick();
			AppHost.press(DialogInterface.BUTTON_POSITIVE);
			OverlayItem marker = app.itemizedOverlay.getItem(0);
			assertEquals("lat: 50.0100, lon: 8.0200", marker.getTitle());
			assertEquals(50.01, app.mapView.getMapCenter().getLatitudeE6() / 1e6, 0.0001);
		}
		AppHost.menu(app, R.id.show_by_coordinate);
		((EditText) AppHost.latestAlert().getWindow().getDecorView().findViewById(R.id.lat)).setText("north");
		AppHost.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Incorrect position", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressDropsOneMarkerThere() throws Exception {
		OfflineMap app = AppHost.launchAtTown();
		// Two long presses at x = 100 and then x = 150, both at y = 200. Only one marker may
		// remain, and it must sit at the second press.
		for (int i = 0; i < 2; i++) {
			long now = SystemClock.uptimeMillis();
			MotionEvent press = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100 + i * 50, 200, 0);
			app.mapView.getOverlayManager().onLongPress(press, app.mapView);
		}
		AppHost.run(100);
		assertEquals(1, app.itemizedOverlay.size());
		// Converted through the same projection, so the microdegree rounding matches the marker's.
		org.osmdroid.api.IGeoPoint pressed = app.mapView.getProjection().fromPixels(150, 200);
		assertEquals(pressed.getLatitudeE6(), app.itemizedOverlay.getItem(0).getPoint().getLatitudeE6());
	}

	@Test
	public void gpsButtonTracksAndFollowsAcrossPauseAndResume() throws Exception {
		ActivityController<OfflineMap> controller = AppHost.launch(null);
		OfflineMap app = controller.get();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// One tap must switch on both location and follow mode and swap the button's icon.
		app.gpsButton.performClick();
		assertTrue(app.myLocationOverlay.isMyLocationEnabled());
		assertTrue(app.myLocationOverlay.isFollowLocationEnabled());
		assertEquals(app.gpsEnabledDrawable, app.gpsButton.getDrawable());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(50.005);
		fix.setLongitude(8.007);
		fix.setTime(System.currentTimeMillis());
		// A fix at the town, fed to the shadowed LocationManager; running the looper lets it reach
		// the overlay.
		shadowOf(lm).simulateLocation(fix);
		AppHost.run(200);
		assertEquals(50005000, app.myLocationOverlay.getMyLocation().getLatitudeE6());

		// a drag leaves follow mode and offers the center-on-me button, which brings it back
		app.myLocationOverlay.disableFollowLocation();
		app.myLocationOverlay.getEventListener().onTouchEvent();
		assertEquals(View.VISIBLE, app.centerOnMeButton.getVisibility());
		app.centerOnMeButton.performClick();
		assertTrue(app.myLocationOverlay.isFollowLocationEnabled());
		assertEquals(View.GONE, app.centerOnMeButton.getVisibility());

		// tapping my position shows its details, with a copy of the coordinates
		org.osmdroid.views.MapView.Projection pj = app.mapView.getProjection();
		// The tap position is the location's projected point minus the projection of (0, 0), which
		// makes it relative to the view.
		android.graphics.Point me = pj.toPixels(app.myLocationOverlay.getMyLocation(), null);
		android.graphics.Point origin = pj.fromMapPixels(0, 0, null);
		long now = SystemClock.uptimeMillis();
		app.myLocationOverlay.onSingleTapUp(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
				me.x - origin.x, me.y - origin.y, 0), app.mapView);
		assertTrue(AppHost.dialogText().contains("Your location is - lat: 50.0050, lon: 8.0070"));
		// The neutral button copies the shown coordinates to the clipboard.
		AppHost.press(DialogInterface.BUTTON_NEUTRAL);
		android.content.ClipboardManager clipboard = (android.content.ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("lat: 50.0050, lon: 8.0070", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		// Tracking must survive a pause followed by a resume.
		controller.pause().resume();
		assertTrue(app.myLocationOverlay.isMyLocationEnabled());

		// A second tap turns tracking off. With the GPS provider disabled, a third tap only shows
		// a toast and leaves tracking off.
		app.gpsButton.performClick();
		assertFalse(app.myLocationOverlay.isMyLocationEnabled());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		app.gpsButton.performClick();
		assertEquals("Gps is disabled", ShadowToast.getTextOfLatestToast());
		assertFalse(app.myLocationOverlay.isMyLocationEnabled());
	}

	@Test
	public void helpShowsBundledPageAndFeedbackOpensMailChooser() throws Exception {
		OfflineMap app = AppHost.launchAtTown();
		AppHost.menu(app, R.id.help);
		assertEquals(View.VISIBLE, app.helpLayout.getVisibility());
		// Help is a page bundled in the assets and loaded into the web view.
		assertEquals("file:///android_asset/help.html", shadowOf(app.helpView).getLastLoadedUrl());
		app.findViewById(R.id.closeHelp).performClick();
		assertEquals(View.VISIBLE, app.mainLayout.getVisibility());
		assertEquals(View.GONE, app.helpLayout.getVisibility());

		AppHost.menu(app, R.id.feedback);
		// Feedback opens a chooser that wraps a mailto intent, not a mail app directly.
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto", mail.getData().getScheme());
	}

	@Test
	public void backLeavesWithoutAnInterstitialWhenNoneIsReady() throws Exception {
		OfflineMap app = AppHost.launchAtTown();
		// With no interstitial ad ready, back finishes the activity at once.
		app.onBackPressed();
		assertTrue(app.isFinishing());
	}
}
