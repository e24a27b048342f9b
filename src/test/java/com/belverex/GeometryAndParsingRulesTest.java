/*
 * Checks, without a device, the plain rules under the map code. It covers how BoundingBox turns
 * degrees into E6 integers and tests overlap and containment, and how tiles and tile counts follow
 * from coordinates and zoom. It also covers how map file names carry bounds and a display name,
 * and how Overpass and Nominatim queries are written as URLs. Finally it checks how the two
 * streaming JSON parsers feed a handler whose return value decides whether parsing goes on. Each
 * test builds its own inputs, and the tests share no state.
 */
package com.belverex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeometryAndParsingRulesTest {
	@Test
	public void boundingBoxTruncatesE6AndTestsEdgesInclusively() {
		// Arguments go west, north, east, south. -1.0000009 times 1e6 is -1000000.9, which becomes
		// -1000000, so the E6 conversion drops the fraction toward zero rather than flooring to
		// -1000001.
		BoundingBox box = new BoundingBox(-1.0000009, 2.0000009, 3.0, 1.0);
		assertEquals(-1000000, box.getWestE6());
		assertEquals(2000000, box.getNorthE6());
		// touching starts exactly at box's east edge, 3.0, so a shared edge counts as
		// intersecting. apart starts 0.000001 further east and does not intersect.
		BoundingBox touching = new BoundingBox(3.0, 2.0, 4.0, 1.0);
		BoundingBox apart = new BoundingBox(3.000001, 2.0, 4.0, 1.0);
		assertTrue(box.intersects(touching));
		assertFalse(box.intersects(apart));
		// West 3 and east -1, and north 1 and south 2, are given swapped, yet the box still meets
		// touching, so intersects puts the corners in order itself.
		assertTrue(new BoundingBox(3.0, 1.0, -1.0, 2.0).intersects(touching));
		// contains takes latitude, then longitude, in E6. Latitude 2.0 and longitude 3.0 lie on
		// the north and east edges and count as inside, while one micro-degree beyond does not.
		assertTrue(box.contains(2000000, 3000000));
		assertFalse(box.contains(2000001, 3000000));
		// With swapped corners, latitude 1.5 lies between 1 and 2 and longitude 0 lies between -1
		// and 3, so containment also orders the corners. Longitude 3.000001 is outside.
		assertTrue(new BoundingBox(3.0, 1.0, -1.0, 2.0).contains(1500000, 0));
		assertFalse(new BoundingBox(3.0, 1.0, -1.0, 2.0).contains(1500000, 3000001));
	}

	@Test
	public void tilesCoverTheirBoundsAndCountInclusively() {
		// The single zoom-0 tile spans the whole Mercator world: longitude -180 to 180 and
		// latitude about plus or minus 85.0511.
		BoundingBox world = BoundingBox.tile2boundingBox(0, 0, 0);
		assertEquals(-180.0, world.west, 1e-9);
		assertEquals(85.0511, world.north, 1e-4);
		assertEquals(-85.0511, world.south, 1e-4);
		// Tile x 1, y 0 at zoom 1 is the north-east quarter, whose west and south edges are the
		// prime meridian and the equator.
		BoundingBox ne = Tile.getBoundingBox(1, 0, 1);
		assertEquals(0.0, ne.west, 1e-9);
		assertEquals(0.0, ne.south, 1e-9);

		// A tile found for a point must contain that point when its bounds are rebuilt, so
		// fromCoordinates and getBoundingBox have to agree.
		Tile tile = Tile.fromCoordinates(50.005, 8.007, 16);
		assertTrue(Tile.getBoundingBox(tile.x, tile.y, 16).contains(50005000, 8007000));
		// Zoom 2 has 4 columns, and longitude 0 gives (0 + 180) / 360 * 4 = 2. Rows grow
		// southward, so latitude 60 gets a smaller y than latitude 50.
		assertEquals(2, MapUtils.toTileX(0, 2));
		assertTrue(MapUtils.toTileY(60, 5) < MapUtils.toTileY(50, 5));
		// The tile URL puts zoom, x and y into the path in that order.
		assertEquals("http://tile.openstreetmap.org/16/34239/22207.png", MapUtils.getTileUrl(34239, 22207, 16));

		// Arguments are west, north, east, south, zoom. This box is a few metres wide and lies
		// inside one zoom-16 tile.
		assertEquals(1, MapUtils.countTilesForBoundingBox(8.001, 50.002, 8.0011, 50.0019, 16));
		// At zoom 2, longitude -0.1 falls in column 1 and 0.1 in column 2. Both latitudes lie just
		// north of the equator in row 1, so counting both end columns inclusively gives 2 × 1 = 2.
		assertEquals(2, MapUtils.countTilesForBoundingBox(-0.1, 0.1, 0.1, 0.05, 2));
		// Summed over zooms 0 to 2: one tile at zoom 0, then a 2 × 2 block at zoom 1 (columns 0-1,
		// rows 0-1) and another at zoom 2 (columns 1-2, rows 1-2), because the box straddles both
		// the equator and the prime meridian.
		assertEquals(1 + 4 + 4, MapUtils.countTilesForBoundingBox(new BoundingBox(-0.1, 0.1, 0.1, -0.1), 0, 2));
		List<Tile> tiles = MapUtils.tilesForBoundingBox(7.99, 50.01, 8.02, 49.99, 14);
		// The list and the count must agree, since both cover the same inclusive column and row
		// ranges.
		assertEquals(MapUtils.countTilesForBoundingBox(7.99, 50.01, 8.02, 49.99, 14), tiles.size());

		// the update check collects tiles of changed nodes in a set: each tile once
		HashSet<Tile> touched = new HashSet<>();
		// The first two points fall in one zoom-16 tile, so the set keeps only one of them. The
		// zoom-15 tile is kept as a second entry, so Tile equality takes zoom into account along
		// with x and y.
		touched.add(Tile.fromCoordinates(50.0050, 8.0070, 16));
		touched.add(Tile.fromCoordinates(50.0051, 8.0071, 16));
		touched.add(Tile.fromCoordinates(50.0051, 8.0071, 15));
		assertEquals(2, touched.size());
	}

	@Test
	public void mapFileNamesCarryBoundsAndName() {
		// The name holds west, north, east and south followed by the display name, all joined by
		// hyphens. A negative number leaves a double hyphen, which the parser must read as a
		// separator plus a sign.
		File negative = new File("-1.500000--2.000000-3.000000-4.000000-Home.osm.sqlite");
		BoundingBox box = OsmMap.getBoundingBoxFromOsmFile(negative);
		assertEquals(-1.5, box.west, 1e-9);
		assertEquals(-2.0, box.north, 1e-9);
		assertEquals(3.0, box.east, 1e-9);
		assertEquals(4.0, box.south, 1e-9);
		assertEquals("Home", OsmMap.getDisplayName(negative));
		// The map's point is the centre of its bounds: latitude (-2 + 4) / 2 = 1.0 and longitude
		// (-1.5 + 3) / 2 = 0.75.
		assertEquals(1.0, OsmMap.getGeoPointFromOsmFile(negative).getLatitudeE6() / 1e6, 1e-6);
		assertEquals(0.75, OsmMap.getGeoPointFromOsmFile(negative).getLongitudeE6() / 1e6, 1e-6);

		// Numbers may use a decimal comma. A display name may itself contain hyphens, which are
		// kept because everything after the fourth number forms the name.
		File comma = new File("8,000000-50,010000-8,015000-50,000000-Lindenfeld-Nord.osm.sqlite");
		assertEquals(50.01, OsmMap.getBoundingBoxFromOsmFile(comma).north, 1e-9);
		assertEquals("Lindenfeld-Nord", OsmMap.getDisplayName(comma));

		// Fewer than four numbers, or parts that are not numbers, give no bounds. The display name
		// is still taken from what follows the fourth hyphen-separated part.
		assertNull(OsmMap.getBoundingBoxFromOsmFile(new File("1-2-3.osm.sqlite")));
		assertNull(OsmMap.getBoundingBoxFromOsmFile(new File("a-b-c-d-Home.osm.sqlite")));
		assertEquals("Home", OsmMap.getDisplayName(new File("a-b-c-d-Home.osm.sqlite")));
		// A file name with no display part gives an empty display name rather than null.
		assertEquals("", OsmMap.getDisplayName(new File("1.000000-2.000000-3.000000-4.000000.osm.sqlite")));
	}

	@Test
	public void osmObjectsGivePositionsInDegreesAndTypesFromTags() {
		java.util.HashMap<String, String> tags = new java.util.HashMap<>();
		tags.put("cuisine", "pizza");
		OsmObjectInfo info = new OsmObjectInfo(tags);
		// With cuisine as the only tag, type() reports that key. hasTagOrAmenity finds the key
		// whatever its case and returns its value.
		assertEquals("cuisine", info.type());
		assertEquals("pizza", info.hasTagOrAmenity("CUISINE"));
		// Positions go in as degrees and come back in E6: 50.5 becomes 50500000 and 8.25 becomes
		// 8250000.
		org.osmdroid.util.GeoPoint position = new OsmObject(1, 50.5, 8.25, info).getPosition();
		assertEquals(50500000, position.getLatitudeE6());
		assertEquals(8250000, position.getLongitudeE6());
	}

	@Test
	public void overpassQueriesInBothForms() {
		// The constructor takes west, north, east, south, and the query writes the box as south,
		// west, north, east with four decimals.
		OsmQuery tagged = new OsmQuery(8.0, 50.01, 8.015, 50.0);
		String url = tagged.toString();
		// Default settings give XML output, a timeout of 3600 and one tagged node clause per key
		// inside a union. The output is requested with metadata, and its space is written as %20.
		assertTrue(url.startsWith("http://www.overpass-api.de/api/interpreter?data=[out:xml][timeout:3600];("));
		assertTrue(url.contains("node(50.0000,8.0000,50.0100,8.0150)[\"man_made\"];"));
		assertTrue(url.contains("node(50.0000,8.0000,50.0100,8.0150)[\"public_transport\"];"));
		assertTrue(url.endsWith(");out%20meta;"));

		OsmQuery all = new OsmQuery(8.0, 50.01, 8.015, 50.0);
		// InfoLevel.All drops the tag filters and asks for the box's nodes, relations and ways.
		// setNewerThan adds a newer filter to each clause, formatted in UTC with milliseconds.
		// Turning meta off and quadtile order on changes the output to out qt.
		all.setInfoLevel(OsmQuery.InfoLevel.All);
		all.setProvider(OsmQuery.Providers.Rambler_RU);
		all.setOutputFormat("json");
		all.setMeta(false);
		all.setNewerThan(new java.util.Date(1514764800000L));
		all.setOrderByQuadtiles(true);
		assertEquals("http://overpass.osm.rambler.ru/cgi/interpreter?data=[out:json][timeout:3600];("
				+ "node(50.0000,8.0000,50.0100,8.0150)(newer:\"2018-01-01T00:00:00.000Z\");"
				+ "relation(50.0000,8.0000,50.0100,8.0150)(newer:\"2018-01-01T00:00:00.000Z\");"
				+ "way(50.0000,8.0000,50.0100,8.0150)(newer:\"2018-01-01T00:00:00.000Z\"););out%20qt;", all.toString());
		// Spaces in the search text are written as plus signs, and JSON output is requested.
		assertEquals("http://nominatim.openstreetmap.org/search?q=Burg+Lindenfeld&format=json",
				new NominatimQuery("Burg Lindenfeld").toString());
	}

	/**
	 * Wraps the text as a UTF-8 byte stream, the form both parsers read.
	 */
	static ByteArrayInputStream json(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void overpassParserReadsElementsAndSkipsWhatItCannot() throws Exception {
		List<String> seen = new ArrayList<>();
		OsmJsonStreamParser parser = new OsmJsonStreamParser();
		// Each callback records what it received. onNode returns false for id 3, so a later parse
		// can check that a false result ends parsing.
		parser.setHandler(new OsmJsonStreamParser.Handler() {
			public boolean onNode(long id, double lat, double lon, Map<String, String> tags) {
				seen.add("node " + id + " " + lat + " " + lon + " " + tags);
				return id != 3;
			}

			public boolean onWay(long id, List<Long> ids, Map<String, String> tags) {
				seen.add("way " + id + " " + ids + " " + tags);
				return true;
			}

			public boolean onRelation(long id, ArrayList<OsmJsonStreamParser.RelationMember> members, Map<String, String> tags) {
				seen.add("relation " + id + " " + members.size() + " " + members.get(0).type + " " + members.get(0).memberId + " "
						+ members.get(0).role + " " + tags);
				return true;
			}
		});
		// The header fields before elements, including the nested osm3s object, have to be skipped
		// for elements to be reached.
		String header = "{\"version\":0.6,\"generator\":\"g\",\"osm3s\":{\"a\":{\"b\":1}},\"elements\":[";
		// Only node 1 with its tags, node 2, way 5 and relation 6 are reported. The node whose id
		// comes before its type is not reported, and neither is the area. Node 2 has no
		// coordinates and arrives as 0.0, 0.0 with null tags, and the member's fields are read in
		// any order.
		assertTrue(parser.parse(json(header
				+ "{\"type\":\"node\",\"id\":1,\"lat\":50.5,\"lon\":8.5,\"tags\":{\"amenity\":\"pub\"}},"
				+ "{\"id\":9,\"type\":\"node\"},"
				+ "{\"type\":\"area\",\"id\":7},"
				+ "{\"type\":\"node\",\"id\":2},"
				+ "{\"type\":\"way\",\"id\":5,\"nodes\":[1,2]},"
				+ "{\"type\":\"relation\",\"id\":6,\"members\":[{\"role\":\"stop\",\"ref\":1,\"type\":\"node\"}]}]}")));
		assertEquals(List.of("node 1 50.5 8.5 {amenity=pub}", "node 2 0.0 0.0 null", "way 5 [1, 2] null",
				"relation 6 1 node 1 stop null"), seen);

		// fields holding objects or arrays of objects are skipped whole, in elements and members
		seen.clear();
		// A type key inside a tags object does not decide an element's kind. Here the area and the
		// id-first node stay unreported, and the relation reports 2 members with the way first.
		assertTrue(parser.parse(json(header
				+ "{\"type\":\"way\",\"id\":5,\"bounds\":{\"minlat\":1},\"nodes\":[1,2],"
				+ "\"geometry\":[{\"lat\":1,\"lon\":2},{\"lat\":3,\"lon\":4}],\"tags\":{\"highway\":\"path\"}},"
				+ "{\"type\":\"relation\",\"id\":6,\"center\":{\"lat\":1},\"members\":[{\"type\":\"way\",\"ref\":5,"
				+ "\"geometry\":[{\"lat\":1},{\"lat\":2}],\"role\":\"outer\"},{\"type\":\"node\",\"ref\":1}],\"tags\":{\"type\":\"route\"}},"
				+ "{\"type\":\"area\",\"id\":7,\"tags\":{\"type\":\"node\"},\"members\":[{\"a\":[1]}]},"
				+ "{\"id\":9,\"tags\":{\"type\":\"node\"},\"type\":\"node\"},"
				+ "{\"type\":\"node\",\"id\":2}]}")));
		assertEquals(List.of("way 5 [1, 2] {highway=path}", "relation 6 2 way 5 outer {type=route}", "node 2 0.0 0.0 null"), seen);

		seen.clear();
		// Node 3 makes the handler return false, so parse returns false and node 4 is never
		// delivered.
		assertFalse(parser.parse(json(header + "{\"type\":\"node\",\"id\":3},{\"type\":\"node\",\"id\":4}]}")));
		assertEquals(1, seen.size());

		seen.clear();
		// With a header that holds only version, the element is not delivered, yet parse still
		// returns true.
		assertTrue(parser.parse(json("{\"version\":0.6,\"elements\":[{\"type\":\"node\",\"id\":1}]}")));
		assertTrue(seen.isEmpty());
	}

	@Test
	public void nominatimParserPassesBoundsAsTopBottomLeftRight() throws Exception {
		List<String> seen = new ArrayList<>();
		NominatimJsonStreamParser parser = new NominatimJsonStreamParser();
		// The handler's return value decides whether parsing goes on: it is true after the first
		// and second results and false after the third.
		parser.setHandler((name, lat, lon, top, bottom, left, right) -> {
			seen.add(name + " " + lat + " " + lon + " " + top + " " + bottom + " " + left + " " + right);
			return seen.size() < 3;
		});
		// boundingbox lists its four values as strings. The handler gets the first as bottom
		// (50.4), the second as top (50.6), then left 8.4 and right 8.6, and the address object is
		// skipped.
		assertTrue(parser.parse(json("[{\"display_name\":\"Castle\",\"address\":{\"road\":\"Hill\"},\"lat\":\"50.5\",\"lon\":\"8.5\","
				+ "\"boundingbox\":[\"50.4\",\"50.6\",\"8.4\",\"8.6\"]},{\"lat\":1}]")));
		assertEquals(List.of("Castle 50.5 8.5 50.6 50.4 8.4 8.6"), seen.subList(0, 1));
		// A result that has only lat arrives with a null name and 0.0 for every missing number.
		assertEquals("null 1.0 0.0 0.0 0.0 0.0 0.0", seen.get(1));
		seen.clear();
		// The third call returns false, so parsing stops before the fourth result and parse
		// reports false.
		assertFalse(parser.parse(json("[{\"lat\":1},{\"lat\":2},{\"lat\":3},{\"lat\":4}]")));
		assertEquals(3, seen.size());
		// A root that is an object instead of an array is accepted without an exception, and parse
		// returns true.
		assertTrue(parser.parse(json("{\"error\":\"no\"}")));
	}
}
