package com.belverex;

import android.view.View;
import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Robolectric's own shadow skips the zoom controller's constructor, which leaves the controller
 * without its zoom buttons, so osmdroid's setBuiltInZoomControls fails. This one runs the real
 * constructor, as a device does.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtonsController {
	@RealObject
	private ZoomButtonsController realController;

	@Implementation
	protected void __constructor__(View ownerView) {
		Shadow.invokeConstructor(ZoomButtonsController.class, realController,
				ClassParameter.from(View.class, ownerView));
	}
}
