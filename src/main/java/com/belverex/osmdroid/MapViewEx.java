/*
 * Provides a MapView whose XML-inflation constructor builds the view on MapTileProviderBasic with
 * 256-pixel tiles, choosing the tile source from the layout's tilesource and style attributes. The
 * other constructors pass their arguments straight to MapView, so they do not get the archive and
 * rescale chain unless the caller supplies such a provider.
 */
package com.belverex.osmdroid;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.tilesource.IStyledTileSource;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.views.MapView;

public class MapViewEx extends MapView {

	protected MapViewEx(Context context, int tileSizePixels,
			ResourceProxy resourceProxy, MapTileProviderBase tileProvider,
			Handler tileRequestCompleteHandler, AttributeSet attrs) {
		super(context, tileSizePixels, resourceProxy, tileProvider,
				tileRequestCompleteHandler, attrs);
	}

	/**
	 * Used when inflating from a layout; the tile size is fixed at 256 and a null completion
	 * handler is passed to MapView.
	 */
	public MapViewEx(Context context, AttributeSet attrs) {
		super(context, 256, new DefaultResourceProxyImpl(context),
				new MapTileProviderBasic(context, getTileSourceFromAttributes(attrs)),
				null, attrs);
	}

	public MapViewEx(Context context, int tileSizePixels) {
		super(context, tileSizePixels);
	}

	public MapViewEx(Context context, int tileSizePixels,
			ResourceProxy resourceProxy) {
		super(context, tileSizePixels, resourceProxy);
	}

	public MapViewEx(Context context, int tileSizePixels,
			ResourceProxy resourceProxy, MapTileProviderBase aTileProvider) {
		super(context, tileSizePixels, resourceProxy, aTileProvider);
	}

	public MapViewEx(Context context, int tileSizePixels,
			ResourceProxy resourceProxy, MapTileProviderBase aTileProvider,
			Handler tileRequestCompleteHandler) {
		super(context, tileSizePixels, resourceProxy, aTileProvider,
				tileRequestCompleteHandler);
	}

	/**
	 * Falls back to the default source when attrs is null, the tilesource attribute is absent, or
	 * its name is unknown; a style is applied only when the chosen source is styled.
	 */
	private static ITileSource getTileSourceFromAttributes(
			final AttributeSet aAttributeSet) {
		ITileSource tileSource = TileSourceFactory.DEFAULT_TILE_SOURCE;
		if (aAttributeSet != null) {
			// A null namespace means only an unprefixed tilesource attribute in the layout is
			// read.
			final String tileSourceProperty = aAttributeSet
					.getAttributeValue(null, "tilesource");
			if (tileSourceProperty != null) {
				// An unknown name makes getTileSource throw IllegalArgumentException, which is
				// swallowed so the default source stays in place.
				try {
					// the attr is in the xml layout
					tileSource = TileSourceFactory
							.getTileSource(tileSourceProperty);
				} catch (final IllegalArgumentException e) {

				}
			}
		}

		// Sources that are not styled ignore the style attribute entirely.
		if (aAttributeSet != null && tileSource instanceof IStyledTileSource) {
			final String style = aAttributeSet.getAttributeValue(null, "style");
			if (style != null) {
				((IStyledTileSource<?>) tileSource).setStyle(style);
			}
		}

		return tileSource;
	}
}
