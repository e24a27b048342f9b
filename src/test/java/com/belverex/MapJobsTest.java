/*
 * Drives the map menu jobs end to end under Robolectric: downloading tiles and search data,
 * deleting tiles and maps, choosing a map, and checking for and applying updates. Each test starts
 * the app through AppHost, triggers menu items or buttons and answers the dialogs that follow. It
 * then waits until the dialog text shows the job's final message. Results are checked on disk, in
 * the tile database read directly through tileData, and in the activity's open storage and
 * overlays. mapFile and pick are also used by the search tests.
 */
package com.belverex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.belverex.offlinemaps.R;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {
	/**
	 * Reads one tile's blob straight from the tiles table, or returns null when the tile is
	 * absent. Rows are stored counted from the bottom, so y is flipped: at zoom 16, y 22207
	 * becomes 65536 - 22207 - 1 = 43328.
	 */
	static byte[] tileData(OsmTilesStorage tiles, Tile t) {
		Cursor c = tiles.getReadableDatabase().rawQuery(
				"select tile_data from tiles where zoom_level = ? and tile_column = ? and tile_row = ?",
				new String[] {"" + t.zoom, "" + t.x, "" + ((1 << t.zoom) - t.y - 1)});
		// The cursor is closed before returning, so repeated lookups do not leave cursors open.
		byte[] data = c.moveToFirst() ? c.getBlob(0) : null;
		c.close();
		return data;
	}

	/**
	 * Creates an empty map file whose name carries the bounds and display name. The app then lists
	 * the file and draws its area, even though it holds no search data.
	 */
	static File mapFile(String name, double west, double north, double east, double south) throws Exception {
		File file = new File(OsmMap.getMapFileNameFromDisplayName(name, new BoundingBox(west, north, east, south)));
		// Parent directories are created first, because createNewFile fails when they are missing.
		file.getParentFile().mkdirs();
		file.createNewFile();
		return file;
	}

	@Test
	public void downloadMapChecksTheSizeThenWritesTilesAndSearchDataAndOpensIt() throws Exception {
		OfflineMap app = AppHost.launchAtTown();
		// At zoom 2 the visible area is refused as too large. At zoom 9 the dialog offers an
		// estimated time instead, and the negative button dismisses it.
		app.mapView.getController().setZoom(2);
		AppHost.menu(app, R.id.download_map);
		assertEquals("The area selected is too large", shadowOf(AppHost.latestAlert()).getTitle().toString());
		app.mapView.getController().setZoom(9);
		AppHost.menu(app, R.id.download_map);
		assertTrue(shadowOf(AppHost.latestAlert()).getTitle().toString().startsWith("The area selected might take ~ "));
		AppHost.press(DialogInterface.BUTTON_NEGATIVE);

		app.mapView.getController().setZoom(15);
		app.mapView.getController().setCenter(new org.osmdroid.util.GeoPoint(50.005, 8.007));
		AppHost.menu(app, R.id.download_map);
		AlertDialog dialog = AppHost.latestAlert();
		// Keeps only the dialog's checkboxes. One click on each turns every option off and
		// disables the positive button, and a second click turns them back on.
		List<View> boxes = dialog.getWindow().getDecorView().getTouchables();
		boxes.removeIf(v -> !(v instanceof android.widget.CheckBox));
		boxes.forEach(View::performClick);
		assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		boxes.forEach(View::performClick);
		assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		AppHost.find(dialog.getWindow().getDecorView(), EditText.class).setText("Lindenfeld");
		AppHost.press(DialogInterface.BUTTON_POSITIVE);
		// After the final message, the test checks that both parts of the job reported and that
		// exactly one file with the given name exists. That file must be the open storage, with
		// its area drawn and its nodes stored, and the zoom-0 tile must have been fetched too.
		AppHost.runUntil(() -> AppHost.dialogText().contains("Downloading completed"), 60000);
		String text = AppHost.dialogText();
		assertTrue(text, text.contains("Map tiles downloaded: "));
		assertTrue(text, text.contains("Search data downloaded: took "));
		File[] maps = OsmMap.getOsmDataFiles();
		assertEquals(1, maps.length);
		assertTrue(maps[0].getName().endsWith("-Lindenfeld.osm.sqlite"));
		assertEquals(maps[0].getAbsolutePath(), app.osmDataStorage.getPath());
		assertEquals(1, app.mapAreaOverlays.size());
		assertTrue(app.osmDataStorage.countNodes() > 0);
		assertTrue(OsmTilesStorage.getInstance(app).tileExists(0, 0, 0));

		AppHost.menu(app, R.id.download_map);
		// The same name in lower case still raises the overwrite question, so map names are
		// compared regardless of case.
		AppHost.find(AppHost.latestAlert().getWindow().getDecorView(), EditText.class).setText("lindenfeld");
		AppHost.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Map with such a name is already exists. Do you want to overwrite it?", AppHost.message(AppHost.latestAlert()));
	}

	@Test
	public void downloadTilesKeepsStoredOnesAndForceReplacesThem() throws Exception {
		OfflineMap app = AppHost.launchAtTown();
		OsmTilesStorage tiles = OsmTilesStorage.getInstance(app);
		Tile kept = Tile.fromCoordinates(50.005, 8.007, 16);
		// A one-byte placeholder tile is stored first, to see whether a normal download replaces
		// it.
		tiles.insertTile(kept.x, kept.y, 16, new byte[] {1});
		BoundingBox view = app.fromBoundingBoxE6(app.mapView.getBoundingBox());
		// Every tile from zoom 0 to 16 of the visible area counts toward the reported total,
		// including the tile already stored.
		int total = MapUtils.countTilesForBoundingBox(view, 0, 16);

		AppHost.menu(app, R.id.download_map_tiles);
		AppHost.runUntil(() -> AppHost.dialogText().contains("Map tiles downloaded"), 30000);
		assertTrue(AppHost.dialogText().contains(String.format("Map tiles downloaded: %d/%d tiles took", total, total)));
		// The placeholder survives the normal download, so tiles already stored are left as they
		// are.
		assertArrayEquals(new byte[] {1}, tileData(tiles, kept));
		assertTrue(tiles.tileExists(0, 0, 0));

		AppHost.menu(app, R.id.force_download_map_tiles);
		AppHost.runUntil(() -> AppHost.dialogText().contains("Map tiles downloaded"), 30000);
		// A forced download replaces the placeholder: its first byte is now 0x89 instead of 1.
		assertEquals((byte) 0x89, tileData(tiles, kept)[0]);
	}

	@Test
	public void downloadSearchDataPrefillsTheNameAndAsksBeforeOverwriting() throws Exception {
		OfflineMap app = AppHost.launchAtTown();
		// After search data for the shown area is downloaded, the file found by its display name
		// is the one that is open.
		AppHost.downloadSearchData(app, "Town");
		File map = OsmMap.findMapByDisplayName("Town");
		assertEquals(map.getAbsolutePath(), app.osmDataStorage.getPath());
		assertEquals(1, app.mapAreaOverlays.size());
		assertTrue(app.osmDataStorage.countNodes() > 0);

		// The name field comes prefilled with the open map's name. Confirming asks whether to
		// overwrite, and a second confirmation downloads into the same file, leaving one map file.
		AppHost.menu(app, R.id.download_osm_data);
		assertEquals("Town", AppHost.find(AppHost.latestAlert().getWindow().getDecorView(),
				android.widget.EditText.class).getText().toString());
		AppHost.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Map with such a name is already exists. Do you want to overwrite it?",
				AppHost.message(AppHost.latestAlert()));
		AppHost.press(DialogInterface.BUTTON_POSITIVE);
		AppHost.runUntil(() -> AppHost.dialogText().contains("Search data downloaded"), 30000);
		assertEquals(1, OsmMap.getOsmDataFiles().length);
	}

	@Test
	public void deleteTilesOfTheVisibleAreaReportsCountAndFreedSpace() throws Exception {
		OfflineMap app = AppHost.launchAtTown();
		OsmTilesStorage tiles = OsmTilesStorage.getInstance(app);
		BoundingBox view = app.fromBoundingBoxE6(app.mapView.getBoundingBox());
		int count = 0;
		// Fills every tile of the visible area at zooms 10 to 16 with 8192 zero bytes and counts
		// them, so the report can be compared with an exact number.
		for (int zoom = 10; zoom <= 16; zoom++) {
			for (Tile t : MapUtils.tilesForBoundingBox(view.west, view.north, view.east, view.south, zoom)) {
				tiles.insertTile(t.x, t.y, zoom, new byte[8192]);
				count++;
			}
		}
		AppHost.menu(app, R.id.delete_map_tiles);
		AppHost.press(DialogInterface.BUTTON_POSITIVE);
		AppHost.runUntil(() -> AppHost.dialogText().contains("deleted successfully"), 20000);
		String text = AppHost.dialogText();
		// The report must give the same count as deleted out of the same total, and include the
		// freed space.
		assertTrue(text, text.contains(String.format("%d of %d tiles has been deleted successfully, took", count, count)));
		assertTrue(text, text.contains(", freed  "));
		Tile t = Tile.fromCoordinates(50.005, 8.007, 16);
		assertFalse(tiles.tileExists(t.x, t.y, 16));
	}

	@Test
	public void deleteMapRemovesFileAndRectangleThenOffersItsTiles() throws Exception {
		OfflineMap app = AppHost.launchAtTown();
		AppHost.menu(app, R.id.delete_map);
		// With no map files, the menu only explains that there is nothing to delete.
		assertEquals("You don't have any search data files to delete.", AppHost.message(AppHost.latestAlert()));

		// Creates two map files with the same bounds, then launches the app again so it lists both
		// and draws two area overlays.
		File a = mapFile("A", 8.0, 50.01, 8.015, 50.0);
		File b = mapFile("B", 8.0, 50.01, 8.015, 50.0);
		app = AppHost.launchAtTown();
		assertEquals(2, app.mapAreaOverlays.size());
		AppHost.menu(app, R.id.delete_map);
		// Deleting map A removes its file and one area overlay.
		pick("A");
		assertFalse(a.exists());
		assertEquals(1, app.mapAreaOverlays.size());
		assertEquals("Map has been deleted", shadowOf(AppHost.latestAlert()).getTitle().toString());

		// Deleting the search data of B removes its file as well, and a toast confirms it.
		AppHost.menu(app, R.id.delete_osm_data);
		pick("B");
		assertFalse(b.exists());
		assertEquals("Search data deleted", ShadowToast.getTextOfLatestToast());
	}

	/** Picks the entry that starts with the name from the latest dialog's list. */
	static void pick(String name) throws InterruptedException {
		// Clicks every list entry that starts with name, so several matches are all clicked, and
		// then lets queued work run.
		ListView list = AppHost.find(AppHost.latestAlert().getWindow().getDecorView(), ListView.class);
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getAdapter().getItem(i).toString().startsWith(name)) {
				shadowOf(list).performItemClick(i);
			}
		}
		AppHost.run(100);
	}

	@Test
	public void selectMapListsMapsWithDatesAndOpensThePickedOne() throws Exception {
		OfflineMap app = AppHost.launchAtTown();
		AppHost.menu(app, R.id.select_osm_file);
		// With no map files, confirming the selection dialog leads to the download dialog.
		AppHost.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Downloading map", shadowOf(AppHost.latestAlert()).getTitle().toString());

		File far = mapFile("Far", 10.0, 51.0, 10.02, 50.98);
		// A fixed modification time gives a known date, which the list shows in parentheses after
		// the display name.
		far.setLastModified(1514764800000L);
		AppHost.menu(app, R.id.select_osm_file);
		ListView list = AppHost.find(AppHost.latestAlert().getWindow().getDecorView(), ListView.class);
		assertEquals("Far (Jan 01, 2018)", list.getAdapter().getItem(0));
		// Picking the entry opens the file and centres the map on its bounds: (51 + 50.98) / 2 =
		// 50.99 and (10 + 10.02) / 2 = 10.01.
		pick("Far");
		assertEquals(far.getAbsolutePath(), app.osmDataStorage.getPath());
		assertEquals(50.99, app.mapView.getMapCenter().getLatitudeE6() / 1e6, 0.001);
		assertEquals(10.01, app.mapView.getMapCenter().getLongitudeE6() / 1e6, 0.001);
	}

	@Test
	public void checkForUpdatesReportsChangesSinceTheMapsDate() throws Exception {
		OfflineMap app = AppHost.launchAtTown();
		// Without an open map, the check only shows a toast.
		app.checkForUpdateButton.performClick();
		assertEquals("There is no map selected to update", ShadowToast.getTextOfLatestToast());

		AppHost.downloadSearchData(app, "Town");
		File map = new File(app.osmDataStorage.getPath());
		// The file's modification time is the point from which changes are requested. Set to now,
		// nothing has changed, and the dialog offers Close.
		map.setLastModified(System.currentTimeMillis());
		app.checkForUpdateButton.performClick();
		AppHost.runUntil(() -> AppHost.dialogText().contains("Map wasn't changed"), 20000);
		assertTrue(AppHost.dialogText().contains("Close"));

		// Set back to the fixed older instant, the same check finds changes and offers Update.
		map.setLastModified(1514764800000L);
		app.checkForUpdateButton.performClick();
		AppHost.runUntil(() -> AppHost.dialogText().contains("Map was changed: "), 20000);
		// since 2018: a pub, the cafe, the viewpoint, the bakery, the supermarket, the park's 4 nodes;
		// the park; the walk
		assertTrue(AppHost.dialogText(), AppHost.dialogText().contains("9 nodes, 1 ways, 1 relations"));
		assertTrue(AppHost.dialogText().contains("Update"));
	}

	@Test
	public void mapWithoutSearchDataOffersItsDownload() throws Exception {
		// A map file with bounds but no search data is opened. The update menu then offers to
		// download the data, which ends up in that same file.
		File empty = mapFile("Empty", 8.0, 50.01, 8.015, 50.0);
		OfflineMap app = AppHost.launchAtTown();
		AppHost.menu(app, R.id.select_osm_file);
		pick("Empty");
		AppHost.menu(app, R.id.update_map);
		assertEquals("The map doesn't contain search data. Do you want to download it?",
				AppHost.message(AppHost.latestAlert()));
		AppHost.press(DialogInterface.BUTTON_POSITIVE);
		AppHost.runUntil(() -> AppHost.dialogText().contains("Search data downloaded"), 30000);
		assertTrue(new OsmDataStorage(app, empty.getAbsolutePath()).countNodes() > 0);
	}

	@Test
	public void updateSwapsInNewSearchDataAndRefreshesChangedTiles() throws Exception {
		OfflineMap app = AppHost.launchAtTown();
		AppHost.downloadSearchData(app, "Town");
		File map = new File(app.osmDataStorage.getPath());
		// Dating the map back makes the check find changes. The placeholder stored at the cafe's
		// tile then shows whether changed tiles are fetched again.
		map.setLastModified(1514764800000L);
		OsmTilesStorage tiles = OsmTilesStorage.getInstance(app);
		Tile cafe = Tile.fromCoordinates(50.0061, 8.0072, 16);
		tiles.insertTile(cafe.x, cafe.y, 16, new byte[] {1});

		app.checkForUpdateButton.performClick();
		AppHost.runUntil(() -> AppHost.dialogText().contains("Map was changed: "), 20000);
		Dialog check = ShadowDialog.getLatestDialog();
		((ProgressDialogWithAds) check).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.runUntil(() -> AppHost.dialogText().contains("Downloading completed"), 60000);
		String text = AppHost.dialogText();
		assertTrue(text, text.contains("Search data downloaded"));
		assertTrue(text, text.contains("Map tiles verified"));
		assertTrue(text, text.contains("Changed map tiles downloaded"));
		// Afterwards no temporary file is left beside the map, and the map's time has moved
		// forward. The cafe tile has been replaced, and the same path is still open with nodes.
		assertFalse(new File(map.getPath() + ".tmp").exists());
		assertTrue(map.lastModified() > 1514764800000L);
		assertEquals((byte) 0x89, tileData(tiles, cafe)[0]);
		assertEquals(map.getAbsolutePath(), app.osmDataStorage.getPath());
		assertTrue(app.osmDataStorage.countNodes() > 0);
	}
}
