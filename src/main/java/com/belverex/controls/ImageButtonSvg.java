package com.belverex.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageButton;

import com.larvalabs.svgandroid.SVGBuilder;

import java.io.IOException;

/**
 * An image button showing the SVG asset named by its "svg" layout attribute, which is read without
 * a namespace. The picture is fitted to the button's size.
 */
public class ImageButtonSvg extends ImageButton {
	public ImageButtonSvg(Context context, AttributeSet attrs) {
		super(context, attrs);
		String svgPath = attrs.getAttributeValue(null, "svg");
		if (svgPath != null) {
			try {
				setImageDrawable(new SVGBuilder().readFromAsset(context.getAssets(), svgPath)
						.build().getDrawable());
			} catch (IOException e) {
				Log.e("ImageButtonSvg", "cannot read " + svgPath, e);
			}
		}
	}
}
