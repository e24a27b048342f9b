/*
 * Subclasses osmdroid's ScaleBarOverlay unchanged, giving the map a scale bar of the app's own
 * type.
 */
package com.belverex.org.osmdroid.views;

import android.content.Context;

import org.osmdroid.views.overlay.ScaleBarOverlay;

/**
 * The map's scale bar.
 */
public class MyScaleBarOverlay extends ScaleBarOverlay {
	public MyScaleBarOverlay(Context context) {
		super(context);
	}
}
