/*
 * Fills in zoom 17 and 18 tiles by enlarging part of a lower-zoom tile. For a requested tile it
 * looks up the parent one level up in the shared memory cache, then in the archive module, and for
 * zoom 18 also tries the grandparent two levels up in the archive. It then crops the square of
 * that tile covering the request and scales it to full tile size. It never uses the network and
 * keeps the tile source given at construction.
 */
package com.belverex.osmdroid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;

import org.osmdroid.tileprovider.ExpirableBitmapDrawable;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileCache;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.StreamUtils;

public class RescaleProvider extends MapTileModuleProviderBase {

    public static final boolean DEBUGMODE = false;

    private final IRegisterReceiver mRegisterReceiver;
    private final MapTileFileArchiveProvider mapTileFileArchiveProvider;
    private final ITileSource mTileSource;
    private final MapTileCache mTileCache;
    /**
     * Edge length in pixels read once from the source; both the output bitmap and the crop size
     * derive from it.
     */
    private final int mTileSize;

    public RescaleProvider(IRegisterReceiver pRegisterReceiver, ITileSource pTileSource, MapTileFileArchiveProvider pMapTileFileArchiveProvider, MapTileCache pMapTileCache) {
        // Shares the filesystem modules' thread count and queue limit.
        super(NUMBER_OF_TILE_FILESYSTEM_THREADS, TILE_FILESYSTEM_MAXIMUM_QUEUE_SIZE);
        mRegisterReceiver = pRegisterReceiver;
        mTileSource = pTileSource;
        mTileCache = pMapTileCache;
        mapTileFileArchiveProvider = pMapTileFileArchiveProvider;
        mTileSize = mTileSource.getTileSizePixels();
    }

    @Override
    protected String getName() {
        return "Rescale Provider";
    }

    @Override
    protected String getThreadGroupName() {
        return "rescale";
    }

    @Override
    protected Runnable getTileLoader() {
        return new TileLoader() {

            // Allocated once per loader and reset on each load.
            protected Rect mSrcRect = new Rect();
            protected Rect mDestRect = new Rect();

            @Override
            protected Drawable loadTile(final MapTileRequestState pState)
                    throws CantContinueException {

                // Zoom levels climbed; each level halves x and y, e.g. tile (1001, 600) at z17 has
                // parent (500, 300) at z16.
                int mDiff = 1;
                int z = pState.getMapTile().getZoomLevel();
                // Zoom 16 and below are left to other modules, matching the minimum zoom of 17.
                if (z <= 16) return null;
                int x = pState.getMapTile().getX() >> mDiff;
                int y = pState.getMapTile().getY() >> mDiff;

                final MapTile parentTile = new MapTile(z - mDiff, x, y);

                Drawable mTileDrw = mTileCache.getMapTile(parentTile);

                InputStream mTileStream = null;
                // The archive is read only for a missing or expired cached parent, so the
                // grandparent fallback also happens only in this branch.
                if (mTileDrw == null || ExpirableBitmapDrawable.isDrawableExpired(mTileDrw)) {
                    // parent tile is not in cache or expired
                    mTileStream = mapTileFileArchiveProvider.getInputStream(parentTile);
                    // A null stream means the archive has no such tile.
                    if (mTileStream != null) {
                        try {
                            mTileDrw = mTileSource.getDrawable(mTileStream);
                        } catch (BitmapTileSourceBase.LowMemoryException e) {
                            // On low memory the drawable stays null, leading to the fallback or a
                            // null result.
                            e.printStackTrace();
                        } finally {
                            StreamUtils.closeStream(mTileStream);
                        }
                    }
                    // Only zoom 18 climbs two levels, to z16: e.g. (4003, 2401) maps to (1000,
                    // 600).
                    if (mTileDrw == null && z == 18) {
                        // fall back to the tile two zoom levels up
                        mDiff = 2;
                        x = pState.getMapTile().getX() >> mDiff;
                        y = pState.getMapTile().getY() >> mDiff;
                        MapTile grandparentTile = new MapTile(z - mDiff, x, y);
                        mTileStream = mapTileFileArchiveProvider.getInputStream(grandparentTile);
                        if (mTileStream != null) {
                            try {
                                mTileDrw = mTileSource.getDrawable(mTileStream);
                            } catch (BitmapTileSourceBase.LowMemoryException e) {
                                e.printStackTrace();
                            } finally {
                                StreamUtils.closeStream(mTileStream);
                            }
                        }
                    }
                }
                // Returning null leaves the tile for the next module in the chain.
                if (mTileDrw == null) return null;

                // crop the matching part of the parent tile and scale it up to full tile size
                Paint mTilePaint = new Paint();
                mTilePaint.setFilterBitmap(true);

                // Side of the source square is tileSize / 2^mDiff, e.g. 128 for 256-pixel tiles
                // one level up, 64 two levels up.
                int mTileSize_x = mTileSize >> mDiff;
                int pX = pState.getMapTile().getX();
                int pY = pState.getMapTile().getY();
                final Bitmap bitmap = ((BitmapDrawable)mTileDrw).getBitmap();
                // The low mDiff bits of x and y pick the square: x=1001, y=600 with mDiff 1 gives
                // column 1, row 0, so xx=128, yy=0 for 256-pixel tiles.
                int xx = (pX % (1 << mDiff)) * mTileSize_x;
                int yy = (pY % (1 << mDiff)) * mTileSize_x;

                mSrcRect.set(xx, yy, xx + mTileSize_x, yy + mTileSize_x);
                mDestRect.set(0, 0, mTileSize, mTileSize);
                // RGB_565 drops alpha and uses two bytes per pixel; the result is always tileSize
                // square.
                final Bitmap bm = Bitmap.createBitmap(mTileSize, mTileSize, Bitmap.Config.RGB_565);
                final Canvas canvas = new Canvas(bm);
                canvas.drawBitmap(bitmap, mSrcRect, mDestRect, mTilePaint);
                return new BitmapDrawable(bm);
            }
        };
    }

    /**
     * Ignored, so the tile size and source set in the constructor stay in use.
     */
    @Override
    public void setTileSource(ITileSource pTileSource) {
        //nothing
    }

    @Override
    public boolean getUsesDataConnection() {
        return false;
    }

    /**
     * The 17–18 range matches the zoom gate in loadTile and the zoom 18 fallback.
     */
    @Override
    public int getMinimumZoomLevel() {
        return 17;
    }

    @Override
    public int getMaximumZoomLevel() {
        return 18;
    }

}
