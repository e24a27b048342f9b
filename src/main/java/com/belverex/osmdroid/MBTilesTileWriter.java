/*
 * Bridges osmdroid's download path to the provider's tile storage: the downloader hands each
 * fetched tile stream to saveFile, which reads it fully into bytes and writes them keyed by x, y
 * and zoom.
 */
package com.belverex.osmdroid;

import android.util.Log;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.modules.IFilesystemCache;
import org.osmdroid.tileprovider.tilesource.ITileSource;

public class MBTilesTileWriter implements IFilesystemCache {

	MapTileProviderBasic mProvider;

	public MBTilesTileWriter(MapTileProviderBasic aProvider) {
		mProvider = aProvider;
	}

	/**
	 * Stores a downloaded tile in the provider's tile storage.
	 * 
	 * @return true if the tile was saved properly, else false
	 */
	@Override
	public boolean saveFile(final ITileSource pTileSource, final MapTile aTile,
			final InputStream aStream) {
		// Returns false while no provider or storage is attached, since the storage field stays
		// null until setTileStorage is called.
		if (mProvider == null || mProvider.getTileStorage() == null)
			return false;

		try {
			mProvider.getTileStorage().updateTile(aTile.getX(), aTile.getY(),
					aTile.getZoomLevel(), IOUtils.toByteArray(aStream));
		} catch (Exception e) {
			// Any failure, including reading the stream, is logged with the tile coordinates and
			// reported as false rather than thrown.
			Log.e("OfflineMap", String.format(
					"failed to save tile: x: %d, y: %d, z: %d", aTile.getX(),
					aTile.getY(), aTile.getZoomLevel()));
			return false;
		}
		return true;
	}
}
