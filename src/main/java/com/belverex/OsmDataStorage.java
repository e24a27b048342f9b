/*
 * Stores map data (nodes, ways, relations and their tags) in a SQLite database built from an asset
 * script, and answers area searches against it. Importers call the insert methods. These reuse
 * prepared statements compiled in onOpen, so the database must be opened before the first insert.
 * Searches build SQL text by splicing conditions into bounding-rectangle templates. fetchObjects
 * then binds the area's E6 coordinates, turns rows into node or multi-node objects and hands each
 * one to the registered object handler. When a search finishes, aborts or throws, the completion
 * listener gets a status and the number of objects counted.
 */
package com.belverex;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OsmDataStorage extends SQLiteOpenHelperEx {
    /**
     * Schema version passed to the base helper; onUpgrade has an empty body, so no migration step
     * runs when this value changes.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Asset holding the schema script that onCreate runs; executeSQLScript splits it at
     * semicolons.
     */
    private static final String creationScriptFileName = "OsmData.ndm.sql";

    /**
     * These values are stored in object.type and tagsofobject.objectType; the type = 1, 2 and 3
     * literals written into the templates below must agree with them.
     */
    static final long NodeType = 1;
    static final long WayType = 2;
    static final long RelationType = 3;

    /**
     * Matches objects whose name contains the bound text anywhere, by concatenating percent
     * wildcards around the parameter.
     */
    static final String selectObjectsQuery = "select * from object where name like '%' || ? || '%'";
    /**
     * Every insert uses insert or replace: where the schema script defines a unique key,
     * re-importing the same id replaces the earlier row instead of failing on the conflict.
     */
    static final String insertNodeQuery = "insert or replace into node (id, lat, lon) values (?, ?, ?)";
    static final String insertWayQuery = "insert or replace into way (id) values (?)";
    static final String insertWayNodesQuery = "insert or replace into waynodes (wayId, nodeId) values (?, ?)";
    static final String insertRelationNodesQuery = "insert or replace into relationnodes (relationId, nodeId) values (?, ?)";
    static final String insertRelationWaysQuery = "insert or replace into relationways (relationId, wayId) values (?, ?)";
    static final String insertTagQuery = "insert or replace into tags (name) values (?)";
    static final String insertObjectQuery = "insert or replace into object (id, type, name, name_lowerCase, addr_street, addr_housenumber, addr_street_lowerCase, amenity) values (?, ?, ?, ?, ?, ?, ?, ?)";
    static final String insertTagsOfObjectQuery = "insert or replace into tagsofobject (objectId, objectType, tagName, tagValue, tagValueLowerCase) values (?, ?, ?, ?, ?)";
    static final String insertRelationQuery = "insert or replace into relation (id) values (?)";

    /**
     * Prepared statements compiled in onOpen and rebound for each insert; they stay null until the
     * database has been opened.
     */
    SQLiteStatement insertNode;
    SQLiteStatement insertWay;
    SQLiteStatement insertWayNodes;
    SQLiteStatement insertRelationNodes;
    SQLiteStatement insertRelationWays;
    SQLiteStatement insertTag;
    SQLiteStatement insertObject;
    SQLiteStatement insertTagsOfObject;
    SQLiteStatement insertRelation;

    /**
     * Used to read the schema script from the app assets.
     */
    Context context;
    String dbPath;

    public String getPath() { return dbPath; }

    /**
     * Marker line left at the end of each area condition; search builders replace it with extra
     * SQL. When left in place it is an SQL line comment ending at its own newline, so the query
     * still runs.
     */
    final String additionalConditionsPlaceholder = "-- additional conditions placeholder --\n";

    /**
     * Node search by area: joins node to its object row (type 1) and filters by four bound E6
     * limits in the order north, south, east, west. The select list keeps a fixed order (1 id, 3
     * name, 4 street, 5 house number, 6 amenity, 7 lon, 8 lat) that fetchObjects reads by
     * position.
     */
    final String selectNodesByBoundingRectTemplate = "" +
            "select \"N\" obj,\n" +
            "       object.id objectid,\n" +
            "       Object.type,\n" +
            "       Object.name,\n" +
            "       Object.addr_street,\n" +
            "       Object.addr_housenumber,\n" +
            "       Object.amenity,\n" +
            "       node.lon,\n" +
            "       node.lat,\n" +
            "       node.id nodeid\n" +
            "from node\n" +
            "join object on (object.id = node.id\n" +
            "                and type = 1)\n" +
            "where lat < ?\n" +
            "  and lat > ?\n" +
            "  and lon < ?\n" +
            "  and lon > ?" +
            additionalConditionsPlaceholder +
            "";

    /**
     * Same result columns as the template above, but it starts from object and uses a cross join.
     * SQLite does not reorder the tables of a cross join, so object drives the loop over node. The
     * public searches use this form.
     */
    final String selectNodesByBoundingRectTemplateV2 = "" +
            "select \"N\" obj,\n" +
            "       object.id objectid,\n" +
            "       Object.type,\n" +
            "       Object.name,\n" +
            "       Object.addr_street,\n" +
            "       Object.addr_housenumber,\n" +
            "       Object.amenity,\n" +
            "       node.lon,\n" +
            "       node.lat,\n" +
            "       node.id nodeid\n" +
            "from object\n" +
            "cross join node on (object.id = node.id\n" +
            "                and type = 1)\n" +
            "where lat < ?\n" +
            "  and lat > ?\n" +
            "  and lon < ?\n" +
            "  and lon > ?" +
            additionalConditionsPlaceholder +
            "";

    /**
     * Way search by area: one row per way node inside the rectangle, linked through waynodes and
     * way to the way's object row (type 2). Rows are sorted by object id so each way's rows arrive
     * together.
     */
    final String selectWayNodesByBoundingRectTemplate = "" +
            "select \"W\" obj, object.id objectid, type, name,\n" +
            "                                          addr_street,\n" +
            "                                          addr_housenumber,\n" +
            "                                          amenity,\n" +
            "                                          node.lon waynodelon,\n" +
            "                                          node.lat waynodelat,\n" +
            "                                          node.id waynodeid\n" +
            "from node\n" +
            "join waynodes on (waynodes.nodeid = node.id)\n" +
            "join way on (way.id = waynodes.wayid)\n" +
            "join object on (object.id = way.id\n" +
            "                and type = 2)\n" +
            "where lat < ?\n" +
            "  and lat > ?\n" +
            "  and lon < ?\n" +
            "  and lon > ?\n" +
            additionalConditionsPlaceholder +
            "order by objectId";

    /**
     * Cross-join variant that starts from type 2 objects and walks waynodes to node. It has no
     * order by clause, so fetchObjects groups a way's rows only while they come out of the join
     * next to each other.
     */
    final String selectWayNodesByBoundingRectTemplateV2 = "" +
            "select \"W\" obj, object.id objectid, type, name,\n" +
            "                                          addr_street,\n" +
            "                                          addr_housenumber,\n" +
            "                                          amenity,\n" +
            "                                          node.lon waynodelon,\n" +
            "                                          node.lat waynodelat,\n" +
            "                                          node.id waynodeid\n" +
            "from object \n" +
            "cross join waynodes on (waynodes.wayid= object.id)\n" +
            "join node on (node.id = waynodes.nodeid)\n" +
            "where type = 2 \n" +
            "  and lat < ?\n" +
            "  and lat > ?\n" +
            "  and lon < ?\n" +
            "  and lon > ?" +
            additionalConditionsPlaceholder +
            "";

    /**
     * Same as the way template, but with %d slots for String.format, so the four limits become
     * literal numbers in the SQL text instead of bound parameters.
     */
    final String selectWayNodesByBoundingRectFormatTemplate = "" +
            "select \"W\" obj, object.id objectid, type, name,\n" +
            "                                          addr_street,\n" +
            "                                          addr_housenumber,\n" +
            "                                          amenity,\n" +
            "                                          node.lon waynodelon,\n" +
            "                                          node.lat waynodelat,\n" +
            "                                          node.id waynodeid\n" +
            "from node\n" +
            "join waynodes on (waynodes.nodeid = node.id)\n" +
            "join way on (way.id = waynodes.wayid)\n" +
            "join object on (object.id = way.id\n" +
            "                and type = 2)\n" +
            "where lat < %d\n" +
            "  and lat > %d\n" +
            "  and lon < %d\n" +
            "  and lon > %d\n" +
            additionalConditionsPlaceholder +
            "order by objectId";

    /**
     * Relation search by area as two parts joined by union all: nodes that are direct relation
     * members (marked RN) and nodes of ways that are relation members (marked RW). Each part has
     * its own four limits, so eight parameters must be bound. It has no placeholder line, so only
     * wrapping filters such as selectNodesByTagsQuery can narrow it.
     */
    final String selectRelationNodesByBoundingRectTemplate = "" +
            "select \"RN\" obj, object.id objectid, type, name,\n" +
            "                                           addr_street,\n" +
            "                                           addr_housenumber,\n" +
            "                                           amenity,\n" +
            "                                           node.lon waynodelon,\n" +
            "                                           node.lat waynodelat,\n" +
            "                                           node.id waynodeid\n" +
            "from node\n" +
            "join RelationNodes on (RelationNodes.nodeid = node.id)\n" +
            "join Relation on (Relation.id = RelationNodes.relationId)\n" +
            "join object on (object.id = Relation.id\n" +
            "                and type = 3)\n" +
            "where lat < ?\n" +
            "  and lat > ?\n" +
            "  and lon < ?\n" +
            "  and lon > ?\n" +
            "union all\n" +
            "select \"RW\" obj, object.id objectid, type, name,\n" +
            "                                           addr_street,\n" +
            "                                           addr_housenumber,\n" +
            "                                           amenity,\n" +
            "                                           node.lon waynodelon,\n" +
            "                                           node.lat waynodelat,\n" +
            "                                           node.id waynodeid\n" +
            "from node\n" +
            "join waynodes on (waynodes.nodeid = node.id)\n" +
            "join way on (way.id = waynodes.wayid)\n" +
            "join RelationWays on (RelationWays.wayid = way.id)\n" +
            "join Relation on (Relation.id = RelationWays.relationId)\n" +
            "join object on (object.id = Relation.id\n" +
            "                and type = 3)\n" +
            "where lat < ?\n" +
            "  and lat > ?\n" +
            "  and lon < ?\n" +
            "  and lon > ?\n" +
            "order by objectId";

    /**
     * String.format version of the relation template; all eight %d slots need values, in north,
     * south, east, west order twice.
     */
    final String selectRelationNodesByBoundingRectFormatTemplate = "" +
            "select \"RN\" obj, object.id objectid, type, name,\n" +
            "                                           addr_street,\n" +
            "                                           addr_housenumber,\n" +
            "                                           amenity,\n" +
            "                                           node.lon waynodelon,\n" +
            "                                           node.lat waynodelat,\n" +
            "                                           node.id waynodeid\n" +
            "from node\n" +
            "join RelationNodes on (RelationNodes.nodeid = node.id)\n" +
            "join Relation on (Relation.id = RelationNodes.relationId)\n" +
            "join object on (object.id = Relation.id\n" +
            "                and type = 3)\n" +
            "where lat < %d\n" +
            "  and lat > %d\n" +
            "  and lon < %d\n" +
            "  and lon > %d\n" +

            "union all\n" +
            "select \"RW\" obj, object.id objectid, type, name,\n" +
            "                                           addr_street,\n" +
            "                                           addr_housenumber,\n" +
            "                                           amenity,\n" +
            "                                           node.lon waynodelon,\n" +
            "                                           node.lat waynodelat,\n" +
            "                                           node.id waynodeid\n" +
            "from node\n" +
            "join waynodes on (waynodes.nodeid = node.id)\n" +
            "join way on (way.id = waynodes.wayid)\n" +
            "join RelationWays on (RelationWays.wayid = way.id)\n" +
            "join Relation on (Relation.id = RelationWays.relationId)\n" +
            "join object on (object.id = Relation.id\n" +
            "                and type = 3)\n" +
            "where lat < %d\n" +
            "  and lat > %d\n" +
            "  and lon < %d\n" +
            "  and lon > %d\n" +
            "order by objectId";

    /**
     * Cross-join relation variant used by selectByTag. Each part starts from type 3 objects and
     * walks either to member nodes or to member ways and their nodes. It binds the same eight
     * parameters as the join form.
     */
    @NotNull
    String selectRelationNodesByBoundingRectTemplateV2 = "" +
            "select \"RN\" obj, object.id objectid, type, name,\n" +
            "                                           addr_street,\n" +
            "                                           addr_housenumber,\n" +
            "                                           amenity,\n" +
            "                                           node.lon waynodelon,\n" +
            "                                           node.lat waynodelat,\n" +
            "                                           node.id waynodeid\n" +
            "from object cross\n" +
            "join Relation on (objectid = relation.id\n" +
            "                  and type = 3)\n" +
            "join RelationNodes on (RelationNodes.relationid = relation.id)\n" +
            "join node on (RelationNodes.nodeid = node.id)\n" +
            "where lat < ?\n" +
            "  and lat > ?\n" +
            "  and lon < ?\n" +
            "  and lon > ?\n" +

            "union all\n" +
            "select \"RW\" obj, object.id objectid, type, name,\n" +
            "                                           addr_street,\n" +
            "                                           addr_housenumber,\n" +
            "                                           amenity,\n" +
            "                                           node.lon waynodelon,\n" +
            "                                           node.lat waynodelat,\n" +
            "                                           node.id waynodeid\n" +
            "from object cross\n" +
            "join relation on (objectid = relation.id\n" +
            "                  and type = 3)\n" +
            "join relationways on (relation.id = relationways.relationid)\n" +
            "join way on (way.id = relationways.wayid)\n" +
            "join waynodes on (waynodes.wayid= way.id)\n" +
            "join node on (waynodes.nodeid = node.id)\n" +
            "where lat < ?\n" +
            "  and lat > ?\n" +
            "  and lon < ?\n" +
            "  and lon > ?\n" +
            "order by objectId";

    /**
     * dbPath is given to the base helper as the database name and kept for getPath.
     */
    public OsmDataStorage(Context context, String dbPath) {
        super(context, dbPath, null, DATABASE_VERSION);
        this.dbPath = dbPath;
        this.context = context;
    }

    @Override
    public void onCreate(@NotNull SQLiteDatabase sqLiteDatabase) {
        executeSQLScript(sqLiteDatabase, creationScriptFileName);
        sqLiteDatabase.rawQuery("PRAGMA main.page_size = 4096", null).close();
        sqLiteDatabase.rawQuery("PRAGMA main.cache_size = 4000", null).close();
    }

    /**
     * Reads the whole asset into memory, splits it at every semicolon and executes each non-blank
     * piece with its semicolon restored. The script must not contain semicolons inside a
     * statement, such as in string literals or trigger bodies, because those would be cut apart.
     * An IO or SQL error ends the run at that point and is not passed on to the caller.
     */
    private void executeSQLScript(@NotNull SQLiteDatabase database, String dbname) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len;
        AssetManager assetManager = context.getAssets();
        try {
            InputStream inputStream = assetManager.open(dbname);
            // Copies the stream in 1 KiB chunks until read returns -1 at end of stream.
            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
            outputStream.close();
            inputStream.close();

            // toString decodes the bytes with the platform default charset. For example, create
            // table a(x); create table b(y); gives two statements plus a trailing blank piece that
            // the length check skips.
            String[] createScript = outputStream.toString().split(";");
            for (int i = 0; i < createScript.length; i++) {
                String sqlStatement = createScript[i].trim();
                if (sqlStatement.length() > 0) {
                    database.execSQL(sqlStatement + ";");
                }
            }
        } catch (IOException ignored) {
        } catch (SQLException ignored) {
        }
    }

    /**
     * Empty body: a version change runs no migration step and leaves existing tables as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    @Override
    public void onOpen(@NotNull SQLiteDatabase db) {
        super.onOpen(db);

        db.rawQuery("PRAGMA synchronous = OFF", null).close();
        db.rawQuery("PRAGMA locking_mode = EXCLUSIVE", null).close();
        db.rawQuery("PRAGMA journal_mode = MEMORY", null).close();
        db.rawQuery("PRAGMA temp_store = MEMORY", null).close();

        // Statements belong to this database object, so they are rebuilt on each open; all insert
        // methods depend on them.
        insertNode = makeStatement(db, insertNodeQuery);
        insertWay = makeStatement(db, insertWayQuery);
        insertWayNodes = makeStatement(db, insertWayNodesQuery);
        insertRelationNodes = makeStatement(db, insertRelationNodesQuery);
        insertRelationWays = makeStatement(db, insertRelationWaysQuery);
        insertTag = makeStatement(db, insertTagQuery);
        insertObject = makeStatement(db, insertObjectQuery);
        insertTagsOfObject = makeStatement(db, insertTagsOfObjectQuery);
        insertRelation = makeStatement(db, insertRelationQuery);
    }

    // doubles single quotes so the value can be embedded in an SQL string literal
    private static String escapeSql(String value) {
        // Null passes through unchanged; O'Brien becomes O''Brien, which reads back as O'Brien
        // inside single quotes.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Wraps an area query as the subquery Super and keeps only rows whose object has at least one
     * TagsOfObject row with the same id and type that passes filterByTags. The filter is appended
     * after the id and type conditions, so it must start with and, or be empty to accept any
     * tagged object. The inner query's parameters are left as they are, so the number of bound
     * values does not change.
     */
    @NotNull
    String selectNodesByTagsQuery(String selectNodesByBoundingRectQuery, String filterByTags) {
        return "select * from\n" +
                "(\n" +
                selectNodesByBoundingRectQuery +
                ") Super where exists (select 1 from TagsOfObject where Super.objectId = TagsOfObject.objectId and Super.type = TagsOfObject.objectType " + filterByTags + ")\n";
    }

    /**
     * Replaces the placeholder with an amenity test for the five listed values. A template without
     * the placeholder comes back unchanged.
     */
    String selectDrinkingFacilities(@NotNull String selectNodesByBoundingRectQuery) {
        return selectNodesByBoundingRectQuery
                .replace(additionalConditionsPlaceholder, " and \t(amenity = \"pub\" or \n" +
                        "\tamenity = \"bar\" or \n" +
                        "\tamenity = \"biergarten\" or \n" +
                        "\tamenity = \"cafe\" or \n" +
                        "\tamenity = \"restaurant\")");
    }

    /**
     * Keeps objects that have a tourism tag whose lowercase value is not in the listed lodging and
     * information values, or that have any historic tag.
     */
    @NotNull
    String selectTouristicPlaces(String selectNodesByBoundingRectQuery) {
        return selectNodesByTagsQuery(selectNodesByBoundingRectQuery,
                "and ((TagsOfObject.tagName = \"tourism\" " +
                        "and TagsOfObject.tagValueLowerCase not in ('chalet', 'hotel', 'motel', 'hostel', 'guest_house', 'information') ) " +
                        "or TagsOfObject.tagName = \"historic\")");
    }

    /**
     * Keeps objects with any tag whose name starts with wikipedia, such as wikipedia or
     * wikipedia:de.
     */
    @NotNull
    String selectWikiPlaces(String selectNodesByBoundingRectQuery) {
        return selectNodesByTagsQuery(selectNodesByBoundingRectQuery,
                "and TagsOfObject.tagName like 'wikipedia%'");
    }

    /**
     * Substring match on the tag name. The name is escaped and then placed between percent
     * wildcards; tagName cuisine gives and TagsOfObject.tagName like '%cuisine%'.
     */
    @NotNull
    String selectByTagName(String selectNodesByBoundingRectQuery, String tagName) {
        return selectNodesByTagsQuery(selectNodesByBoundingRectQuery,
                "and TagsOfObject.tagName like '%" + escapeSql(tagName) + "%'");
    }

    @NotNull
    String selectByTag(String selectNodesByBoundingRectQuery, String tagName, String tagValue) {
        // Emptiness is tested before escaping. The two flags then pick the filter: both give a
        // name and value match, one gives a match on that part only, and neither leaves an empty
        // filter that accepts any tagged object.
        boolean hasTagName = tagName != null && tagName.length() != 0;
        boolean hasTagValue = tagValue != null && tagValue.length() != 0;
        tagName = escapeSql(tagName);
        tagValue = escapeSql(tagValue);
        String innerQuery = "";
        if (hasTagName && hasTagValue) {
            innerQuery = "and TagsOfObject.tagName like '%" + tagName + "%' and TagsOfObject.tagValueLowerCase like '%" + tagValue + "%'";
        } else if (hasTagName) {
            innerQuery = "and TagsOfObject.tagName like '%" + tagName + "%'";
        } else if (hasTagValue) {
            // The value is compared with the lowercase copy written by insertObject.
            innerQuery = "and TagsOfObject.tagValueLowerCase like '%" + tagValue + "%'";
        }
        return selectNodesByTagsQuery(selectNodesByBoundingRectQuery, innerQuery);
    }

    /**
     * Lowercases and escapes the name, then matches it as a substring of name_lowerCase; name must
     * not be null, since toLowerCase is called on it.
     */
    String selectByName(@NotNull String selectNodesByBoundingRectQuery, String name) {
        return selectNodesByBoundingRectQuery
                .replace(additionalConditionsPlaceholder, " and name_lowerCase like '%" + escapeSql(name.toLowerCase()) + "%'");
    }

    /**
     * Keeps objects with a shop tag whose lowercase value contains shopType; the leading space
     * keeps the spliced text apart from the preceding condition.
     */
    String selectByShopType(@NotNull String selectNodesByBoundingRectQuery, String shopType) {
        return selectNodesByTagsQuery(selectNodesByBoundingRectQuery,
                " and TagsOfObject.tagName = 'shop' and TagsOfObject.tagValueLowerCase like '%" + escapeSql(shopType) + "%'");
    }

    /**
     * Tests the amenity column of the object row, not the tag table, because insertObject moves
     * amenity out of the tags.
     */
    String selectByAmenity(@NotNull String selectNodesByBoundingRectQuery, String amenity) {
        return selectNodesByBoundingRectQuery
                .replace(additionalConditionsPlaceholder, " and amenity like '%" + escapeSql(amenity) + "%'");
    }

    /**
     * Matches street as a substring of addr_street_lowerCase, so callers pass it already
     * lowercased. Without a house number, it requires addr_housenumber to be null and orders by
     * waynodes.rowid; selectByAddress uses that branch only with the way template, which joins
     * waynodes. With a house number, it also matches the number and orders by object.rowid.
     */
    String selectByAddress(@NotNull String selectNodesByBoundingRectQuery, String street, @Nullable String house) {
        street = escapeSql(street);
        if (house == null) {
            return selectNodesByBoundingRectQuery.replace(additionalConditionsPlaceholder, " and addr_street_lowerCase like '%" + street + "%' and addr_housenumber is null order by waynodes.rowid");
        }
        return selectNodesByBoundingRectQuery.replace(additionalConditionsPlaceholder, " and addr_street_lowerCase like '%" + street + "%' and addr_housenumber like '%" + escapeSql(house) + "%' order by object.rowid");
    }

    /**
     * Converts degrees to integer millionths by truncation toward zero: 2.25 becomes 2250000 and
     * -1.5 becomes -1500000, matching the E6 limits used in searches. The node row is written
     * first. An object row and tags follow only when a tag map is given. SQLite errors are printed
     * and swallowed, so an import continues with the next element.
     */
    public void insertNode(long nodeId, double lat, double lon, @Nullable Map<String, String> map) {
        long latE6 = (long) (1e6 * lat);
        long lonE6 = (long) (1e6 * lon);
        try {
            bindParameter(insertNode, 1, nodeId);
            bindParameter(insertNode, 2, latE6);
            bindParameter(insertNode, 3, lonE6);
            executeInsert(insertNode);
            if (map != null) {
                insertObject(nodeId, NodeType, map);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the way row, then one waynodes row per listed node id in list order, then its object
     * and tags. Coordinates are not stored here, so area searches find the way only through node
     * rows written by insertNode.
     */
    public void insertWay(long wayId, @Nullable List<Long> nodes, @Nullable Map<String, String> tags) {
        try {
            bindParameter(insertWay, 1, wayId);
            executeInsert(insertWay);
            if (nodes != null) {
                for (long nodeId : nodes) {
                    bindParameter(insertWayNodes, 1, wayId);
                    bindParameter(insertWayNodes, 2, nodeId);
                    executeInsert(insertWayNodes);
                }
            }
            if (tags != null) {
                insertObject(wayId, WayType, tags);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only node and way members become link rows; bound and relation members, and members of any
     * other type, are passed over. member.type must not be null, since equalsIgnoreCase is called
     * on it.
     */
    public void insertRelation(long relationId, @Nullable ArrayList<OsmJsonStreamParser.RelationMember> members, @Nullable Map<String, String> map) {
        try {
            bindParameter(insertRelation, 1, relationId);
            executeInsert(insertRelation);
            if (members != null) {
                for (OsmJsonStreamParser.RelationMember member : members) {
                    String type = member.type;
                    if (type.equalsIgnoreCase("node")) {
                        bindParameter(insertRelationNodes, 1, relationId);
                        bindParameter(insertRelationNodes, 2, member.memberId);
                        executeInsert(insertRelationNodes);
                    } else if (type.equalsIgnoreCase("way")) {
                        bindParameter(insertRelationWays, 1, relationId);
                        bindParameter(insertRelationWays, 2, member.memberId);
                        executeInsert(insertRelationWays);
                    } else if (type.equalsIgnoreCase("bound")) {
                        // bbox
                    } else if (type.equalsIgnoreCase("relation")) {
                        // other members
                    }
                }
            }
            if (map != null) {
                insertObject(relationId, RelationType, map);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves name, addr:street, addr:housenumber and amenity out of the caller's map into object
     * columns, so the map is changed and those keys are not stored as tags. A highway without any
     * address uses its name as the street, which lets address searches without a house number find
     * streets. For example, name Main Street plus highway residential gives addr_street Main
     * Street and the lowercase copy main street. An empty map writes no object row.
     */
    private void insertObject(long objectId, long type, @NotNull Map<String, String> map) throws SQLiteException {
        if (map.size() != 0) {
            String name = null;
            String addr_street = null;
            String addr_housenumber = null;
            String amenity = null;

            if (map.containsKey("name")) name = map.remove("name");
            if (map.containsKey("addr:street")) addr_street = map.remove("addr:street");
            if (map.containsKey("addr:housenumber")) addr_housenumber = map.remove("addr:housenumber");
            if (map.containsKey("amenity")) amenity = map.remove("amenity");
            // The test runs after the removals, so it sees only the address values just taken from
            // the map.
            if (addr_housenumber == null && addr_street == null && map.containsKey("highway")) {
                addr_street = name;
            }

            // Parameters are bound by a running index, so the order of these calls must match the
            // column list in insertObjectQuery.
            int i = 0;
            bindParameter(insertObject, ++i, objectId);
            bindParameter(insertObject, ++i, type);
            bindParameter(insertObject, ++i, name);
            bindParameter(insertObject, ++i, name != null ? name.toLowerCase() : null);
            bindParameter(insertObject, ++i, addr_street);
            bindParameter(insertObject, ++i, addr_housenumber);
            bindParameter(insertObject, ++i, addr_street != null ? addr_street.toLowerCase() : null);
            bindParameter(insertObject, ++i, amenity);

            executeInsert(insertObject);
        }
        // Each remaining key is registered in tags and then stored with its value and a lowercase
        // copy, which lets searches match values without regard to case. Values must not be null,
        // since toLowerCase is called on each one.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            bindParameter(insertTag, 1, entry.getKey());
            executeInsert(insertTag);
            bindParameter(insertTagsOfObject, 1, objectId);
            bindParameter(insertTagsOfObject, 2, type);
            bindParameter(insertTagsOfObject, 3, entry.getKey());
            bindParameter(insertTagsOfObject, 4, entry.getValue());
            bindParameter(insertTagsOfObject, 5, entry.getValue().toLowerCase());
            executeInsert(insertTagsOfObject);
        }
    }

    /**
     * Runs the query under explain query plan with the same arguments and logs the first three
     * columns of each plan row to the debug log. fetchObjects calls it for diagnostics only and
     * catches any failure.
     */
    public void showQueryPlan(String query, String[] args) throws SQLiteException {
        Cursor cursor = getWritableDatabase().rawQuery("explain query plan " + query, args);
        if (cursor.moveToFirst()) {
            do {
                long id = cursor.getLong(0);
                long order = cursor.getLong(1);
                String detail = cursor.getString(2);
                Log.d("OfflineMap", String.format("%d - %d: %s\n", id, order, detail));
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Seeds the result with the column values passed in, then adds every tagsofobject row for this
     * id and type, because insertObject stores those four keys only as columns. Returns null
     * instead of an empty map when there is nothing to show.
     */
    @Nullable
    public HashMap<String, String> getObjectTags(long objectId, long type, @Nullable String name, @Nullable String addr_street, @Nullable String addr_housenumber, @Nullable String amenity) throws SQLiteException {
        Cursor cursor = getWritableDatabase().rawQuery("select tagName, tagValue from object join tagsofobject on object.id = tagsofobject.objectid and object.type = tagsofobject.objecttype where objectid = ? and type = ?",
                new String[]{String.valueOf(objectId), String.valueOf(type)});
        HashMap<String, String> result = new HashMap<String, String>();
        if (name != null) result.put("name", name);
        if (addr_street != null) result.put("addr:street", addr_street);
        if (addr_housenumber != null) result.put("addr:housenumber", addr_housenumber);
        if (amenity != null) result.put("amenity", amenity);
        if (cursor.moveToFirst()) {
            do {
                String tagName = cursor.getString(0);
                String tagValue = cursor.getString(1);
                result.put(tagName, tagValue);
            } while (cursor.moveToNext());
        }
        cursor.close();
        if (result.size() == 0) result = null;
        return result;
    }

    /**
     * Searches nodes and ways in the box for the drink amenities; relations are not searched, and
     * results go to the registered handler and listener.
     */
    public void selectDrinkingFacilities(@NotNull BoundingBox bbox) throws SQLiteException {
        String queryNodes = selectDrinkingFacilities(selectNodesByBoundingRectTemplateV2);
        String queryWays = selectDrinkingFacilities(selectWayNodesByBoundingRectTemplateV2);
        fetchObjects(queryNodes, queryWays, null, bbox, getOnFetchCompletedListener());
    }

    /**
     * Nodes and ways only, filtered through their tag rows.
     */
    public void selectTouristicPlaces(@NotNull BoundingBox bbox) {
        String queryNodes = selectTouristicPlaces(selectNodesByBoundingRectTemplateV2);
        String queryWays = selectTouristicPlaces(selectWayNodesByBoundingRectTemplateV2);
        fetchObjects(queryNodes, queryWays, null, bbox, getOnFetchCompletedListener());
    }

    /**
     * Nodes and ways only, filtered by tag names starting with wikipedia.
     */
    public void selectWikiPlaces(@NotNull BoundingBox bbox) {
        String queryNodes = selectWikiPlaces(selectNodesByBoundingRectTemplateV2);
        String queryWays = selectWikiPlaces(selectWayNodesByBoundingRectTemplateV2);
        fetchObjects(queryNodes, queryWays, null, bbox, getOnFetchCompletedListener());
    }

    /**
     * Nodes and ways only, filtered by a case-insensitive name substring.
     */
    public void selectByName(@NotNull BoundingBox bbox, String name) {
        String queryNodes = selectByName(selectNodesByBoundingRectTemplateV2, name);
        String queryWays = selectByName(selectWayNodesByBoundingRectTemplateV2, name);
        fetchObjects(queryNodes, queryWays, null, bbox, getOnFetchCompletedListener());
    }

    /**
     * The query is split at slashes. shop/bakery gives tag name shop and value bakery, shop alone
     * gives only a name, and /bakery gives an empty name, so only the value is used. searchIn
     * needs at least three entries, for nodes, ways and relations in that order. A false entry
     * leaves that query null, so fetchObjects skips it.
     */
    public void selectByTag(@NotNull  BoundingBox bbox, @NotNull boolean[] searchIn, String query) {
        String tagName = null;
        String tagValue = null;
        if (query != null) {
            String[] splitted = query.split("/");
            if (splitted.length > 0) tagName = splitted[0].trim();
            if (splitted.length > 1) tagValue = splitted[1].trim();
        }

        String queryNodes = null;
        if (searchIn[0]) {
            queryNodes = selectByTag(selectNodesByBoundingRectTemplateV2, tagName, tagValue);
        }

        String queryWays = null;
        if (searchIn[1]) {
            queryWays = selectByTag(selectWayNodesByBoundingRectTemplateV2, tagName, tagValue);
        }

        String queryRelations = null;
        if (searchIn[2]) {
            queryRelations = selectByTag(selectRelationNodesByBoundingRectTemplateV2, tagName, tagValue);
        }

        fetchObjects(queryNodes, queryWays, queryRelations, bbox, getOnFetchCompletedListener());
    }

    /**
     * Runs three searches in turn: by amenity, then by shop value, then by tag name. A private
     * listener keeps the last status and sums the counts. The registered listener is called once
     * at the end, or as soon as a pass reports Aborted or Error, with the running total; passes
     * finding 3, 2 and 4 objects are reported as 9. The object handler sees every pass's objects
     * as they are found.
     */
    public void selectByType(@NotNull BoundingBox bbox, String type) {
        // One-element arrays let the anonymous listener store values that this method reads after
        // each pass.
        final OnFetchCompletedListener.Status[] status = {null};
        final int[] objectsFetched = {0};
        OnFetchCompletedListener listener = new OsmDataStorage.OnFetchCompletedListener() {
            @Override
            public void onFetchCompleted(Status s, int o) {
                status[0] = s;
                objectsFetched[0] += o;
            }
        };

        String queryNodes;
        String queryWays;
        queryNodes = selectByAmenity(selectNodesByBoundingRectTemplateV2, type);
        queryWays = selectByAmenity(selectWayNodesByBoundingRectTemplateV2, type);
        fetchObjects(queryNodes, queryWays, null, bbox, listener);

        if (status[0] == OnFetchCompletedListener.Status.Aborted || status[0] == OnFetchCompletedListener.Status.Error) {
            reportFetchCompleted(getOnFetchCompletedListener(), status[0], objectsFetched[0]);
            return;
        }

        queryNodes = selectByShopType(selectNodesByBoundingRectTemplateV2, type);
        queryWays = selectByShopType(selectWayNodesByBoundingRectTemplateV2, type);
        fetchObjects(queryNodes, queryWays, null, bbox, listener);

        if (status[0] == OnFetchCompletedListener.Status.Aborted || status[0] == OnFetchCompletedListener.Status.Error) {
            reportFetchCompleted(getOnFetchCompletedListener(), status[0], objectsFetched[0]);
            return;
        }

        queryNodes = selectByTagName(selectNodesByBoundingRectTemplateV2, type);
        queryWays = selectByTagName(selectWayNodesByBoundingRectTemplateV2, type);
        fetchObjects(queryNodes, queryWays, null, bbox, listener);

        reportFetchCompleted(getOnFetchCompletedListener(), status[0], objectsFetched[0]);
    }

    /**
     * The query is split at commas and the first two parts are used: Main Street, 12 gives street
     * main street and house 12. Without a house number only ways are searched, which finds streets
     * named through the highway rule in insertObject. With a house number, nodes and ways are both
     * searched.
     */
    public void selectByAddress(@NotNull BoundingBox bbox, @Nullable String query) {
        String street = null;
        String house = null;
        if (query != null) {
            String[] splitted = query.split(",");
            if (splitted.length > 0) street = splitted[0].trim();
            if (splitted.length > 1) house = splitted[1].trim();
        }

        String queryNodes = null;
        if (house != null) {
            queryNodes = selectByAddress(selectNodesByBoundingRectTemplateV2, street != null ? street.toLowerCase() : null, house);
        }

        String queryWays = selectByAddress(selectWayNodesByBoundingRectTemplateV2, street != null ? street.toLowerCase() : null, house);

        fetchObjects(queryNodes, queryWays, null, bbox, getOnFetchCompletedListener());
    }

    /**
     * Does nothing when no listener is registered.
     */
    private void reportFetchCompleted(@Nullable OnFetchCompletedListener listener, OnFetchCompletedListener.Status s, int o) {
        if (listener != null) listener.onFetchCompleted(s, o);
    }

    /**
     * Runs each non-null query in the order nodes, ways, relations. It binds the box's E6 limits
     * as north, south, east, west, to fill lat < ?, lat > ?, lon < ? and lon > ? in that order.
     * Each result goes to the handler; if the handler returns false, the listener gets Aborted
     * with the count so far and the method returns. Success is reported after all queries have
     * run.
     */
    public void fetchObjects(@Nullable String queryNodes, @Nullable String queryWays, @Nullable String queryRelations, BoundingBox bbox, OnFetchCompletedListener onFetchCompletedListener) {
        int objectsFetched = 0;

        long north = bbox.getNorthE6();
        long south = bbox.getSouthE6();
        long east = bbox.getEastE6();
        long west = bbox.getWestE6();

        try {
            SQLiteDatabase db = getWritableDatabase();
            OnObjectFetchedHandler handler = this.onObjectFetchedHandler;

            Log.d("OfflineMap", String.format("area condition: \nwhere lat < %s\n" +
                            "  and lat > %s\n" +
                            "  and lon < %s\n" +
                            "  and lon > %s",
                    String.valueOf(north), String.valueOf(south),
                    String.valueOf(east), String.valueOf(west)));

            // A failure while logging the plan is only logged and does not stop the search.
            if (queryNodes != null) {
                try {
                    showQueryPlan(queryNodes, new String[]{String.valueOf(north), String.valueOf(south),
                            String.valueOf(east), String.valueOf(west)});
                } catch (Exception ex) {
                    Log.e("OfflineMap", String.format("couldn't explain query plan: %s", ex.getMessage()));
                }

                long start = System.currentTimeMillis();
                // Each row is one node object; columns are read by position from the template's
                // select list.
                Cursor cursor = db.rawQuery(queryNodes,
                        new String[]{String.valueOf(north), String.valueOf(south), String.valueOf(east), String.valueOf(west)});
                try {
                    boolean hasEntry = cursor.moveToFirst();
                    Log.d("OfflineMap", String.format("executing query for nodes took %d ms\n", System.currentTimeMillis() - start));
                    if (hasEntry) {
                        do {
                            long objectId = cursor.getLong(1);
                            String obj_name = cursor.getString(3);
                            String obj_addr_street = cursor.getString(4);
                            String obj_addr_housenumber = cursor.getString(5);
                            String obj_amenity = cursor.getString(6);
                            long obj_lon = cursor.getLong(7);
                            long obj_lat = cursor.getLong(8);

                            // Nodes are counted even when no handler is set.
                            objectsFetched++;
                            // Tags are loaded for each node with a separate query and merged with
                            // the column values from this row.
                            if (handler != null && !handler.onObjectFetched(new OsmNodeObject(
                                    obj_lat, obj_lon, getObjectTags(objectId, OsmDataStorage.NodeType, obj_name, obj_addr_street, obj_addr_housenumber, obj_amenity)))) {
                                reportFetchCompleted(onFetchCompletedListener, OnFetchCompletedListener.Status.Aborted, objectsFetched);
                                return;
                            }
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }

            if (queryWays != null) {
                try {
                    showQueryPlan(queryWays, new String[]{String.valueOf(north), String.valueOf(south),
                            String.valueOf(east), String.valueOf(west)});
                } catch (Exception ex) {
                    Log.e("OfflineMap", String.format("couldn't explain query plan: %s", ex.getMessage()));
                }

                // Rows are grouped into ways: a row whose object id differs from the current one
                // closes the previous way. For rows W1 p1, W1 p2, W2 p3, the change at p3 hands
                // over W1 with p1 and p2 and starts W2 with p3; W2 is handed over after the loop.
                // All rows of one way must arrive consecutively for this to hold.
                long start = System.currentTimeMillis();
                Cursor cursor = db.rawQuery(queryWays,
                        new String[]{String.valueOf(north), String.valueOf(south), String.valueOf(east), String.valueOf(west)});
                // -1 marks that no row has been read yet.
                long currentObjectId = -1;
                String obj_name = null;
                String obj_addr_street = null;
                String obj_addr_housenumber = null;
                String obj_amenity = null;
                ArrayList<GeoPoint> points = new ArrayList<>();
                try {
                    boolean hasEntry = cursor.moveToFirst();
                    Log.d("OfflineMap", String.format("executing query for ways took %d ms\n", System.currentTimeMillis() - start));
                    if (hasEntry) {
                        do {
                            long objectId = cursor.getLong(1);
                            // E6 values reach at most 180000000 in magnitude, which fits in an
                            // int.
                            int obj_lon = cursor.getInt(7);
                            int obj_lat = cursor.getInt(8);
                            if (currentObjectId == -1) {
                                currentObjectId = objectId;
                                obj_name = cursor.getString(3);
                                obj_addr_street = cursor.getString(4);
                                obj_addr_housenumber = cursor.getString(5);
                                obj_amenity = cursor.getString(6);
                            } else if (currentObjectId != objectId) {
                                // A way is counted, but it is not passed to the handler while it
                                // has no points.
                                if (points.size() == 0) {
                                    Log.w("OfflineMap", String.format("way without nodes: id = %d\n", objectId));
                                }
                                objectsFetched++;
                                if (handler != null && points.size() != 0) {
                                    if (handler.onObjectFetched(new OsmMultiNodeObject(
                                            points, getObjectTags(currentObjectId, OsmDataStorage.WayType, obj_name, obj_addr_street, obj_addr_housenumber, obj_amenity)))) {
                                        // The list is cleared once the handler accepts the way,
                                        // and is then filled with the next way's points.
                                        points.clear();
                                    } else {
                                        reportFetchCompleted(onFetchCompletedListener, OnFetchCompletedListener.Status.Aborted, objectsFetched);
                                        return;
                                    }
                                }
                                currentObjectId = objectId;
                                obj_name = cursor.getString(3);
                                obj_addr_street = cursor.getString(4);
                                obj_addr_housenumber = cursor.getString(5);
                                obj_amenity = cursor.getString(6);
                            }
                            points.add(new GeoPoint(obj_lat, obj_lon));
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }

                // The last way has no following row to close it, so it is handed over here.
                if (currentObjectId != -1) {
                    if (points.size() == 0) {
                        Log.w("OfflineMap", String.format("way without nodes: id = %d\n", currentObjectId));
                    }
                    objectsFetched++;
                    if (handler != null && points.size() != 0) {
                        if (!handler.onObjectFetched(new OsmMultiNodeObject(
                                points, getObjectTags(currentObjectId, OsmDataStorage.WayType, obj_name, obj_addr_street, obj_addr_housenumber, obj_amenity)))) {
                            reportFetchCompleted(onFetchCompletedListener, OnFetchCompletedListener.Status.Aborted, objectsFetched);
                            return;
                        }
                    }
                }
            }

            // Relations are grouped the same way as ways. The query has two parts with four limits
            // each, so the limits are bound twice. RN and RW rows of one relation count as one
            // object while they are adjacent.
            if (queryRelations != null) {
                try {
                    showQueryPlan(queryRelations, new String[]{String.valueOf(north), String.valueOf(south),
                            String.valueOf(east), String.valueOf(west)});
                } catch (Exception ex) {
                    Log.e("OfflineMap", String.format("couldn't explain query plan: %s", ex.getMessage()));
                }

                long start = System.currentTimeMillis();
                Cursor cursor = db.rawQuery(queryRelations,
                        new String[]{String.valueOf(north), String.valueOf(south), String.valueOf(east), String.valueOf(west),
                                String.valueOf(north), String.valueOf(south), String.valueOf(east), String.valueOf(west)});
                long currentObjectId = -1;
                String obj_name = null;
                String obj_addr_street = null;
                String obj_addr_housenumber = null;
                String obj_amenity = null;
                ArrayList<GeoPoint> points = new ArrayList<>();
                try {
                    boolean hasEntry = cursor.moveToFirst();
                    Log.d("OfflineMap", String.format("executing query for relations took %d ms\n", System.currentTimeMillis() - start));
                    if (hasEntry) {
                        do {
                            long objectId = cursor.getLong(1);
                            int obj_lon = cursor.getInt(7);
                            int obj_lat = cursor.getInt(8);
                            if (currentObjectId == -1) {
                                currentObjectId = objectId;
                                obj_name = cursor.getString(3);
                                obj_addr_street = cursor.getString(4);
                                obj_addr_housenumber = cursor.getString(5);
                                obj_amenity = cursor.getString(6);
                            } else if (currentObjectId != objectId) {
                                if (points.size() == 0) {
                                    Log.w("OfflineMap", String.format("relation without nodes: id = %d\n", objectId));
                                }
                                objectsFetched++;
                                if (handler != null && points.size() != 0) {
                                    if (handler.onObjectFetched(new OsmMultiNodeObject(
                                            points, getObjectTags(currentObjectId, OsmDataStorage.RelationType, obj_name, obj_addr_street, obj_addr_housenumber, obj_amenity)))) {
                                        points.clear();
                                    } else {
                                        reportFetchCompleted(onFetchCompletedListener, OnFetchCompletedListener.Status.Aborted, objectsFetched);
                                        return;
                                    }
                                }
                                currentObjectId = objectId;
                                obj_name = cursor.getString(3);
                                obj_addr_street = cursor.getString(4);
                                obj_addr_housenumber = cursor.getString(5);
                                obj_amenity = cursor.getString(6);
                            }
                            points.add(new GeoPoint(obj_lat, obj_lon));
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }

                // The last relation has no following row to close it, so it is handed over here.
                if (currentObjectId != -1) {
                    if (points.size() == 0) {
                        Log.w("OfflineMap", String.format("relation without nodes: id = %d\n", currentObjectId));
                    }
                    objectsFetched++;
                    if (handler != null && points.size() != 0) {
                        if (!handler.onObjectFetched(new OsmMultiNodeObject(
                                points, getObjectTags(currentObjectId, OsmDataStorage.RelationType, obj_name, obj_addr_street, obj_addr_housenumber, obj_amenity)))) {
                            reportFetchCompleted(onFetchCompletedListener, OnFetchCompletedListener.Status.Aborted, objectsFetched);
                            return;
                        }
                    }
                }
            }

            // Reached only when no handler call returned false and nothing threw.
            reportFetchCompleted(onFetchCompletedListener, OnFetchCompletedListener.Status.Success, objectsFetched);
        } catch (Exception e) {
            // An exception from any query, tag lookup or handler ends the search and is reported
            // as Aborted, not Error, with the count reached so far.
            reportFetchCompleted(onFetchCompletedListener, OnFetchCompletedListener.Status.Aborted, objectsFetched);
        }
    }

    /**
     * Looks up the name in sqlite_master with single quotes doubled, and returns true when a table
     * with that name exists.
     */
    public boolean checkTableExists(String tableName) {
        boolean result = false;

        Cursor cursor = getReadableDatabase().rawQuery(String.format(
                "SELECT name FROM sqlite_master WHERE type='table' AND name='%s'",
                escapeSql(tableName)), null);

        if (cursor.moveToFirst()) {
            result = true;
        }

        cursor.close();
        return result;
    }

    /**
     * Receives each fetched object; when it is null, searches still run and count objects without
     * delivering them.
     */
    private OsmDataStorage.OnObjectFetchedHandler onObjectFetchedHandler;

    public OsmDataStorage.OnObjectFetchedHandler getOnObjectFetchedHandler() {
        return onObjectFetchedHandler;
    }

    public void setOnObjectFetchedHandler(OsmDataStorage.OnObjectFetchedHandler onObjectFetchedHandler) {
        this.onObjectFetchedHandler = onObjectFetchedHandler;
    }

    /**
     * Return false to stop the current search; fetchObjects then reports Aborted.
     */
    public interface OnObjectFetchedHandler {
        boolean onObjectFetched(IOsmObject obj);
    }


    /**
     * Returns the number of node rows, or 0 if the count query yields no row.
     */
    public int countNodes() {
        int result = 0;

        Cursor cursor = getReadableDatabase().rawQuery("SELECT count() FROM node", null);

        if (cursor.moveToFirst()) {
            result = cursor.getInt(0);
        }

        cursor.close();
        return result;
    }

    /**
     * Notified once per fetchObjects call made by the plain searches, and once per selectByType
     * call, with the final status and count.
     */
    private OnFetchCompletedListener onFetchCompletedListener;

    public OnFetchCompletedListener getOnFetchCompletedListener() {
        return onFetchCompletedListener;
    }

    public void setOnFetchCompletedListener(OnFetchCompletedListener onFetchCompletedListener) {
        this.onFetchCompletedListener = onFetchCompletedListener;
    }

    /**
     * Success follows a full run of all queries; Aborted follows a handler refusal or an
     * exception, and selectByType passes on Aborted or Error from its passes.
     */
    public interface OnFetchCompletedListener {
        void onFetchCompleted(Status status, int objectsFetched);
        enum Status {
            Success, Error, Aborted
        }
    }
}
