/*
 * Robolectric tests for the favourites dialog, the ad mediation adapters, analytics hits and crash
 * reports, and the fake location provider. Favourites are inserted straight into favoritesStorage
 * and then handled through the dialog's list, whose rows exist only after laidOut measures and
 * lays it out. Analytics hits are read back from log entries tagged Analytics, ad results from a
 * recording listener, and fixes from a provider callback collected under a lock.
 */
package com.belverex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belverex.offlinemaps.R;
import com.belverex.testing.FakeMyLocationProvider;
import com.google.ads.AdSize;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.BoundingBoxE6;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FavouritesAndSdkJobsTest {
	/**
	 * A ListView creates its rows only on layout, so this measures it at exactly 480 by 800 and
	 * lays it out. Call it again after the data changes so getChildAt sees the new rows.
	 */
	static ListView laidOut(ListView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	/**
	 * Names of the rows laid out right now, top to bottom, not the adapter's full data.
	 */
	static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
		}
		return names;
	}

	@Test
	public void favouritesListFiltersCentersRenamesAndDeletes() throws Exception {
		OfflineMap app = AppHost.launchAtTown();
		HashMap<String, String> tags = new HashMap<>();
		tags.put("amenity", "pub");
		// Home and Harbour pub sit near the town center; Faraway, at 52 and 13 degrees, lies
		// outside the visible area.
		app.favoritesStorage.insertPlace("Home", 50005000, 8007000, null);
		app.favoritesStorage.insertPlace("Harbour pub", 50006000, 8008000, tags);
		app.favoritesStorage.insertPlace("Faraway", 52000000, 13000000, null);

		app.favoritesButton.performClick();
		View dialog = AppHost.latestAlert().getWindow().getDecorView();
		ListView list = laidOut(dialog.findViewById(R.id.listView));
		// With no filter, all three places are listed.
		assertEquals(3, list.getChildCount());
		((EditText) dialog.findViewById(R.id.favoriteFilter)).setText("H");
		dialog.findViewById(R.id.limitByVisibleAreaCheckBox).performClick();
		dialog.findViewById(R.id.showSortedCheckBox).performClick();
		// Gives the filtering time on the looper before the list is laid out again.
		AppHost.run(200);
		assertEquals(List.of("Harbour pub", "Home"), names(laidOut(list)));
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.showAllButton).getVisibility());

		// rename in place
		View row = list.getChildAt(1);
		row.findViewById(R.id.rename_favorite).performClick();
		EditText editor = row.findViewById(R.id.name_editor);
		assertEquals(View.VISIBLE, editor.getVisibility());
		editor.setText("House");
		editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(1, app.favoritesStorage.fetchPlaces("House", false).getCount());

		// delete after confirming
		laidOut(list).getChildAt(0).findViewById(R.id.delete_favorite).performClick();
		assertEquals("Do you want to delete 'Harbour pub' from favorite places?", AppHost.message(AppHost.latestAlert()));
		AppHost.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, app.favoritesStorage.fetchPlaces("Harbour", false).getCount());

		// Only House is left in the filtered list, so showing all places a single marker.
		dialog.findViewById(R.id.showAllButton).performClick();
		AppHost.run(100);
		assertEquals(1, app.itemizedOverlay.size());
		assertEquals("House", app.itemizedOverlay.getItem(0).getTitle());

		app.favoritesButton.performClick();
		list = laidOut(AppHost.latestAlert().getWindow().getDecorView().findViewById(R.id.listView));
		// A fresh dialog lists Faraway again. Clicking its row must center the map on it and mark
		// it.
		shadowOf(list).performItemClick(names(list).indexOf("Faraway"));
		AppHost.run(100);
		assertEquals(52.0, app.mapView.getMapCenter().getLatitudeE6() / 1e6, 0.001);
		assertEquals("Faraway", app.itemizedOverlay.getItem(0).getTitle());

		// selectPlaces prints to System.out, so stdout is captured here and restored in finally
		// even if a call throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			app.favoritesStorage.insertPlace("Harbour pub", 50006000, 8008000, tags);
			app.favoritesStorage.selectPlaces("H");
		} finally {
			System.setOut(out);
		}
		// One line per place matching H: the name, latitude and longitude in microdegrees, and the
		// tag count; the reinserted Harbour pub has 1 tag.
		assertEquals("House, 50005000, 8007000, 0 tags\nHarbour pub, 50006000, 8008000, 1 tags\n", printed.toString());
	}

	/**
	 * Records banner callbacks in order, so each test can check which callbacks a request
	 * triggered.
	 */
	static class Listener implements CustomEventBannerListener {
		final List<String> events = new ArrayList<>();

		public void onReceivedAd(View view) {
			events.add("received");
		}

		public void onFailedToReceiveAd() {
			events.add("failed");
		}

		public void onClick() {
			events.add("click");
		}
	}

	@Test
	public void adAdaptersCheckTheirParametersAndPassTheResultToAdMob() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Listener listener = new Listener();
		com.mopub.MediationAdapter.AdMobMediationAdapter mopub = new com.mopub.MediationAdapter.AdMobMediationAdapter();
		// Three bad requests: no server parameter, no activity, and no ad size. None may reach the
		// listener, and the log shows the null parameter was reported.
		mopub.requestBannerAd(listener, activity, "label", null, AdSize.BANNER, null, null);
		mopub.requestBannerAd(listener, null, "label", "id=unit", AdSize.BANNER, null, null);
		mopub.requestBannerAd(listener, activity, "label", "id=unit", null, null, null);
		assertTrue(listener.events.isEmpty());
		assertEquals("serverParameter is null", ShadowLog.getLogsForTag("MoPubAdMobMediationAdapter").get(0).msg);
		// A complete request fails in this setup, and the failure is reported once to that
		// request's own listener.
		mopub.requestBannerAd(listener, activity, "label", "id=unit", AdSize.BANNER, null, null);
		assertEquals(List.of("failed"), listener.events);
		// a later request's result goes to that request's listener
		Listener later = new Listener();
		mopub.requestBannerAd(later, activity, "label", "id=unit", AdSize.BANNER, null, null);
		assertEquals(List.of("failed"), later.events);

		com.startapp.MediationAdapter.AdMobMediationAdapter startapp = new com.startapp.MediationAdapter.AdMobMediationAdapter();
		// A missing appId and then an empty developerId. Neither reaches the listener, and the
		// second is logged as a warning, the second entry under its tag.
		startapp.requestBannerAd(listener, activity, "label", "developerId=12", AdSize.BANNER, null, null);
		startapp.requestBannerAd(listener, activity, "label", "developerId=&appId=34", AdSize.BANNER, null, null);
		assertEquals(Log.WARN, ShadowLog.getLogsForTag("StartAppAdMobMediationAdapter").get(1).type);
		startapp.requestBannerAd(listener, activity, "label", "developerId=12&appId=34", AdSize.BANNER, null, null);
		// Only the complete request reached the listener, adding a second failed after the one
		// from the earlier adapter.
		assertEquals(List.of("failed", "failed"), listener.events);
		// The SDK is initialized with both ids parsed from the parameter string.
		assertEquals("init developerId=12 appId=34", ShadowLog.getLogsForTag("StartAppSDK").get(0).msg);
		startapp.requestBannerAd(later, activity, "label", "developerId=12&appId=34", AdSize.BANNER, null, null);
		assertEquals(List.of("failed", "failed"), later.events);

		// Failures are logged with their error code under the OfflineMap tag.
		new com.google.ads.MyAdListener().onAdFailedToLoad(3);
		assertEquals("failed to receive ad (3)", ShadowLog.getLogsForTag("OfflineMap").get(0).msg);
	}

	@Test
	public void analyticsSendsHitsAndWholeStackTracesOfCrashes() throws Exception {
		OfflineMap app = AppHost.launchAtTown();
		// Opening help must send an event hit with category Help and action Open.
		AppHost.menu(app, R.id.help);
		assertTrue(hits().stream().anyMatch(h -> h.contains("action=Open") && h.contains("category=Help")));

		// The tracker needs a context before it can send.
		EasyTracker tracker = EasyTracker.getInstance();
		tracker.setContext(app);
		tracker.sendEvent("Search", "pubs", "Map", 4);
		assertTrue(hits().stream().anyMatch(h -> h.contains("action=Search") && h.contains("screen=Map") && h.contains("value=4")));
		tracker.sendView("Favourites");
		assertTrue(hits().stream().anyMatch(h -> h.contains("type=screenview") && h.contains("screen=Favourites")));

		// The default handler is expected to report crashes. Calling it directly simulates a crash
		// without ending the test thread.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		try {
			// A wrapped exception checks that the report carries the whole stack trace, including
			// its cause, not just the message.
			handler.uncaughtException(Thread.currentThread(), new IllegalStateException("broken", new RuntimeException("cause")));
		} catch (Throwable passedOn) {
			// the wrapped handler gets the crash after it is reported
		}
		String crash = hits().stream().filter(h -> h.contains("type=exception")).findFirst().get();
		assertTrue(crash, crash.contains("java.lang.IllegalStateException: broken"));
		assertTrue(crash, crash.contains("Caused by: java.lang.RuntimeException: cause"));
		assertTrue(crash, crash.contains("at com.belverex.FavouritesAndSdkJobsTest"));
	}

	/**
	 * Hits as logged under the Analytics tag, in log order.
	 */
	static List<String> hits() {
		List<String> hits = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
			hits.add(item.msg);
		}
		return hits;
	}

	@Test
	public void fakeLocationProviderMovesInsideTheBoxWithBearingsUntilStopped() throws Exception {
		// North 50.01, east 8.015, south 50.0, west 8.0, in microdegrees.
		BoundingBoxE6 box = new BoundingBoxE6(50010000, 8015000, 50000000, 8000000);
		FakeMyLocationProvider provider = new FakeMyLocationProvider(box);
		List<Location> fixes = new ArrayList<>();
		// Fixes arrive while the test thread sleeps, so the list is guarded by its own lock.
		provider.startLocationProvider((location, source) -> {
			synchronized (fixes) {
				fixes.add(location);
			}
		});
		Thread.sleep(1000);
		provider.stopLocationProvider();
		int count;
		synchronized (fixes) {
			count = fixes.size();
			// Every fix but the last must carry a bearing and lie inside the box, with 0.0001
			// degree of slack.
			for (Location fix : fixes.subList(0, count - 1)) {
				assertTrue(fix.hasBearing());
				assertTrue(fix.getLatitude() >= 49.9999 && fix.getLatitude() <= 50.0101);
				assertTrue(fix.getLongitude() >= 7.9999 && fix.getLongitude() <= 8.0151);
			}
		}
		// More than five fixes must arrive in one second.
		assertTrue(count > 5);
		// The first fix lies west of 8.0075, the box's middle longitude: (8.0 + 8.015) / 2.
		assertTrue(fixes.get(0).getLongitude() < 8.0075);
		// After stopping, 300 ms more must bring no new fixes.
		Thread.sleep(300);
		assertEquals(count, fixes.size());
	}
}
