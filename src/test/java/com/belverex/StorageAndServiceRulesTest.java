package com.belverex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.modules.ArchiveFileFactory;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StorageAndServiceRulesTest {
	final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Tests that pass the same name, such as osm.mbtiles, get the same path under the
	 * application's files directory.
	 */
	File file(String name) {
		return new File(app.getFilesDir(), name);
	}

	/**
	 * Reads the arguments as key, value, key, value: tags("amenity", "pub", "name", "Inside Inn")
	 * gives {amenity=pub, name=Inside Inn}. An odd count throws ArrayIndexOutOfBoundsException on
	 * the last key, and a repeated key keeps its later value.
	 */
	static Map<String, String> tags(String... pairs) {
		Map<String, String> tags = new HashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			tags.put(pairs[i], pairs[i + 1]);
		}
		return tags;
	}

	/**
	 * A new handler is set before each query, and the list is returned right after select runs, so
	 * the assertions count only objects reported before select returns.
	 */
	static List<String> fetch(OsmDataStorage storage, Runnable select) {
		List<String> found = new ArrayList<>();
		storage.setOnObjectFetchedHandler(object -> found.add(object.getInfo().getName()));
		select.run();
		return found;
	}

	/**
	 * The box spans longitude 8.0 to 8.01 and latitude 50.0 to 50.01. North Edge (lat 50.010) and
	 * West Edge (lon 8.000) lie exactly on its border, and Outside lies beyond it. Only Inside Inn
	 * passes, so border points count as outside.
	 */
	@Test
	public void searchDataSearchesKeepToTheBoxWithStrictEdges() {
		OsmDataStorage storage = new OsmDataStorage(app, file("t.osm.sqlite").getPath());
		storage.getWritableDatabase();
		storage.insertNode(1, 50.005, 8.005, tags("amenity", "pub", "name", "Inside Inn"));
		storage.insertNode(2, 50.010, 8.005, tags("amenity", "pub", "name", "North Edge"));
		storage.insertNode(3, 50.005, 8.000, tags("amenity", "bar", "name", "West Edge"));
		storage.insertNode(4, 50.020, 8.005, tags("amenity", "cafe", "name", "Outside"));
		storage.insertNode(5, 50.004, 8.004, tags("shop", "bakery", "name", "Bread Box", "addr:street", "Mill Road", "addr:housenumber", "7"));
		// Two untagged nodes inside the box serve only as the members of way 20, which gives the
		// Mill Road street a position.
		storage.insertNode(10, 50.003, 8.001, null);
		storage.insertNode(11, 50.003, 8.009, null);
		storage.insertWay(20, List.of(10L, 11L), tags("highway", "residential", "name", "Mill Road"));
		BoundingBox box = new BoundingBox(8.0, 50.01, 8.01, 50.0);

		assertEquals(List.of("Inside Inn"), fetch(storage, () -> storage.selectDrinkingFacilities(box)));
		assertEquals(List.of("Bread Box"), fetch(storage, () -> storage.selectByName(box, "BREAD")));
		assertEquals(List.of("Bread Box"), fetch(storage, () -> storage.selectByType(box, "bakery")));
		// A street alone finds the way but not Bread Box, although that shop's addr:street is Mill
		// Road. Adding house number 7 finds the shop instead, and a number no node carries finds
		// nothing. The upper-case BREAD above shows that name search ignores case.
		assertEquals(List.of("Mill Road"), fetch(storage, () -> storage.selectByAddress(box, "mill road")));
		assertEquals(List.of("Bread Box"), fetch(storage, () -> storage.selectByAddress(box, "Mill Road, 7")));
		assertEquals(List.of(), fetch(storage, () -> storage.selectByAddress(box, "Mill Road, 8")));

		// a node and a way with the same id keep their own tags
		storage.insertNode(20, 50.006, 8.006, tags("cuisine", "pizza"));
		// Way 20 carries the highway and name tags, yet node 20 returns only cuisine, so tags are
		// kept per id and type.
		assertEquals(Map.of("cuisine", "pizza"), storage.getObjectTags(20, OsmDataStorage.NodeType, null, null, null, null));
		storage.close();
	}

	@Test
	public void tileDatabaseStoresRowsFlippedAndDeletesByArea() throws Exception {
		File db = file("osm.mbtiles");
		OsmTilesStorage tiles = new OsmTilesStorage(app, db.getPath());
		tiles.getWritableDatabase();
		tiles.insertTile(1, 0, 1, new byte[] {1});
		tiles.updateTile(1, 0, 1, new byte[] {2});
		// osmdroid's own MBTiles reader finds it where a map view asks for it
		InputStream in = ArchiveFileFactory.getArchiveFile(db).getInputStream(TileSourceFactory.MAPNIK, new MapTile(1, 1, 0));
		// MapTile takes zoom first, so MapTile(1, 1, 0) is the tile inserted as x 1, y 0, zoom 1.
		// The read gives 2, so the update replaced the inserted bytes.
		assertEquals(2, in.read());
		// MBTiles counts rows from the south. Zoom 1 has 2 rows, so y 0 is stored as tile_row 2 -
		// 1 - 0 = 1.
		Cursor c = tiles.getReadableDatabase().rawQuery("select tile_row from tiles where zoom_level = 1", null);
		c.moveToFirst();
		assertEquals(1, c.getInt(0));
		c.close();

		BoundingBox area = new BoundingBox(8.0, 50.01, 8.015, 50.0);
		int inside = 0;
		// Every tile of the area is stored at zooms 12 to 18 and counted, so the deletion's total
		// can be checked exactly.
		for (int zoom = 12; zoom <= 18; zoom++) {
			for (Tile t : MapUtils.tilesForBoundingBox(area.west, area.north, area.east, area.south, zoom)) {
				tiles.insertTile(t.x, t.y, zoom, new byte[16]);
				inside++;
			}
		}
		// A zoom-16 tile one degree north and east of the area, which the deletion must leave in
		// place.
		Tile far = Tile.fromCoordinates(51.0, 9.0, 16);
		tiles.insertTile(far.x, far.y, 16, new byte[16]);
		List<Integer> bulks = new ArrayList<>();
		// One-element arrays let the anonymous listener, which can capture only effectively final
		// locals, hand its values back.
		int[] collected = new int[1];
		tiles.setOnDeleteTilesListener(new OsmTilesStorage.OnDeleteTilesListener() {
			public void onCollectedTilesToDelete(int count) {
				collected[0] = count;
			}

			public void onDeletedBulk(int count) {
				bulks.add(count);
			}
		});
		int deleted = tiles.deleteTiles(area.getWestE6(), area.getNorthE6(), area.getEastE6(), area.getSouthE6(), 12);
		assertEquals(inside, deleted);
		assertEquals(inside, collected[0]);
		assertEquals(inside, bulks.stream().mapToInt(Integer::intValue).sum());
		// The first report is a full block of 100 and the reports add up to the whole count, so
		// deletion runs and reports in blocks of 100.
		assertEquals(Integer.valueOf(100), bulks.get(0));
		assertTrue(tiles.tileExists(far.x, far.y, 16));
		// Tile (1, 0, 1) covers this very area: at zoom 1, longitude 8 falls in column 1 and
		// latitude 50 in row 0. Its survival shows that zoom 1 lies outside a deletion started
		// with 12.
		assertTrue(tiles.tileExists(1, 0, 1));

		// a stop in the middle of a block closes the block, so the database stays usable
		int inside18 = 0;
		for (Tile t : MapUtils.tilesForBoundingBox(area.west, area.north, area.east, area.south, 18)) {
			tiles.insertTile(t.x, t.y, 18, new byte[16]);
			inside18++;
		}
		// The latch opens on the first block's report, so the interrupt below lands after at least
		// one block is done.
		java.util.concurrent.CountDownLatch firstBlock = new java.util.concurrent.CountDownLatch(1);
		tiles.setOnDeleteTilesListener(new OsmTilesStorage.OnDeleteTilesListener() {
			public void onCollectedTilesToDelete(int count) {
			}

			public void onDeletedBulk(int count) {
				firstBlock.countDown();
			}
		});
		int[] stopped = new int[1];
		Thread deleter = new Thread(() -> stopped[0] = tiles.deleteTiles(area.getWestE6(), area.getNorthE6(), area.getEastE6(), area.getSouthE6(), 18));
		deleter.start();
		firstBlock.await();
		deleter.interrupt();
		deleter.join();
		boolean[] left = new boolean[1];
		// The reader runs on a daemon thread and gets 5 seconds. If the stopped deletion had left
		// the database blocked, left[0] would stay false and the assertion would fail instead of
		// hanging the run.
		Thread reader = new Thread(() -> left[0] = tiles.tileExists(far.x, far.y, 16));
		reader.setDaemon(true);
		reader.start();
		reader.join(5000);
		assertTrue(left[0]);
		Cursor rest = tiles.getReadableDatabase().rawQuery("select count(*) from tiles where zoom_level = 18", null);
		rest.moveToFirst();
		// After a stop, the returned count matches the rows actually removed: the zoom-18 rows
		// left equal those inserted minus it.
		assertEquals(inside18 - stopped[0], rest.getInt(0));
		rest.close();
		tiles.close();
	}

	@Test
	public void favouritesMatchByPrefixInsideTheBoxAndRenameAndDelete() {
		OsmMyPlacesStorage places = new OsmMyPlacesStorage(app, file("favorites.sqlite").getPath());
		// Positions are latitude and longitude in millionths of a degree, so Home lies at 50.005,
		// 8.007.
		places.insertPlace("Home", 50005000, 8007000, null);
		places.insertPlace("The Home Pub", 50006000, 8008000, null);
		places.insertPlace("Hill", 50010000, 8007000, null);
		// "h" matches Home and Hill but not The Home Pub, so matching is a case-ignoring prefix of
		// the name.
		assertEquals(2, places.fetchPlaces("h", false).getCount());
		// In the box with west 8.0, north 50.01, east 8.015 and south 50.0, Hill at latitude
		// 50.010 sits on the north edge and is left out, which leaves only Home.
		assertEquals(1, places.fetchPlaces("H", 8000000, 50010000, 8015000, 50000000, false).getCount());
		// An empty prefix lists all three places, and sorting by name puts Hill first. Column 1
		// holds the name.
		Cursor sorted = places.fetchPlaces("", true);
		sorted.moveToFirst();
		assertEquals("Hill", sorted.getString(1));
		places.renamePlace("Home", 50005000, 8007000, "House");
		// Rename and delete need both the name and the exact position to match. A wrong position,
		// even one millionth off as in the first delete below, changes nothing.
		places.renamePlace("Home", 1, 1, "Nowhere");
		assertEquals(1, places.fetchPlaces("House", false).getCount());
		places.deletePlace("House", 50005000, 8006999);
		assertEquals(1, places.fetchPlaces("House", false).getCount());
		places.deletePlace("House", 50005000, 8007000);
		assertEquals(0, places.fetchPlaces("House", false).getCount());
	}

	/**
	 * One wanted tile has x = -1. It still counts as processed and toward the total (2 each), but
	 * only the valid tile is downloaded (1) and stored.
	 */
	@Test
	public void tileDownloaderCountsAFailingTileAsProcessedNotDownloaded() throws Exception {
		osmserver.OsmServer.start();
		OsmTilesStorage tiles = new OsmTilesStorage(app, file("osm.mbtiles").getPath());
		tiles.getWritableDatabase();
		MBTilesTilerWriterFactory writers = new MBTilesTilerWriterFactory();
		writers.setStorage(tiles);
		MapTilesDownloader downloader = new MapTilesDownloader(writers);
		int[] result = new int[3];
		downloader.setProgressListener(new MapTilesDownloader.IMapDownloaderProgressListener() {
			public void onProgress(int processed, int downloaded, int total) {
			}

			public void onCompleted(int processed, int downloaded, int total, long millis, boolean completed, Exception e) {
				result[0] = processed;
				result[1] = downloaded;
				result[2] = total;
			}
		});
		HashSet<Tile> wanted = new HashSet<>();
		wanted.add(new Tile(34239, 22207, 16));
		wanted.add(new Tile(-1, 22207, 16));
		downloader.download(wanted);
		// download shuts its executor down before returning, so the counts from onCompleted are
		// final when read.
		assertTrue(downloader.exec.isShutdown());
		assertArrayEquals(new int[] {2, 1, 2}, result);
		assertTrue(tiles.tileExists(34239, 22207, 16));
	}

	@Test
	public void progressDialogShowsOnlyLabelledButtonsAndReportsWhichWasPressed() {
		android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		ProgressDialogWithAds pd = new ProgressDialogWithAds(activity, ProgressDialog.STYLE_HORIZONTAL);
		List<Integer> pressed = new ArrayList<>();
		pd.setNegativeButton("Cancel", (dialog, which) -> pressed.add(which));
		pd.setNeutralButton("Close", (dialog, which) -> pressed.add(which));
		pd.setMax(200);
		pd.setProgress(50);
		// The dialog's buttons exist only once it is shown, so getButton gives null before show.
		assertNull(pd.getButton(DialogInterface.BUTTON_NEGATIVE));
		pd.show();
		// The positive button was given no label and stays hidden.
		assertEquals(View.GONE, pd.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		Button cancel = pd.getButton(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Cancel", cancel.getText().toString());
		assertEquals(View.VISIBLE, cancel.getVisibility());
		// Each click reaches its listener with that button's own code, in click order.
		cancel.performClick();
		pd.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertEquals(List.of(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL), pressed);
		// Progress 50 of max 200 shows both as a percentage (25%) and as a count (50/200).
		assertTrue(AppHost.dialogText().contains("25%"));
		assertTrue(AppHost.dialogText().contains("50/200"));
		pd.setMessage("checking");
		pd.setProgressBarVisibility(View.GONE);
		assertFalse(AppHost.dialogText().contains("checking"));
	}

	@Test
	public void rescaleProviderServesDeepZoomsFromStoredParents() throws Exception {
		OfflineMap map = AppHost.launchAtTown();
		// Only this zoom-16 tile over the test town is stored, as a blank 256-pixel PNG.
		Tile parent = Tile.fromCoordinates(50.005, 8.007, 16);
		OsmTilesStorage tiles = OsmTilesStorage.getInstance(map);
		Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		tiles.insertTile(parent.x, parent.y, 16, png.toByteArray());
		// The zoom-17 child at (2x + 1, 2y) is the parent's north-east quarter.
		MapTile child = new MapTile(17, parent.x * 2 + 1, parent.y * 2);
		// The first request starts the lookup. runUntil then polls until the provider hands back a
		// drawable.
		map.mapView.getTileProvider().getMapTile(child);
		AppHost.runUntil(() -> map.mapView.getTileProvider().getMapTile(child) != null, 5000);
		Drawable scaled = map.mapView.getTileProvider().getMapTile(child);
		// The child is built from its stored parent as an RGB_565 bitmap and is not written to the
		// tile database.
		assertEquals(Bitmap.Config.RGB_565, ((BitmapDrawable) scaled).getBitmap().getConfig());
		assertFalse(tiles.tileExists(child.getX(), child.getY(), 17));
	}

	/**
	 * Receives the service's replies on the main looper and keeps them in arrival order.
	 */
	static class Client extends Handler {
		final List<Message> messages = new ArrayList<>();

		Client() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			// The looper recycles a message once handleMessage returns, so a copy is kept instead
			// of msg itself.
			messages.add(Message.obtain(msg));
		}

		/**
		 * Gives the latest recorded message with that code, or null while none has arrived.
		 * runUntil polls it.
		 */
		Message last(int what) {
			Message found = null;
			for (Message m : messages) {
				if (m.what == what) {
					found = m;
				}
			}
			return found;
		}
	}

	Messenger service(Client client) throws Exception {
		osmserver.OsmServer.start();
		// The shared storage instance is cleared so the service opens the tiles database at the
		// path set next, and not one left by an earlier test.
		ReflectionHelpers.setStaticField(OsmTilesStorage.class, "mInstance", null);
		OsmTilesStorage.setDbPath(file("osm.mbtiles").getPath());
		OfflineMapService service = Robolectric.buildService(OfflineMapService.class).create().get();
		Messenger messenger = new Messenger(service.onBind(null));
		Message register = Message.obtain(null, OfflineMapService.MSG_REGISTER_CLIENT);
		// client is passed as replyTo, the Messenger that the service's replies to this client go
		// through.
		register.replyTo = new Messenger(client);
		messenger.send(register);
		return messenger;
	}

	@Test
	public void failedUpdateKeepsTheMapAndDropsItsTemporaryFile() throws Exception {
		Client client = new Client();
		Messenger service = service(client);
		File map = file("map.osm.sqlite");
		map.createNewFile();
		// a server error, then data that the import can't store: a tag without a value
		File noValue = file("novalue.json");
		java.nio.file.Files.writeString(noValue.toPath(), "{\"version\":0.6,\"generator\":\"g\",\"osm3s\":{},\"elements\":"
				+ "[{\"type\":\"node\",\"id\":1,\"lat\":50,\"lon\":8,\"tags\":{\"note\":null}}]}");
		for (String query : List.of("http://www.overpass-api.de/api/interpreter?data=nonsense", noValue.toURI().toString())) {
			// Clearing the messages each round makes last() see only this request's replies.
			client.messages.clear();
			DownloadMapRequest request = new DownloadMapRequest();
			request.osmDataRequest = new DownloadOsmDataRequest(query, map.getPath(), true);
			service.send(Message.obtain(null, OfflineMapService.MSG_DOWNLOAD_MAP, request));
			AppHost.runUntil(() -> client.last(OfflineMap.MAP_DOWNLOAD_FINISHED) != null, 10000);
			DownloadOsmDataResponse response = (DownloadOsmDataResponse) client.last(OfflineMap.OSM_DATA_DOWNLOAD_FINISHED).obj;
			assertEquals(AbstractProgressMessage.State.Error, response.state);
			assertNotNull(response.exception);
			// After either failure the existing map file stays, and no map.osm.sqlite.tmp is left
			// beside it.
			assertTrue(map.exists());
			assertFalse(new File(map.getPath() + ".tmp").exists());
		}
	}

	@Test
	public void stoppedDownloadEndsWithoutAMapAndStoppedDeletionReportsAbort() throws Exception {
		Client client = new Client();
		Messenger service = service(client);
		DownloadMapRequest request = new DownloadMapRequest();
		request.mapFileName = file("big.osm.sqlite").getPath();
		// A box two degrees wide and high, far too much to finish in the 500 ms before the stop.
		request.tilesRequest = new DownloadMapTilesRequest(7.0, 51.0, 9.0, 49.0, 0, 16, false);
		service.send(Message.obtain(null, OfflineMapService.MSG_DOWNLOAD_MAP, request));
		AppHost.run(500);
		service.send(Message.obtain(null, OfflineMapService.MSG_STOP_DOWNLOAD_MAP));
		AppHost.runUntil(() -> client.last(OfflineMap.MAP_DOWNLOAD_FINISHED) != null, 20000);
		// A stopped download finishes with no map, and its tile response shows fewer tiles done
		// than wanted.
		assertNull(client.last(OfflineMap.MAP_DOWNLOAD_FINISHED).obj);
		DownloadMapTilesResponse tiles = (DownloadMapTilesResponse) client.last(OfflineMap.MAP_TILES_DOWNLOAD_FINISHED).obj;
		assertTrue(tiles.progress < tiles.total);

		OsmTilesStorage storage = OsmTilesStorage.getInstance(app);
		// Stores all 64 × 64 tiles of zoom 6, the whole level, so the near-worldwide deletion has
		// work to abort.
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 64; y++) {
				storage.insertTile(x, y, 6, new byte[4]);
			}
		}
		// holding the storage's lock keeps the deletion at its start until the stop arrives
		synchronized (storage) {
			service.send(Message.obtain(null, OfflineMapService.MSG_DELETE_TILES,
					new DeleteMapTilesRequest(-180000000, 85000000, 180000000, -85000000, 0, false)));
			AppHost.run(200);
			service.send(Message.obtain(null, OfflineMapService.MSG_STOP_DELETE_TILES));
			AppHost.run(200);
		}
		AppHost.runUntil(() -> client.last(OfflineMap.TILES_REMOVAL_FINISHED) != null, 10000);
		DeleteMapTilesResponse deleted = (DeleteMapTilesResponse) client.last(OfflineMap.TILES_REMOVAL_FINISHED).obj;
		assertEquals(AbstractProgressMessage.State.Aborted, deleted.state);
	}
}
