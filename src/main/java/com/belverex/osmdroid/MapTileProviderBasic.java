/*
 * Builds an osmdroid tile provider chain whose modules are tried in the order they are added: the
 * local filesystem cache, a file archive, a rescaling module that enlarges archived lower-zoom
 * tiles, and finally a network downloader. Downloaded tiles go through an MBTilesTileWriter into
 * the OsmTilesStorage held here, so setTileStorage must be called before downloads can be saved;
 * until then each save returns false. The two shorter constructors fill in the default tile source
 * and Android-backed receiver and network-check helpers.
 */
package com.belverex.osmdroid;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.belverex.OsmTilesStorage;

import org.osmdroid.tileprovider.IMapTileProviderCallback;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.IFilesystemCache;
import org.osmdroid.tileprovider.modules.INetworkAvailablityCheck;
import org.osmdroid.tileprovider.modules.MapTileDownloader;
import org.osmdroid.tileprovider.modules.MapTileFilesystemProvider;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;

public class MapTileProviderBasic extends MapTileProviderArray implements
		IMapTileProviderCallback {

	private OsmTilesStorage tileStorage;

	public MapTileProviderBasic(final Context pContext) {
		this(pContext, TileSourceFactory.DEFAULT_TILE_SOURCE);
	}

	public MapTileProviderBasic(final Context pContext,
			final ITileSource pTileSource) {
		this(new SimpleRegisterReceiver(pContext),
				new NetworkAvailabliltyCheck(pContext), pTileSource);
	}

	public MapTileProviderBasic(final IRegisterReceiver pRegisterReceiver,
			final INetworkAvailablityCheck aNetworkAvailablityCheck,
			final ITileSource pTileSource) {
		super(pTileSource, pRegisterReceiver);

		// The writer holds this provider, not the storage itself, so it sees whatever storage is
		// set later, including one set after construction.
		final IFilesystemCache tileWriter = new MBTilesTileWriter(this);

		// local
		final MapTileModuleProviderBase fileSystemProvider = new MapTileFilesystemProvider(
				pRegisterReceiver, pTileSource);
		mTileProviderList.add(fileSystemProvider);

		// archive
		final MapTileFileArchiveProvider archiveProvider = new MapTileFileArchiveProvider(
				pRegisterReceiver, pTileSource);
		mTileProviderList.add(archiveProvider);

		// re-scale
		final MapTileModuleProviderBase scale18Provider = new RescaleProvider(
				pRegisterReceiver, pTileSource, archiveProvider, mTileCache);
		mTileProviderList.add(scale18Provider);

		// remote
		final MapTileModuleProviderBase remoteProvider = new MapTileDownloader(
				pTileSource, tileWriter, aNetworkAvailablityCheck);
		mTileProviderList.add(remoteProvider);
	}

	@Override
	public Drawable getMapTile(MapTile pTile) {
		return super.getMapTile(pTile);
	}

	public OsmTilesStorage getTileStorage() {
		return tileStorage;
	}

	/**
	 * May be replaced at any time; the writer reads the current value on every save.
	 */
	public void setTileStorage(OsmTilesStorage tileStorage) {
		this.tileStorage = tileStorage;
	}
}
