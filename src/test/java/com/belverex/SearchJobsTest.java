/*
 * Exercises the offline and online searches through the menus and checks the markers they place.
 * Most tests first download the town's search data, then run a search through search(), which
 * waits for the stop button to disappear. They compare the sorted marker titles from titles().
 * indexOf and tapMarker open a marker's detail dialog to check its rows, actions and favourites.
 * Other tests check which map a search uses, stopping on request and the marker limit.
 */
package com.belverex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.belverex.offlinemaps.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {
	/**
	 * Titles are sorted so the comparison does not depend on the order in which the search added
	 * markers.
	 */
	static List<String> titles(OfflineMap app) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < app.itemizedOverlay.size(); i++) {
			titles.add(app.itemizedOverlay.getItem(i).getTitle());
		}
		Collections.sort(titles);
		return titles;
	}

	/** Chooses a search menu item, types the query when it asks for one, and waits for the end. */
	static void search(OfflineMap app, int item, String query) throws InterruptedException {
		AppHost.menu(app, item);
		if (query != null) {
			AppHost.find(AppHost.latestAlert().getWindow().getDecorView(), EditText.class).setText(query);
			AppHost.press(DialogInterface.BUTTON_POSITIVE);
		}
		// The stop button stays visible while a search runs, so its GONE state marks the end of
		// the search.
		AppHost.runUntil(() -> app.stopSearchButton.getVisibility() == View.GONE, 10000);
	}

	/**
	 * Returns the overlay index of the first item whose title matches exactly, or -1 if none does.
	 */
	static int indexOf(OfflineMap app, String title) {
		for (int i = 0; i < app.itemizedOverlay.size(); i++) {
			if (app.itemizedOverlay.getItem(i).getTitle().equals(title)) {
				return i;
			}
		}
		return -1;
	}

	/** Taps the marker of the item at the index, as the user's finger would, on the drawn map. */
	static void tapMarker(OfflineMap app, int index) throws InterruptedException {
		// Drawing once into an offscreen bitmap gives the map view a current projection before any
		// pixels are computed.
		app.mapView.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
				app.mapView.getWidth(), app.mapView.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
		org.osmdroid.views.MapView.Projection pj = app.mapView.getProjection();
		android.graphics.Point p = pj.toPixels(app.itemizedOverlay.getItem(index).getPoint(), null);
		// Map pixels become view coordinates by subtracting the map pixel of the screen's top-left
		// corner. The tap lands 10 pixels above the item's point.
		android.graphics.Point screenOrigin = pj.fromMapPixels(0, 0, null);
		long now = android.os.SystemClock.uptimeMillis();
		app.itemizedOverlay.onSingleTapConfirmed(android.view.MotionEvent.obtain(now, now,
				android.view.MotionEvent.ACTION_UP, p.x - screenOrigin.x, p.y - screenOrigin.y - 10, 0), app.mapView);
		AppHost.run(100);
	}

	@Test
	public void searchesOfTheOpenMapMarkWhatTheyFind() throws Exception {
		OfflineMap app = AppHost.launchAtTown();
		AppHost.downloadSearchData(app, "Town");

		// Pub search titles are the type followed by the name, and the first overlay item carries
		// the beer marker.
		search(app, R.id.show_hide_pubs, null);
		assertEquals(List.of("cafe Cafe Linde", "pub The Red Lion", "pub Zum Anker", "restaurant Trattoria Roma"), titles(app));
		assertEquals(app.marker_beer, app.itemizedOverlay.getItem(0).getMarker(0));
		search(app, R.id.show_hide_tourism, null);
		assertEquals(List.of("castle Lindenfeld Castle", "museum Town Museum", "viewpoint Hill Viewpoint"), titles(app));
		assertEquals(OsmIcons.museum, app.itemizedOverlay.getItem(indexOf(app, "museum Town Museum")).getMarker(0));
		// Wiki search titles carry only the name.
		search(app, R.id.show_hide_wiki, null);
		assertEquals(List.of("Lindenfeld Castle", "St. Mary", "Town Museum"), titles(app));
		// Name search matches the text anywhere in the name, regardless of case.
		search(app, R.id.search_by_name, "linde");
		assertEquals(List.of("Hotel Linde", "Linden Park", "Lindenfeld Castle", "cafe Cafe Linde"), titles(app));
		search(app, R.id.search_by_type, "bakery");
		assertEquals(List.of("bakery Baker Braun"), titles(app));
		// Tag queries take the form key/value, and the title adds the value in parentheses.
		search(app, R.id.search_by_tag, "cuisine/italian");
		assertEquals(List.of("cuisine Trattoria Roma (italian)"), titles(app));
		search(app, R.id.search_by_addr, "Main Street, 12");
		assertEquals(List.of("Main Street, 12"), titles(app));
		// A street given without a house number is drawn as a street overlay instead of a marker.
		search(app, R.id.search_by_addr, "Main Street");
		assertEquals(1, app.foundStreetOverlays.size());

		// the last query of each kind is offered again
		AppHost.menu(app, R.id.search_by_name);
		assertEquals("linde", AppHost.find(AppHost.latestAlert().getWindow().getDecorView(), EditText.class).getText().toString());
		AppHost.press(DialogInterface.BUTTON_NEGATIVE);

		// A search with no results shows an alert instead of markers.
		search(app, R.id.search_by_name, "nowhere");
		assertEquals("Nothing found", AppHost.message(AppHost.latestAlert()));
	}

	@Test
	public void tagSearchKeepsOneElementKindAndFindsRelations() throws Exception {
		OfflineMap app = AppHost.launchAtTown();
		AppHost.downloadSearchData(app, "Town");
		AppHost.menu(app, R.id.search_by_tag);
		View view = AppHost.latestAlert().getWindow().getDecorView();
		CheckBox nodes = view.findViewById(R.id.nodesCheckBox);
		CheckBox ways = view.findViewById(R.id.waysCheckBox);
		CheckBox relations = view.findViewById(R.id.relationsCheckBox);
		// After this sequence of clicks only relations is checked, and the query then finds only
		// the route relation.
		relations.performClick();
		nodes.performClick();
		ways.performClick();
		relations.performClick();
		assertTrue(relations.isChecked());
		((EditText) view.findViewById(R.id.input)).setText("route/foot");
		AppHost.press(DialogInterface.BUTTON_POSITIVE);
		AppHost.runUntil(() -> app.stopSearchButton.getVisibility() == View.GONE, 10000);
		assertEquals(List.of("route Castle Walk (foot)"), titles(app));

		// Reopening the dialog shows the checkbox state from the last search.
		AppHost.menu(app, R.id.search_by_tag);
		view = AppHost.latestAlert().getWindow().getDecorView();
		assertFalse(((CheckBox) view.findViewById(R.id.nodesCheckBox)).isChecked());
		assertTrue(((CheckBox) view.findViewById(R.id.relationsCheckBox)).isChecked());
	}

	@Test
	public void searchPicksTheOneMapCoveringTheViewOrAsksToSelect() throws Exception {
		AppHost.downloadSearchData(AppHost.launchAtTown(), "Town");
		// started again with no map open
		OfflineMap app = AppHost.launchAtTown();
		// With no map open, the search picks the one stored map that covers the view and opens it.
		search(app, R.id.show_hide_pubs, null);
		assertEquals(4, app.itemizedOverlay.size());
		String town = app.osmDataStorage.getPath();
		MapJobsTest.mapFile("Far", 10.0, 51.0, 10.02, 50.98);
		AppHost.menu(app, R.id.select_osm_file);
		MapJobsTest.pick("Far");
		// Far is open, but the view is back over the town, so the search switches to the town map
		// that covers it.
		app.mapView.getController().setCenter(new org.osmdroid.util.GeoPoint(50.005, 8.007));
		search(app, R.id.show_hide_pubs, null);
		assertEquals(town, app.osmDataStorage.getPath());
		assertEquals(4, app.itemizedOverlay.size());

		// A second map with the town's bounds means two maps cover the view, so the app asks the
		// user to choose one.
		MapJobsTest.mapFile("Twin", 8.0, 50.01, 8.015, 50.0);
		AppHost.menu(app, R.id.select_osm_file);
		MapJobsTest.pick("Far");
		app.mapView.getController().setCenter(new org.osmdroid.util.GeoPoint(50.005, 8.007));
		AppHost.menu(app, R.id.show_hide_pubs);
		assertEquals("Please, select map to use the search.", AppHost.message(AppHost.latestAlert()));
	}

	@Test
	public void searchStopsOnRequestAndAtAHundredMarkers() throws Exception {
		OfflineMap app = AppHost.launchAtTown();
		File file = MapJobsTest.mapFile("Pubs", 8.0, 50.01, 8.015, 50.0);
		OsmDataStorage pubs = new OsmDataStorage(app, file.getAbsolutePath());
		pubs.getWritableDatabase();
		// Inserts 150 pubs 0.00005 degrees apart. The last lies at 50.0085, 8.0085, still inside
		// the file's bounds.
		for (int i = 1; i <= 150; i++) {
			java.util.Map<String, String> tags = new java.util.HashMap<>();
			tags.put("amenity", "pub");
			tags.put("name", "Pub " + i);
			pubs.insertNode(i, 50.001 + i * 0.00005, 8.001 + i * 0.00005, tags);
		}
		pubs.close();
		AppHost.menu(app, R.id.select_osm_file);
		MapJobsTest.pick("Pubs");
		app.mapView.getController().setCenter(new org.osmdroid.util.GeoPoint(50.005, 8.007));
		search(app, R.id.show_hide_pubs, null);
		// The search stops at 100 markers and says so in an alert.
		AppHost.runUntil(() -> "Too many objects found, search stopped..".equals(AppHost.message(AppHost.latestAlert())), 5000);
		assertEquals(100, app.itemizedOverlay.size());

		// the storage's lock holds the new search at its first query until Stop has been pressed
		synchronized (app.osmDataStorage) {
			AppHost.menu(app, R.id.show_hide_pubs);
			// Stop is pressed while the new search is blocked, and the lock is held a while longer
			// before the search may go on.
			app.stopSearchButton.performClick();
			Thread.sleep(300);
		}
		AppHost.runUntil(() -> app.stopSearchButton.getVisibility() == View.GONE, 5000);
		assertEquals("Search stopped", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void onlineSearchMarksAndZoomsToThePlace() throws Exception {
		OfflineMap app = AppHost.launchAtTown();
		// Starting at zoom 5 shows that the online result moves the map closer.
		app.mapView.getController().setZoom(5);
		search(app, R.id.online_search, "castle");
		assertEquals(List.of("Castle Walk", "Lindenfeld Castle"), titles(app));
		assertEquals("Search done...", ShadowToast.getTextOfLatestToast());
		assertTrue(app.mapView.getZoomLevel() > 5);
		// A query with no match gives a different toast.
		search(app, R.id.online_search, "atlantis");
		assertEquals("Search done, nothing found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void markerDetailsListTagsAndOfferWikipediaRoutingSmsAndFavourites() throws Exception {
		OfflineMap app = AppHost.launchAtTown();
		// The package manager is set to report telephony and the app is launched again; the
		// details dialog then offers SMS coordinates.
		shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY, true);
		app = AppHost.launchAtTown();
		AppHost.downloadSearchData(app, "Town");
		search(app, R.id.show_hide_wiki, null);
		int castle = indexOf(app, "Lindenfeld Castle");
		org.osmdroid.util.GeoPoint point = app.itemizedOverlay.getItem(castle).getPoint();
		tapMarker(app, castle);
		android.app.AlertDialog details = AppHost.latestAlert();
		assertEquals("Details", shadowOf(details).getTitle().toString());
		String text = AppHost.dialogText();
		// Rows show the key and the value on separate lines, with coordinates given to four
		// decimals.
		assertTrue(text, text.contains("wikipedia\nde:Burg Lindenfeld"));
		assertTrue(text, text.contains("latitude\n50.0085") && text.contains("longitude\n8.0090"));
		assertTrue(text, text.contains("SMS coordinates"));

		android.widget.ListView rows = AppHost.find(details.getWindow().getDecorView(), android.widget.ListView.class);
		// Clicking the wikipedia row starts an activity whose address is built from the value's
		// language prefix and title.
		for (int i = 0; i < rows.getCount(); i++) {
			if (((java.util.Map<?, ?>) rows.getItemAtPosition(i)).get("key").equals("wikipedia")) {
				shadowOf(rows).performItemClick(i);
			}
		}
		assertEquals("http://de.wikipedia.org/wiki/Burg Lindenfeld", shadowOf(app).getNextStartedActivity().getData().toString());

		// The favourites button is found by its text among the dialog's touchable views.
		for (View b : details.getWindow().getDecorView().getTouchables()) {
			if (b instanceof android.widget.Button && ((android.widget.Button) b).getText().toString().equals("Add to favorites")) {
				b.performClick();
			}
		}
		assertEquals("object 'Lindenfeld Castle' has been added to favorite places", ShadowToast.getTextOfLatestToast());
		android.database.Cursor saved = app.favoritesStorage.fetchPlaces("Lindenfeld", false);
		assertEquals(1, saved.getCount());

		// Pressing positive in the details starts going to the castle: only its marker stays, and
		// it becomes the destination.
		tapMarker(app, castle);
		AppHost.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, app.itemizedOverlay.size());
		assertTrue(app.myLocationOverlay.hasDestinationPoint(point));
		// The remaining marker's details now offer Stop going to. Neutral sends the coordinates by
		// SMS, and positive then clears the destination.
		tapMarker(app, 0);
		assertEquals("Stop going to", AppHost.latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		AppHost.press(DialogInterface.BUTTON_NEUTRAL);
		android.content.Intent sms = shadowOf(app).getNextStartedActivity();
		assertEquals("http://launch.for.me/offlinemaps/lat=50.0085/lon=8.0090\n", sms.getStringExtra("sms_body"));
		AppHost.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(null, app.myLocationOverlay.getDestinationPoint());
	}
}
