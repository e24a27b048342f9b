package com.belverex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric: mvn -q test -Dtest=Start [-Duri=geo:lat,lon]. Not a test; it
 * writes the screen to target/screen.png and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		ActivityController<OfflineMap> controller = AppHost.launch(System.getProperty("uri"));
		OfflineMap app = controller.get();
		AppHost.run(5000);
		View screen = app.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// the tiles that this draw asks for arrive now, and a device would draw again
		AppHost.run(3000);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("title: " + app.getTitle());
		System.out.println("center: " + app.mapView.getMapCenter() + ", zoom: " + app.mapView.getZoomLevel());
		System.out.println("map: " + (app.osmDataStorage == null ? "none" : app.osmDataStorage.getPath()));
		controller.pause().stop().destroy();
	}
}
