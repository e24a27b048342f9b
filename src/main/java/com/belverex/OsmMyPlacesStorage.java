/*
 * Stores named places in a SQLite table keyed by name and E6 latitude and longitude, and keeps
 * each place's tags as JSON text in the body column. onOpen prepares the insert, rename and delete
 * statements and the two query strings. For that reason each method calls getWritableDatabase
 * before using them, so the database is open. The statement methods are synchronized because they
 * reuse these shared statements. Cursors from fetchPlaces hold an _id column followed by the
 * columns fromCursor reads.
 */
package com.belverex;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OsmMyPlacesStorage extends SQLiteOpenHelperEx {
    private static final int DATABASE_VERSION = 1;
    String path;
    @Nullable
    SQLiteStatement renamePlace = null;
    @Nullable
    SQLiteStatement insertPlace = null;
    @Nullable
    SQLiteStatement deletePlace = null;
    @Nullable
    String selectPlacesByNameAndBoundingRect = null;
    @Nullable
    String selectPlacesByName = null;
    /**
     * Shared JSON converter for the tag maps written by insertPlace and read by the selectPlaces
     * methods.
     */
    @NotNull
    ObjectMapper om = new ObjectMapper();
    String dbPath;
    Context context;


    @Override
    public void onCreate(@NotNull SQLiteDatabase sqLiteDatabase) {
        // The primary key makes (name, lat, lon) unique, and insertPlace's "insert or replace"
        // relies on that to overwrite an existing place.
        String createMyPlacesSql = "CREATE TABLE if not exists Place (name TEXT, lat INTEGER, lon INTEGER, body TEXT, PRIMARY KEY (name, lat, lon))";
        String createNameLatLonIndexSql = "CREATE INDEX if not exists \"ix_place_name_lat_lon\" ON \"Place\" (\"name\" , \"lat\" , \"lon\" );";
        String createLatLonIndexSql = "CREATE INDEX if not exists \"ix_place_lat_lon\" ON \"Place\" (\"lat\" , \"lon\" );";
        sqLiteDatabase.execSQL(createMyPlacesSql);
        sqLiteDatabase.execSQL(createNameLatLonIndexSql);
        sqLiteDatabase.execSQL(createLatLonIndexSql);
        sqLiteDatabase.rawQuery("PRAGMA main.page_size = 4096", null).close();
        sqLiteDatabase.rawQuery("PRAGMA main.cache_size = 4000", null).close();
    }

    /**
     * Version 1 is the only schema, so there is nothing to migrate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }


    @Override
    public void onOpen(@NotNull SQLiteDatabase db) {
        super.onOpen(db);
        db.rawQuery("PRAGMA synchronous = OFF", null).close();
        db.rawQuery("PRAGMA journal_mode = MEMORY", null).close();
        db.rawQuery("PRAGMA temp_store = MEMORY", null).close();
        insertPlace = makeStatement(db, "insert or replace into place (name, lat, lon, body) values (?, ?, ?, ?)");
        renamePlace = makeStatement(db, "update place set name = ? where name = ? and lat = ? and lon = ?");
        deletePlace = makeStatement(db, "delete from place where name = ? and lat = ? and lon = ?");
        // The _id column joins name, lat and lon with '_' and supplies the id column that
        // Android's CursorAdapter expects. The name is matched as a LIKE prefix, so '%' and '_'
        // inside it act as wildcards.
        selectPlacesByNameAndBoundingRect = "select name || '_' || lat || '_' || lon as _id, name, lat, lon, body from place where name like ? || '%' and lat < ? and lat > ? and lon < ? and lon > ?";
        selectPlacesByName = "select name || '_' || lat || '_' || lon as _id, name, lat, lon, body from place where name like ? || '%'";
    }

    public OsmMyPlacesStorage(Context context, String dbPath) {
        super(context, dbPath, null, DATABASE_VERSION);
        this.dbPath = dbPath;
        this.context = context;
    }

    public String getPath() {
        return dbPath;
    }


    public synchronized void renamePlace(String name, int lat, int lon, String newName) {
        try {
            // Opens the database if needed, which runs onOpen and creates the statements; the
            // handle itself goes unused.
            @NotNull SQLiteDatabase db = getWritableDatabase();
            // Values go by position in the order of the ? marks: the new name first, then the
            // current key.
            bindParameter(renamePlace, 1, newName);
            bindParameter(renamePlace, 2, name);
            bindParameter(renamePlace, 3, lat);
            bindParameter(renamePlace, 4, lon);
            // Renaming onto an existing (name, lat, lon) breaks the primary key; the
            // SQLiteException is printed and the row keeps its name.
            executeUpdate(renamePlace);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }


    public synchronized void insertPlace(String name, int lat, int lon, HashMap<String, String> tags) {
        try {
            @NotNull SQLiteDatabase db = getWritableDatabase();
            bindParameter(insertPlace, 1, name);
            bindParameter(insertPlace, 2, lat);
            bindParameter(insertPlace, 3, lon);
            // If serialization fails, the body is stored as null, and readers then treat the place
            // as having no tags.
            String tagsString = null;
            try {
                tagsString = om.writeValueAsString(tags);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
            bindParameter(insertPlace, 4, tagsString);
            // A row with the same name, lat and lon is replaced, body included.
            executeInsert(insertPlace);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }



    /**
     * Returns what executeDelete returns, or 0 when a SQLiteException is thrown.
     */
    public synchronized int deletePlace(String name, int lat, int lon) {
        int ret = 0;
        try {
            @NotNull SQLiteDatabase db = getWritableDatabase();
            bindParameter(deletePlace, 1, name);
            bindParameter(deletePlace, 2, lat);
            bindParameter(deletePlace, 3, lon);
            ret = executeDelete(deletePlace);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return ret;
    }



    /**
     * The bounds are strict. The arguments go in as north, south, east, west to match "lat < ? and
     * lat > ? and lon < ? and lon > ?", so a place exactly on an edge is left out. The caller must
     * close the returned cursor.
     */
    public synchronized Cursor fetchPlaces(String name, int west, int north, int east, int south, boolean sorted) {
        @NotNull SQLiteDatabase db = getWritableDatabase();
        return db.rawQuery(selectPlacesByNameAndBoundingRect + (sorted ? " order by name" : ""), new String[]{ name, String.valueOf(north), String.valueOf(south), String.valueOf(east), String.valueOf(west) });
    }



    /**
     * Prints each matching place and its tag count to standard output. A JSON error counts as zero
     * tags, and the cursor is closed even when the query fails.
     */
    synchronized public void selectPlaces(String name, int west, int north, int east, int south) {
        Cursor cursor = null;
        try {
            cursor = fetchPlaces(name, west, north, east, south, false);
            if (cursor.moveToFirst()) {
                do {
                    HashMap<String, String> tags = null;
                    try {
                        String attrs = cursor.getString(4);
                        if (attrs != null) tags = om.readValue(attrs, HashMap.class);
                    } catch (JsonMappingException e) {
                        e.printStackTrace();
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    System.out.printf("%s, %d, %d, %d tags\n", cursor.getString(1), cursor.getInt(2), cursor.getInt(3), tags != null ? tags.size() : 0);
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            try {
                if (cursor != null) cursor.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }
    


    synchronized public Cursor fetchPlaces(String name, boolean sorted) {
        @NotNull SQLiteDatabase db = getWritableDatabase();
        return db.rawQuery(selectPlacesByName + (sorted ? " order by name" : ""), new String[]{ name });
    }



    /**
     * Works like the bounded version but matches on the name prefix alone.
     */
    synchronized public void selectPlaces(String name) {
        Cursor cursor = null;
        try {
            cursor = fetchPlaces(name, false);
            if (cursor.moveToFirst()) {
                do {
                    HashMap<String, String> tags = null;
                    try {
                        String attrs = cursor.getString(4);
                        if (attrs != null) tags = om.readValue(attrs, HashMap.class);
                    } catch (JsonMappingException e) {
                        e.printStackTrace();
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    System.out.printf("%s, %d, %d, %d tags\n", cursor.getString(1), cursor.getInt(2), cursor.getInt(3), tags != null ? tags.size() : 0);
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            try {
                if (cursor != null) cursor.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }



    public void vacuum() {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL("VACUUM");
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }



    /**
     * Reads name, lat, lon and body from columns 1 to 4, the order both select strings produce,
     * and builds a node at those E6 values. Missing or unparsable JSON gives an empty tag map, and
     * the column's name replaces any "name" tag.
     */
    @NotNull
    public OsmNodeObject fromCursor(@NotNull Cursor cursor) {
        String name = cursor.getString(1);
        int lat = cursor.getInt(2);
        int lon = cursor.getInt(3);
        String attrs = cursor.getString(4);
        HashMap<String, String> tags = null;
        if (attrs != null) {
            try {
                tags = new ObjectMapper().readValue(attrs, HashMap.class);
            } catch (JsonMappingException e) {
                e.printStackTrace();
            } catch (JsonParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (tags == null) tags = new HashMap<>();
        tags.put("name", name);
        return new OsmNodeObject(lat, lon, tags);
    }

}
