/*
 * Serves map tiles from archive files in the osmdroid folder of external storage, for osmdroid's
 * file-system loader threads. Each tile read lists the folder and opens each newly seen file once
 * through ArchiveFileFactory, caching the result. It then returns the first archive stream that
 * holds the tile, and the loader decodes that stream with the current tile source. getInputStream
 * is synchronized, so the loader threads take turns with the shared archive map.
 */
package com.belverex.osmdroid;

import android.graphics.drawable.Drawable;
import android.os.Environment;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.ArchiveFileFactory;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.MapTileFileStorageProviderBase;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/**
 * Serves tiles from the archives in osmdroid's folder: the tile database osm.mbtiles and the
 * global archive Mapnik.zip. The folder is listed on every read, so an archive copied there after
 * the map view was made is served too.
 */
public class MapTileFileArchiveProvider extends MapTileFileStorageProviderBase {

	/**
	 * A null value, for a file that is not an archive, is cached as well, because containsKey then
	 * reports it and the file is not reopened on every read.
	 */
	private final Map<File, IArchiveFile> mArchiveFiles = new HashMap<File, IArchiveFile>();
	private ITileSource mTileSource;

	public MapTileFileArchiveProvider(IRegisterReceiver pRegisterReceiver,
			ITileSource pTileSource) {
		super(pRegisterReceiver, NUMBER_OF_TILE_FILESYSTEM_THREADS,
				TILE_FILESYSTEM_MAXIMUM_QUEUE_SIZE);
		mTileSource = pTileSource;
	}

	public synchronized InputStream getInputStream(MapTile pTile) {
		// listFiles gives null when the folder is missing or cannot be listed, and then no tile is
		// served.
		File[] files = new File(Environment.getExternalStorageDirectory(), "osmdroid").listFiles();
		if (files == null) {
			return null;
		}
		// listFiles has no fixed order, so when two archives hold the same tile, whichever is
		// listed first wins.
		for (File file : files) {
			if (!mArchiveFiles.containsKey(file)) {
				mArchiveFiles.put(file, ArchiveFileFactory.getArchiveFile(file));
			}
			IArchiveFile archiveFile = mArchiveFiles.get(file);
			InputStream in = archiveFile == null ? null : archiveFile.getInputStream(mTileSource, pTile);
			if (in != null) {
				return in;
			}
		}
		return null;
	}

	@Override
	protected String getName() {
		return "File Archive Provider";
	}

	@Override
	protected String getThreadGroupName() {
		return "filearchive";
	}

	@Override
	protected Runnable getTileLoader() {
		return new TileLoader() {
			@Override
			protected Drawable loadTile(MapTileRequestState pState) {
				InputStream in = getInputStream(pState.getMapTile());
				if (in == null) {
					return null;
				}
				try {
					return mTileSource.getDrawable(in);
				} catch (BitmapTileSourceBase.LowMemoryException e) {
					return null;
				}
			}
		};
	}

	@Override
	public boolean getUsesDataConnection() {
		// Only local files are read, so this provider works with no network.
		return false;
	}

	@Override
	public int getMinimumZoomLevel() {
		return mTileSource.getMinimumZoomLevel();
	}

	@Override
	public int getMaximumZoomLevel() {
		return mTileSource.getMaximumZoomLevel();
	}

	@Override
	public void setTileSource(ITileSource pTileSource) {
		// Later reads look up and decode with the new source; archives already opened stay cached.
		mTileSource = pTileSource;
	}
}
