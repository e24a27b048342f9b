/*
 * Tile cache kept in one SQLite table keyed by zoom, column and row. Each tile's geographic bounds
 * are stored beside its image bytes so tiles can be found and removed by area. getInstance hands
 * out one lazily created instance per process, using the path set through setDbPath. Statements
 * are compiled in onOpen and reused by the synchronized insert, update and delete methods, which
 * bind parameters by position. Callers pass a top-down y, and rows are stored with that number
 * flipped.
 */
package com.belverex;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OsmTilesStorage extends SQLiteOpenHelperEx {
    /**
     * Created on the first getInstance call. setDbPath has to be called before that, because a
     * later path change does not affect the existing instance.
     */
    private static OsmTilesStorage mInstance = null;

    private static final String TABLE_TILES = "tiles";

    // Table columns
    private static final String KEY_ZOOM_LEVEL = "zoom_level";
    private static final String KEY_TILE_COLUMN = "tile_column";
    private static final String KEY_TILE_ROW = "tile_row";
    private static final String KEY_TILE_DATA = "tile_data";
    private static final String KEY_TILE_LEFT = "left";
    private static final String KEY_TILE_TOP = "top";
    private static final String KEY_TILE_RIGHT = "right";
    private static final String KEY_TILE_BOTTOM = "bottom";

    /**
     * Raising this triggers onUpgrade, which discards every cached tile.
     */
    private static final int DATABASE_VERSION = 2;
    private static String dbPath;

    /**
     * 1-based bind positions that follow the placeholder order of the insert and insert-or-replace
     * statements. They are assigned in onOpen and stay zero before it.
     */
    int column_zoom_level, column_tile_column, column_tile_row, column_tile_data,
            column_left, column_top, column_right, column_bottom;
    /**
     * Compiled in onOpen, so these stay null until the database has been opened.
     */
    @Nullable SQLiteStatement insertTile = null;
    @Nullable SQLiteStatement updateTile = null;
    @Nullable SQLiteStatement checkTileExists = null;
    @Nullable SQLiteStatement deleteTile = null;
    @Nullable SQLiteStatement deleteTilesInArea = null;

    /**
     * Finds tiles whose bounds overlap an area at or above a minimum zoom. A tile matches when its
     * left edge is not past the area's east edge and its right edge is not before the area's west
     * edge. Top and bottom are tested the same way.
     */
    @NotNull String selectTiles = "select zoom_level, tile_column, tile_row from tiles where left <= ? and right >= ? and top >= ? and bottom <= ? and zoom_level >= ?";
    static String whereCondition = String.format("%s = ? and %s = ? and %s = ?", KEY_ZOOM_LEVEL, KEY_TILE_COLUMN, KEY_TILE_ROW);

    /**
     *
     * @return full filename including a path to the file
     */
    public static String getDbPath() {
        return dbPath;
    }

    /**
     *
     * @param dbPath full filename including a path to the file
     */
    public static void setDbPath(String dbPath) {
        OsmTilesStorage.dbPath = dbPath;
    }


    public static OsmTilesStorage getInstance(Context ctx) {
        if (mInstance == null) {
            // The application context is used so the singleton does not keep a reference to
            // whichever component first asked for it.
            mInstance = new OsmTilesStorage(ctx.getApplicationContext(), getDbPath());
        }
        return mInstance;
    }

    protected OsmTilesStorage(Context context, String dbPath) {
        super(context, dbPath, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(@NotNull SQLiteDatabase sqLiteDatabase) {
        String create_table = "CREATE TABLE tiles (zoom_level integer, tile_column integer, tile_row integer, tile_data blob, left integer, top integer, right integer, bottom integer, PRIMARY KEY (zoom_level, tile_column, tile_row))";
        String create_index = "CREATE INDEX tiles_idx on tiles (zoom_level, tile_column, tile_row)";
        sqLiteDatabase.execSQL(create_table);
        sqLiteDatabase.execSQL(create_index);
    }

    @Override
    public void onOpen(@NotNull SQLiteDatabase db) {
        super.onOpen(db);

        db.rawQuery("PRAGMA synchronous = OFF", null).close();
        db.rawQuery("PRAGMA journal_mode = MEMORY", null).close();
        db.rawQuery("PRAGMA temp_store = MEMORY", null).close();

        insertTile = makeStatement(db, "insert into tiles (zoom_level, tile_column, tile_row, tile_data, left, top, right, bottom) values (?, ?, ?, ?, ?, ?, ?, ?)");
        updateTile = makeStatement(db, "insert or replace into tiles (zoom_level, tile_column, tile_row, tile_data, left, top, right, bottom) values (?, ?, ?, ?, ?, ?, ?, ?)");
        column_zoom_level = 1;
        column_tile_column = 2;
        column_tile_row = 3;
        column_tile_data = 4;
        column_left = 5;
        column_top = 6;
        column_right = 7;
        column_bottom = 8;
        checkTileExists = makeStatement(db, "select zoom_level, tile_column, tile_row, tile_data from tiles where zoom_level = ? and tile_column = ? and tile_row = ?");
        deleteTile = makeStatement(db, "delete from tiles where zoom_level = ? and tile_column = ? and tile_row = ?");
        deleteTilesInArea = makeStatement(db, "delete from tiles where left <= ? and right >= ? and top >= ? and bottom <= ? and zoom_level >= ?");
    }

    @Override
    public void onUpgrade(@NotNull SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Upgrading drops the table outright, so all stored tiles are lost rather than migrated.
        sqLiteDatabase.execSQL("drop table tiles");
        onCreate(sqLiteDatabase);
    }


    public synchronized void insertTile(int x, int y, int z, byte[] tile) {

        // flip the row to the bottom-up numbering stored in the table
        int mbTilesY = (int) Math.pow(2, z) - y - 1;

        try {
            // For example, at z = 2 a y of 0 is stored as row 3 and a y of 3 as row 0.
            bindParameter(insertTile, column_zoom_level, z);
            bindParameter(insertTile, column_tile_column, x);
            bindParameter(insertTile, column_tile_row, mbTilesY);
            bindParameter(insertTile, column_tile_data, tile);

            // The bounds are computed from the caller's y, not the flipped row, and are stored as
            // integer degrees times one million for the area queries.
            BoundingBox b = Tile.getBoundingBox(x, y, z);
            bindParameter(insertTile, column_left, b.getWestE6());
            bindParameter(insertTile, column_top, b.getNorthE6());
            bindParameter(insertTile, column_right, b.getEastE6());
            bindParameter(insertTile, column_bottom, b.getSouthE6());

            // A plain insert, so a tile whose zoom, column and row already exist is rejected by
            // the primary key. updateTile is the variant that overwrites.
            executeInsert(insertTile);
        } catch (SQLiteException e){
            e.printStackTrace();
        }
    }


    public synchronized void updateTile(int x, int y, int z, byte[] tile) {

        // flip the row to the bottom-up numbering stored in the table
        int mbTilesY = (int) Math.pow(2, z) - y - 1;

        try {
            bindParameter(updateTile, column_zoom_level, z);
            bindParameter(updateTile, column_tile_column, x);
            bindParameter(updateTile, column_tile_row, mbTilesY);
            bindParameter(updateTile, column_tile_data, tile);

            BoundingBox b = Tile.getBoundingBox(x, y, z);
            bindParameter(updateTile, column_left, b.getWestE6());
            bindParameter(updateTile, column_top, b.getNorthE6());
            bindParameter(updateTile, column_right, b.getEastE6());
            bindParameter(updateTile, column_bottom, b.getSouthE6());

            // Insert or replace both adds a new tile and overwrites an existing one with the same
            // key.
            executeInsert(updateTile);
        } catch (SQLiteException e){
            e.printStackTrace();
        }
    }



    public synchronized boolean tileExists(int x, int y, int z) {
        int nRows = 0;

        // flip the row to the bottom-up numbering stored in the table
        int mbTilesY = (int) Math.pow(2, z) - y - 1;

        SQLiteDatabase db = getWritableDatabase();
        // The where arguments are zoom, column and flipped row, in the order of whereCondition's
        // placeholders.
        Cursor cursor = db.query(TABLE_TILES, new String[] {KEY_ZOOM_LEVEL, KEY_TILE_COLUMN, KEY_TILE_ROW},
                whereCondition, new String[] {String.valueOf(z), String.valueOf(x), String.valueOf(mbTilesY)}, null, null, null);
        if (cursor.moveToFirst())
        {
            nRows = cursor.getCount();
        }
        cursor.close();

        return nRows > 0;
    }


    public interface OnDeleteTilesListener {
        public void onCollectedTilesToDelete(int tileCount);

        public void onDeletedBulk(int count);
    }
    private OnDeleteTilesListener onDeleteTilesListener;

    /**
     *  deletes tiles by geographic bounds and min zoom.
     */
    public synchronized int deleteTiles(int lonWestE6, int latNorthE6, int lonEastE6, int latSouthE6, int min_zoom) {
        OnDeleteTilesListener listener = getOnDeleteTilesListener();
        int total_deleted = 0;

        try {
            ArrayList<Tile> tilesList = new ArrayList<>();
            SQLiteDatabase db = getWritableDatabase();
            // Arguments follow the placeholders of selectTiles. The area's east and west edges
            // bound the tile's left and right, and its south and north edges bound the tile's top
            // and bottom.
            Cursor cur = db.rawQuery(selectTiles, new String[] {String.valueOf(lonEastE6), String.valueOf(lonWestE6), String.valueOf(latSouthE6), String.valueOf(latNorthE6), String.valueOf(min_zoom)});
            if(cur.moveToFirst()){

                do{
                    // tiles table: zoom_level, tile_column, tile_row
                    int zoom_level = cur.getInt(0);
                    int tile_x = cur.getInt(1);
                    // This is the stored, already flipped row, so it is passed back to deleteTile
                    // unchanged.
                    int tile_y = cur.getInt(2);
                    tilesList.add(new Tile(tile_x, tile_y, zoom_level));

                } while(cur.moveToNext());
            }
            cur.close();

            // All matches are gathered and the cursor is closed before any delete runs, so the
            // listener learns the total up front.
            if(listener != null)
                listener.onCollectedTilesToDelete(tilesList.size());

            // Interruption is honored only when a listener is set. In that case the count deleted
            // so far is returned, the open block closed first.
            if(Thread.currentThread().isInterrupted() && listener != null)
                return total_deleted;


            // Deletes are grouped into bulks of 100. With 250 matching tiles, the loop reports two
            // bulks of 100 and the tail after the loop reports the remaining 50, so 250 is
            // returned.
            int bulkSize = 100;
            int counter = 0;
            long t = System.currentTimeMillis();
            for(Tile coords : tilesList){
                if(Thread.currentThread().isInterrupted() && listener != null)
                    break;

                beginBulk();

                bindParameter(deleteTile, 1, String.valueOf(coords.zoom));
                bindParameter(deleteTile, 2, String.valueOf(coords.x));
                bindParameter(deleteTile, 3, String.valueOf(coords.y));
                deleteTile.execute();

                if(++counter == bulkSize){
                    endBulk();
                    counter = 0;
                    total_deleted += bulkSize;
                    if(listener != null)
                        listener.onDeletedBulk(bulkSize);

                    Log.i("OsmTilesStorage", String.format("deleting %d items took %d\n", bulkSize, System.currentTimeMillis()-t));
                    t = System.currentTimeMillis();
                }
            }
            // Commits and reports the last partial bulk, which also covers tiles deleted before an
            // interruption broke the loop.
            if(counter != 0){
                endBulk();
                total_deleted += counter;
                if(listener != null)
                    listener.onDeletedBulk(counter);
            }

            return total_deleted;
        }catch (SQLiteException e){
            e.printStackTrace();
        }

        // Reached only after an SQLiteException, returning just the tiles counted in bulks already
        // ended.
        return total_deleted;
    }

    public OnDeleteTilesListener getOnDeleteTilesListener() {
        return onDeleteTilesListener;
    }

    public void setOnDeleteTilesListener(OnDeleteTilesListener onDeleteTilesListener) {
        this.onDeleteTilesListener = onDeleteTilesListener;
    }

    public void vacuum(){
        try {
            SQLiteDatabase db = getWritableDatabase();
            // VACUUM rebuilds the database file so that space freed by deleted tiles is given back
            // to the file system.
            db.execSQL("VACUUM");
        }catch (SQLiteException e){
            e.printStackTrace();
        }
    }
}
