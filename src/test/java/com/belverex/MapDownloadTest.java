package com.belverex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.belverex.offlinemaps.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MapDownloadTest {
	@Test
	public void downloadMapWritesTilesAndSearchDataAndOpensIt() throws Exception {
		OfflineMap app = AppHost.launchAtTown();
		shadowOf(app).clickMenuItem(R.id.download_map);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = AppHost.find(dialog.getWindow().getDecorView(), EditText.class);
		name.setText("Lindenfeld");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.runUntil(() -> app.osmDataStorage != null, 60000);
		File[] maps = OsmMap.getOsmDataFiles();
		assertEquals(1, maps.length);
		assertTrue(maps[0].getName().endsWith("-Lindenfeld.osm.sqlite"));
		assertEquals(maps[0].getAbsolutePath(), app.osmDataStorage.getPath());
		assertTrue(app.osmDataStorage.countNodes() > 0);
		assertTrue(OsmTilesStorage.getInstance(app).tileExists(0, 0, 0));
	}
}
