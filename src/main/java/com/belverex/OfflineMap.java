/*
 * Runs the main map screen: an osmdroid map with overlays for downloaded map areas, search
 * results, street shapes, favorite places and the GPS position, plus menus to download, update,
 * delete and search offline map data. Downloads, tile deletion and map updates are sent as
 * Messages to a bound service. Searches and update checks run on threads started here. Both the
 * service's replies and those threads report to IncomingHandler on the UI thread, which updates
 * the single shared progress dialog pd, toasts and overlays. The open search database is held in
 * osmDataStorage, replaced by selectMap and closed on stop and destroy. Map center, zoom, selected
 * map, GPS state and the last search queries are kept in this activity's SharedPreferences between
 * runs.
 */
package com.belverex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.adincube.sdk.AdinCube;
import com.adincube.sdk.BannerView;
import com.belverex.OsmDataStorage.OnFetchCompletedListener;
import com.belverex.OsmDataStorage.OnFetchCompletedListener.Status;
import com.belverex.OsmDataStorage.OnObjectFetchedHandler;
import com.belverex.OsmJsonStreamParser.RelationMember;
import com.belverex.controls.ImageButtonSvg;
import com.belverex.offlinemaps.R;
import com.belverex.org.osmdroid.views.MyScaleBarOverlay;
import com.belverex.osmdroid.MapTileProviderBasic;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGBuilder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;

public class OfflineMap extends Activity {
	/**
	 * Each value picks a branch in startSearch. Online queries a remote geocoder over HTTP; the
	 * others query osmDataStorage inside the visible area. Name, Type, Address, Tag and Online
	 * first ask for a query text in the menu handler, while Drinking, Touristic and Wiki start at
	 * once with no query.
	 */
	public enum SearchType {
		Name, Type, Tag, Drinking, Touristic, Wiki, Address, Online
	}

	/**
	 * Replaces the analytics library's short crash description with the full printed stack trace
	 * of the throwable, so crash reports from the ExceptionReporter installed in onCreate carry
	 * every frame and cause. The element and thread name passed in are not used.
	 */
	public class AnalyticsExceptionParser extends StandardExceptionParser {
		public AnalyticsExceptionParser(Context context,
				Collection<String> additionalPackages) {
			super(context, additionalPackages);
		}

		@Override
		protected String getDescription(Throwable t, StackTraceElement element,
				String threadName) {
			Writer result = new StringWriter();
			PrintWriter printWriter = new PrintWriter(result);
			t.printStackTrace(printWriter);
			String stacktrace = result.toString();
			printWriter.close();
			return stacktrace;
		}
	}

	/**
	 * Receives progress and completion messages on the UI thread and turns them into dialog text,
	 * toasts and overlay changes. The messages come from the bound service through mMessenger and
	 * from this activity's own search and update-check threads. The activity is held through a
	 * WeakReference, so a message still queued after the activity is gone is dropped instead of
	 * keeping the activity in memory.
	 */
	static class IncomingHandler extends Handler {
		private final WeakReference<OfflineMap> mActivity;

		public IncomingHandler(OfflineMap activity) {
			mActivity = new WeakReference<OfflineMap>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			OfflineMap activity = mActivity.get();
			if (activity == null)
				return;

			// pd and osmDataStorage are read when each message is delivered, not when it was sent.
			// Most progress branches return early when no progress dialog is open, for example
			// after the user cancelled it, so late progress is ignored.
			ProgressDialogWithAds pd = activity.pd;
			OsmDataStorage osmDataStorage = activity.osmDataStorage;
			if (msg.what == OfflineMap.DOWNLOAD_MAP_TILES_PROGRESS_UPDATED) {
				if (pd == null)
					return;

				DownloadMapTilesResponse response = (DownloadMapTilesResponse) msg.obj;

				// progress counts the tiles handled so far and downloaded counts those that
				// succeeded, so their difference is the failure count: progress 50 with downloaded
				// 47 reads "failed: 3". A progress of 0 means work has not started, and a
				// preparing text for the response type is shown instead.
				if (response.progress == 0) {
					if (response.type == DownloadMapTilesResponse.Type.DownloadingTiles)
						pd.setMessage("Preparing to download tiles...");
					else if (response.type == DownloadMapTilesResponse.Type.VerifyingTiles)
						pd.setMessage("Preparing to verify tiles...");
					else if (response.type == DownloadMapTilesResponse.Type.DownloadingUpdatedTiles)
						pd.setMessage("Preparing to download changed tiles...");
				} else {
					if (response.type == DownloadMapTilesResponse.Type.VerifyingTiles) {
						if (response.downloaded == response.progress) {
							pd.setMessage(String.format(
									"Verifying map tiles: %d of %d",
									response.progress, response.total));
						} else {
							pd.setMessage(String.format(
									"Verifying map tiles: %d of %d, failed: %d",
									response.progress, response.total,
									response.progress - response.downloaded));
						}
					} else if (response.type == DownloadMapTilesResponse.Type.DownloadingTiles) {
						if (response.downloaded == response.progress) {
							pd.setMessage(String.format(
									"Downloading map tiles: %d of %d",
									response.progress, response.total));
						} else {
							pd.setMessage(String
									.format("Downloading map tiles: %d of %d, failed: %d",
											response.progress, response.total,
											response.progress
													- response.downloaded));
						}
					} else if (response.type == DownloadMapTilesResponse.Type.DownloadingUpdatedTiles) {
						if (response.downloaded == response.progress) {
							pd.setMessage(String
									.format("Downloading changed map tiles: %d of %d",
											response.progress, response.total));
						} else {
							pd.setMessage(String
									.format("Downloading changed map tiles: %d of %d, failed: %d",
											response.progress, response.total,
											response.progress
													- response.downloaded));
						}
					}
				}
			} else if (msg.what == OfflineMap.MAP_TILES_DOWNLOAD_FINISHED) {
				if (pd == null)
					return;

				// The result line is inserted at the body view's current index, which pushes the
				// body down. Each finished step therefore adds its own line in order just above
				// the body, instead of replacing the running message.
				DownloadMapTilesResponse response = (DownloadMapTilesResponse) msg.obj;
				View body = pd.getMainLayout().findViewById(R.id.body);
				int index = pd.getMainLayout().indexOfChild(body);

				TextView textView = new TextView(activity);
				String timespan = response.elapsedTimeAsString();
				if (response.type == DownloadMapTilesResponse.Type.DownloadingTiles) {
					// Success is judged against total, while the failure count is progress minus
					// downloaded. For example, total 120, progress 120 and downloaded 115 give
					// "115/120 tiles took ..., 5 tiles failed to download".
					if (response.downloaded == response.total) {
						textView.setText(String.format(
								"Map tiles downloaded: %d/%d tiles took %s",
								response.downloaded, response.total,
								response.elapsedTimeAsString()));
					} else {
						textView.setText(String
								.format("Map tiles downloaded: %d/%d tiles took %s, %d tiles failed to download",
										response.downloaded, response.total,
										timespan, response.progress
												- response.downloaded));
					}
				} else if (response.type == DownloadMapTilesResponse.Type.VerifyingTiles) {
					if (response.downloaded == response.total) {
						textView.setText(String
								.format("Map tiles verified: %d/%d tiles took %s",
										response.downloaded, response.total,
										response.elapsedTimeAsString()));
					} else {
						textView.setText(String
								.format("Map tiles verified: %d/%d tiles took %s, %d tiles failed to download",
										response.downloaded, response.total,
										timespan, response.progress
												- response.downloaded));
					}
				} else if (response.type == DownloadMapTilesResponse.Type.DownloadingUpdatedTiles) {
					if (response.downloaded == response.total) {
						textView.setText(String
								.format("Changed map tiles downloaded: %d/%d tiles took %s",
										response.downloaded, response.total,
										response.elapsedTimeAsString()));
					} else {
						textView.setText(String
								.format("Changed map tiles downloaded: %d/%d tiles took %s, %d tiles failed to download",
										response.downloaded, response.total,
										timespan, response.progress
												- response.downloaded));
					}
				}

				textView.setPadding(activity.dipToPx(12),
						activity.dipToPx(10), activity.dipToPx(1),
						activity.dipToPx(10));
				pd.getMainLayout().addView(textView, index);
			} else if (msg.what == OfflineMap.DOWNLOAD_OSM_DATA_PROGRESS_UPDATED) {
				if (pd == null)
					return;

				// arg1 and arg2 encode the phase. Both zero means preparing. A positive arg1 is
				// the number of bytes downloaded so far. Otherwise both are non-positive index
				// counters shown as absolute values, with the current index made 1-based: arg1 -2
				// and arg2 -5 read "Building indexes: 3 of 5".
				if (msg.arg1 == 0 && msg.arg2 == 0) {
					pd.setMessage("Preparing search data..");
				} else if (msg.arg1 > 0) {
					pd.setMessage(String.format("Downloaded %s bytes",
							activity.humanReadableByteCount(msg.arg1)));
				} else {
					int totalIndexes = Math.abs(msg.arg2);
					int currentIndex = Math.abs(msg.arg1) + 1;

					pd.setMessage(String.format("Building indexes: %d of %d",
							currentIndex, totalIndexes));
				}
			} else if (msg.what == OfflineMap.OSM_DATA_DOWNLOAD_FINISHED) {
				if (pd == null)
					return;

				DownloadOsmDataResponse response = (DownloadOsmDataResponse) msg.obj;
				// Aborted only shows a toast. For Completed and Error, a storage on the new file
				// is created and a result line is added to the dialog, but only Completed makes
				// that storage the current search map.
				if (response.state == AbstractProgressMessage.State.Aborted) {
					Toast.makeText(activity,
							"Downloading search data aborted..",
							1000).show();
				} else {
					String timespan = response.elapsedTimeAsString();
					OsmDataStorage newOsmDataStorage = new OsmDataStorage(
							activity, response.storageFileName);
					Exception exception = response.exception;

					// When the download wrote to a file other than the open map, or no map is
					// open, its area rectangle is added to the map. This runs for Error as well as
					// Completed.
					if (osmDataStorage == null
							|| (!osmDataStorage.dbPath
									.equals(response.storageFileName))) {
						activity.onMapAdded(new File(response.storageFileName));
					}

					View body = pd.getMainLayout().findViewById(R.id.body);
					int index = pd.getMainLayout().indexOfChild(body);

					TextView textView = new TextView(activity);

					if (response.state == AbstractProgressMessage.State.Completed) {
						textView.setText(String.format(
								"Search data downloaded: took %s", timespan));
						// selectMap closes the previously open storage and makes the new one
						// current; false leaves the map view where it is.
						activity.selectMap(newOsmDataStorage, false);
					} else if (response.state == AbstractProgressMessage.State.Error) {
						// An UnknownHostException, raised when the host name cannot be resolved,
						// gets a connectivity hint. Any other error reports how long the attempt
						// ran.
						textView.setText(String.format(
								"Search data download failed: %s",
								exception != null
										&& exception instanceof UnknownHostException ? "Failed to download search data, please check your internet connection"
										: "Search data download error, downloading took "
												+ timespan));
					}

					textView.setPadding(activity.dipToPx(12),
							activity.dipToPx(10), activity.dipToPx(1),
							activity.dipToPx(10));
					pd.getMainLayout().addView(textView, index);
				}
			} else if (msg.what == OfflineMap.SEARCH_COMPLETED) {
				// arg1 carries the number of objects fetched and obj the fetch status from the
				// OnFetchCompletedListener set in startSearch. A status other than Success or
				// Error means the search was stopped, and only a toast is shown. Success with
				// results also just toasts. Success with zero results and Error each raise a
				// dialog, reading "Nothing found" and "Search aborted".
				activity.mapView.invalidate();
				activity.stopSearchButton.setVisibility(View.GONE);

				int objectsFetched = msg.arg1;
				Status status = (Status) msg.obj;

				if ((status != Status.Success && status != Status.Error)) {
					Toast.makeText(activity, "Search stopped",
							1000).show();
				} else if (status == Status.Success && objectsFetched != 0) {
					Toast.makeText(activity, "Search done", 1000)
							.show();
				} else {
					String message = null;
					if (status == Status.Success) {
						message = "Nothing found";
					} else {
						message = "Search aborted";
					}

					new AlertDialog.Builder(activity).setTitle("OfflineMap")
							.setPositiveButton("Continue", null)
							.setMessage(message).show();
				}
			} else if (msg.what == OfflineMap.ONLINE_SEARCH_COMPLETED) {
				// arg1 is the status set by the online search thread: 0 when nothing was parsed, 1
				// after at least one result, and 2 for a malformed address or an I/O failure. Any
				// other value hides the stop button without a toast.
				activity.stopSearchButton.setVisibility(View.GONE);

				if (msg.arg1 == 0) {
					Toast.makeText(activity, "Search done, nothing found",
							1000).show();
				} else if (msg.arg1 == 1) {
					Toast.makeText(activity, "Search done...",
							1000).show();
				} else if (msg.arg1 == 2) {
					Toast.makeText(activity, "Search error...",
							1000).show();
				}
			} else if (msg.what == OfflineMap.TILES_REMOVAL_PROGRESS_UPDATED) {
				if (pd == null)
					return;

				// While the state is Working, totalTilesToDelete doubles as a phase marker. The
				// COLLECTING_TILES and SHRINKING_DB values select fixed texts, and any other value
				// is the real total for the "n of m" count.
				DeleteMapTilesResponse response = (DeleteMapTilesResponse) msg.obj;
				if (response.state == AbstractProgressMessage.State.Working) {
					if (response.totalTilesToDelete == DeleteMapTilesResponse.COLLECTING_TILES) {
						pd.setMessage("Collecting tiles to delete, please wait... ");
					} else if (response.totalTilesToDelete == DeleteMapTilesResponse.SHRINKING_DB) {
						pd.setMessage("Shrinking tiles database, please wait... ");
					} else {
						pd.setMessage(String.format("Deleting tiles: %d of %d",
								response.totalTilesDeleted,
								response.totalTilesToDelete));
					}
				}
			}

			// A new if chain starts here instead of continuing the else-if chain above. Each what
			// value still reaches only one branch, but these branches check pd themselves, so the
			// aborted toast for tile removal is shown even when no dialog is open.
			if (msg.what == OfflineMap.TILES_REMOVAL_FINISHED) {
				DeleteMapTilesResponse response = (DeleteMapTilesResponse) msg.obj;
				if (response.state == AbstractProgressMessage.State.Aborted) {
					Toast.makeText(
							activity,
							String.format(
									"Deleting tiles has been aborted: deleted %d of %d",
									response.totalTilesDeleted,
									response.totalTilesToDelete),
							2000).show();
					if (pd != null) {
						pd.dismiss();
					}
				} else if (response.state == AbstractProgressMessage.State.Completed
						|| response.state == AbstractProgressMessage.State.Error) {
					if (pd != null) {
						if (response.state == AbstractProgressMessage.State.Completed) {
							String message = String
									.format("%d of %d tiles has been deleted successfully, took %s",
											response.totalTilesDeleted,
											response.totalTilesToDelete,
											response.elapsedTimeAsString());
							// The freed amount is the database size before deletion minus its size
							// after shrinking, and it is appended only when the two differ. For
							// example, 50 MiB before and 20 MiB after appends "freed 30.0 M".
							if (response.initialDbSize != response.afterShrinkDbSize) {
								message += ", freed  "
										+ activity
												.humanReadableByteCount(response.initialDbSize
														- response.afterShrinkDbSize);
							}

							pd.setMessage(message);
						} else {
							pd.setMessage(String
									.format("Error during deleting tiles: %s",
											response.exception != null ? response.exception
													.toString() : "unknown error"));
						}

						// On completion or error the dialog stays up to show the result. The
						// spinner is hidden and the negative button is relabelled Close; pressing
						// it still runs the cancel path set up in showDeleteMapTilesDialog, which
						// sends a stop request and clears pd.
						pd.setProgressBarVisibility(View.GONE);
						final Button btn = pd
								.getButton(DialogInterface.BUTTON_NEGATIVE);
						if (btn != null) {
							btn.setText("Close");
						}
					}
				}
			} else if (msg.what == OfflineMap.CONVERT_OSM_DATA_PROGRESS_UPDATED) {
				if (pd != null) {
					// arg1 and arg2 are the file counters and obj the object count. All three are
					// formatted with %d, so obj must be an integral boxed number.
					pd.setMessage(String.format(
							"Converting %d of %d files (%d objects)", msg.arg1,
							msg.arg2, msg.obj));
				}
			} else if (msg.what == OfflineMap.CONVERT_OSM_DATA_FINISHED) {
				if (pd != null) {
					pd.dismiss();

					new AlertDialog.Builder(activity).setTitle("OfflineMap")
							.setMessage("Conversion done")
							.setPositiveButton("Continue", null).create()
							.show();
				}
			} else if (msg.what == OfflineMap.MAP_DOWNLOAD_FINISHED) {
				if (pd == null) {
					return;
				}

				// obj is the map file path or null. When no file exists at that path, an empty one
				// is created, and its area rectangle is added only if the creation succeeds. An
				// IOException leaves the overlays unchanged.
				String mapFileName = (String) msg.obj;
				if (mapFileName != null) {
					File mapFile = new File(mapFileName);
					if (!mapFile.exists()) {
						try {
							if (mapFile.createNewFile()) {
								activity.onMapAdded(mapFile);
							}
						} catch (IOException ex) {
						}
					}
				}

				// The dialog becomes a summary: the result lines added earlier stay visible while
				// the spinner, message and note are hidden. The negative button becomes Close; its
				// click still cancels the dialog, and the cancel listener from startDownloadMap
				// sends a stop request to the service.
				pd.setTitle("Downloading completed");
				pd.setProgressBarVisibility(View.GONE);
				pd.setMessageVisibility(View.GONE);
				pd.setNoteVisibility(View.GONE);
				final Button btn = pd
						.getButton(DialogInterface.BUTTON_NEGATIVE);
				if (btn != null) {
					btn.setText("Close");
				}
			} else if (msg.what == OfflineMap.CHECK_MAP_UPDATE_PROGRESS_UPDATED) {
				if (pd == null) {
					return;
				}

				// The update-check thread posts responses that are not yet completed while bytes
				// arrive. At the end it posts a completed response, or one carrying the exception
				// on an I/O failure. While the check runs, the positive and negative buttons are
				// shown so an update can start with the tiles found so far. When it ends, changes
				// show those two buttons, while no changes or a failure show only the neutral one.
				CheckMapUpdateResponse result = (CheckMapUpdateResponse) msg.obj;
				if (result.completed) {
					pd.setProgressBarVisibility(View.GONE);
					if (result.exception == null) {
						if (result.hasChanges()) {
							pd.getButton(DialogInterface.BUTTON_POSITIVE)
									.setVisibility(View.VISIBLE);
							pd.getButton(DialogInterface.BUTTON_NEGATIVE)
									.setVisibility(View.VISIBLE);
							pd.setMessage(String
									.format("Map was changed: %s, %d nodes, %d ways, %d relations",
											activity.humanReadableByteCount(result.downloadedBytes),
											result.numNodes, result.numWays,
											result.numRelations));
						} else {
							pd.getButton(DialogInterface.BUTTON_NEUTRAL)
									.setVisibility(View.VISIBLE);
							pd.setMessage("Map wasn't changed");
						}
					} else {
						pd.getButton(DialogInterface.BUTTON_POSITIVE)
								.setVisibility(View.GONE);
						pd.getButton(DialogInterface.BUTTON_NEGATIVE)
								.setVisibility(View.GONE);
						pd.getButton(DialogInterface.BUTTON_NEUTRAL)
								.setVisibility(View.VISIBLE);
						pd.setMessage(String.format("Map update check failed: %s",
								result.exception.getMessage() != null ? result.exception
										.getMessage() : "unknown error"));
					}
				} else {
					pd.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(
							View.VISIBLE);
					pd.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(
							View.VISIBLE);
					pd.setMessage(String
							.format("Calculating map update: %s, %d nodes, %d ways, %d relations",
									activity.humanReadableByteCount(result.downloadedBytes),
									result.numNodes, result.numWays,
									result.numRelations));
				}
			}
		}
	};

	/**
	 * Index i names the unit for 1024 to the power i, as used by humanReadableByteCount.
	 */
	private static final String[] UNIT_PREFIXES = { "", "K", "M", "G", "T", "P", "E" };
	/**
	 * Bit flags for download requests, combined with |, so both set gives 3. startDownloadMap and
	 * startUpdateMap test each flag with & against itself.
	 */
	static final int DownloadTiles = 1;
	static final int DownloadSearchData = 2;
	/**
	 * Values of Message.what for this activity's handler; they only need to differ from each
	 * other. Requests to the service use its own MSG_ codes on mService.
	 */
	public static final int DOWNLOAD_MAP_TILES_PROGRESS_UPDATED = 1;
	public static final int DOWNLOAD_OSM_DATA_PROGRESS_UPDATED = 2;
	public static final int MAP_TILES_DOWNLOAD_FINISHED = 3;
	public static final int OSM_DATA_DOWNLOAD_FINISHED = 4;
	public static final int SEARCH_COMPLETED = 5;
	public static final int TILES_REMOVAL_PROGRESS_UPDATED = 6;
	public static final int TILES_REMOVAL_FINISHED = 7;
	public static final int CONVERT_OSM_DATA_PROGRESS_UPDATED = 8;
	public static final int CONVERT_OSM_DATA_FINISHED = 9;
	public static final int MAP_DOWNLOAD_FINISHED = 12;
	public static final int CHECK_MAP_UPDATE_PROGRESS_UPDATED = 11;
	public static final int ONLINE_SEARCH_COMPLETED = 13;

	public static final String tag = "OfflineMap";
	LinearLayout adLayout;
	Tracker tracker;
	BannerView adView;
	/**
	 * mainLayout and helpLayout are shown alternately. The help menu item hides the map layout and
	 * loads the help page, and the close button in onCreate switches back.
	 */
	View mainLayout;
	WebView helpView;
	View helpLayout;
	ViewGroup helpViewPlaceHolder;

	MapView mapView;
	@Nullable
	MyLocationOverlayEx myLocationOverlay;
	/**
	 * Holds search-result, favorite and pinned markers. addOverlayItem fills it and caps it at 100
	 * items, and clearOverlay empties it.
	 */
	ItemizedIconOverlayExt itemizedOverlay;
	OsmMyPlacesStorage favoritesStorage;
	@NotNull
	List<FoundStreetOverlay> foundStreetOverlays = new ArrayList<FoundStreetOverlay>();
	ImageButton favoritesButton;
	ImageButton centerOnMeButton;
	ImageButton gpsButton;
	/**
	 * Marker icons. The first two are loaded from resources in onCreate; the favorite marker is
	 * rendered from SVG on first use and then reused.
	 */
	@Nullable
	Drawable marker_beer, marker_object;
	@Nullable
	Drawable marker_favoritePlace;
	Button stopSearchButton;
	ImageButton checkForUpdateButton;
	/**
	 * Decides whether SMS buttons are offered in the location and object detail dialogs.
	 */
	boolean hasTelephony;
	Drawable delete_favorite_place;
	Drawable rename_favorite_place;

	/**
	 * Center restored by loadSettings. When it is null, onCreate centers the map on
	 * currentLocation instead.
	 */
	org.osmdroid.util.GeoPoint currentMapCenter;
	@Nullable
	org.osmdroid.util.GeoPoint currentLocation;
	/**
	 * -1 means no zoom was restored. onCreate then sets 2 if no device location is known, or
	 * otherwise leaves the map view's default zoom.
	 */
	int currentZoom = -1;
	/**
	 * Cached button icons. Each is filled once by ensureRendered and reused on later calls.
	 */
	@Nullable
	Drawable centerOnMeDrawable = null;
	@Nullable
	Drawable gpsDisabledDrawable = null;
	@Nullable
	Drawable gpsEnabledDrawable = null;
	@Nullable
	Drawable updateMapDrawable = null;
	@Nullable
	Drawable favoritesButtonDrawable = null;

	/**
	 * True between bindService in onCreate and unbindService in onDestroy.
	 */
	boolean mIsBound;
	@Nullable
	private ProgressDialogWithAds pd;
	private JournalFilesCleaner journalFilesCleaner = null;
	@NotNull
	List<BoundingRectOverlay> mapAreaOverlays = new ArrayList<BoundingRectOverlay>();

	final Handler handler = new IncomingHandler(this);
	/**
	 * mMessenger wraps handler and is passed to the service as replyTo, so the service's replies
	 * and the local threads' messages arrive through one handler.
	 */
	final Messenger mMessenger = new Messenger(handler);
	@NotNull
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder iBinder) {
			// MSG_REGISTER_CLIENT with replyTo registers this activity's messenger, so the service
			// can send progress to handler. onDestroy sends MSG_UNREGISTER_CLIENT to unregister.
			mService = new Messenger(iBinder);
			Message message = Message.obtain(null, OfflineMapService.MSG_REGISTER_CLIENT);
			message.replyTo = mMessenger;
			sendToService(message);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mService = null;
		}
	};
	@Nullable
	Messenger mService = null;

	/**
	 * Time of the last pause or interstitial; onResume compares it with the current time.
	 */
	Date dt = new Date();
	/**
	 * Source of the random extra delay before an interstitial in onResume.
	 */
	Random rnd = new Random();

	/**
	 * Keys in the activity's SharedPreferences file, named after tag, for the GPS state, the open
	 * map path and the saved center and zoom.
	 */
	static final String keyLocationEnabled = "locationEnabled";
	static final String keyMap = "map";
	static final String keyLat = "lat";
	static final String keyLon = "lon";
	static final String keyZoom = "zoom";

	/**
	 * Background threads for the update check and the search. The UI interrupts them to stop them,
	 * and their parser callbacks poll isInterrupted and return false to end early.
	 */
	@Nullable
	Thread checkUpdateThread = null;
	@Nullable
	Thread osmObjectsSearcher = null;
	/**
	 * The currently open search database. selectMap replaces and closes it, deleteMap closes it
	 * when its file is deleted, and onStop and onDestroy close it.
	 */
	@Nullable
	OsmDataStorage osmDataStorage = null;
	/**
	 * Name last typed in the search-data download dialog, used to prefill it when no map covers
	 * the map center.
	 */
	@Nullable
	String lastTypedMapName = null;

	/**
	 * Appends "v <versionName>" to the title. If the package lookup fails, version stays empty and
	 * the title is left unchanged.
	 */
	private void displayVersionName() {
		PackageManager manager = this.getPackageManager();
		PackageInfo info = null;
		String version = "";
		try {
			info = manager.getPackageInfo(this.getPackageName(), 0);
			version = "v " + info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if (version.length() != 0) {
			setTitle(getTitle() + " " + version);
		}
	}

	/**
	 * Renders an SVG asset into a bitmap of exactly width by height pixels. x and y are scaled
	 * independently to fit the drawing's limits: limits of 100 by 50 drawn into 60 by 45 give sx
	 * 0.6 and sy 0.9, so the image is stretched when the aspect ratios differ. An IOException from
	 * reading the asset propagates to the caller.
	 */
	@NotNull
	Drawable renderSVG(String assetPath, int width, int height)
			throws IOException {
		SVG svg = new SVGBuilder().readFromAsset(getAssets(), assetPath).build();
		RectF limits = svg.getLimits();
		Picture picture = svg.getPicture();

		float limitsWidth = limits.width();
		float limitsHeight = limits.height();
		float sx = width / limitsWidth;
		float sy = height / limitsHeight;

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.scale(sx, sy);
		canvas.drawPicture(picture);
		return new BitmapDrawable(getResources(), bitmap);
	}

	/**
	 * Lazy cache helper. It returns d unchanged when it is already set and renders the asset only
	 * when d is null. A failed render is printed and returns null, so the caller's field stays
	 * null and the next call tries again.
	 */
	@Nullable
	Drawable ensureRendered(@Nullable Drawable d, String filename, int width,
			int height) {
		Drawable result = d;
		try {
			if (result == null) {
				result = renderSVG(filename, width, height);
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Swaps the GPS button icon between the green and grey versions. Each is rendered once at 60%
	 * of the button's layout width and 75% of its height, so the layout params must hold pixel
	 * sizes: an 80 by 80 button gets a 48 by 60 bitmap.
	 */
	void setGpsButtonState(boolean enabled) {
		if (gpsButton != null) {
			if (enabled) {
				gpsEnabledDrawable = ensureRendered(
						gpsEnabledDrawable,
						"satellite-dish-icon-green.svg",
						(int) (gpsButton.getLayoutParams().width * 0.6),
						(int) (gpsButton.getLayoutParams().height * 0.75));
				gpsButton.setImageDrawable(gpsEnabledDrawable);
			} else {
				gpsDisabledDrawable = ensureRendered(gpsDisabledDrawable,
						"satellite-dish-icon.svg",
						(int) (gpsButton.getLayoutParams().width * 0.6),
						(int) (gpsButton.getLayoutParams().height * 0.75));
				gpsButton.setImageDrawable(gpsDisabledDrawable);
			}
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Analytics is wired up first. The tracker reports exceptions and activity views. The
		// ExceptionReporter wraps whatever default handler was set before, so an uncaught crash is
		// reported with its full stack trace and then still passed on.
		GoogleAnalytics.getInstance(this).enableAutoActivityReports(
				getApplication());
		tracker = ((OfflineMapApplication) getApplication())
				.getTracker(OfflineMapApplication.TrackerName.APP_TRACKER);
		tracker.enableExceptionReporting(true);
		tracker.enableAdvertisingIdCollection(true);
		tracker.enableAutoActivityTracking(true);

		ExceptionReporter exceptionReporter = new ExceptionReporter(tracker,
				Thread.getDefaultUncaughtExceptionHandler(), this);
		exceptionReporter.setExceptionParser(new AnalyticsExceptionParser(this,
				null));
		Thread.setDefaultUncaughtExceptionHandler(exceptionReporter);

		// Both storage roots are on external storage: search data under OfflineMap, and tiles in a
		// single mbtiles database under osmdroid, whose folder is created on demand. These paths
		// are set before any storage object below is created.
		String basePath = Environment.getExternalStorageDirectory().getPath();
		OsmMap.setOsmDataPath(basePath + "/OfflineMap");

		String osmdroidBasePath = basePath + "/osmdroid";
		if (!((new File(osmdroidBasePath)).exists())) {
			(new File(osmdroidBasePath)).mkdir();
		}
		OsmTilesStorage.setDbPath(osmdroidBasePath + "/osm.mbtiles");
		try {
			// A dummy lookup of tile 0/0/0 opens the tiles storage early. A failure is only
			// logged, and startup continues.
			OsmTilesStorage.getInstance(this).tileExists(0, 0, 0);
		} catch (Exception ex) {
			Log.e(tag, String.format(
					"error on initialization osmTilesStorage: %s",
					ex.getMessage()));
		}

		// Journal cleanup starts in the background right away; onDestroy cancels it if it is still
		// running.
		journalFilesCleaner = new JournalFilesCleaner();
		journalFilesCleaner.execute();
		hasTelephony = getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_TELEPHONY);

		AdinCube.setAppKey("YOUR_ADINCUBE_APP_KEY");
		AdinCube.Interstitial.init(this);

		setContentView(R.layout.main);
		displayVersionName();

		OsmIcons.init(this);
		marker_beer = getResources().getDrawable(R.drawable.marker_beer);
		marker_object = getResources().getDrawable(R.drawable.object_marker);

		mapView = (MapView) findViewById(R.id.mapView);
		// The map view's tile provider is cast to the app's own provider class and given the
		// offline tiles storage, so tiles are served from the mbtiles database.
		MapTileProviderBasic provider = (MapTileProviderBasic) mapView
				.getTileProvider();
		if (provider != null) {
			provider.setTileStorage(OsmTilesStorage.getInstance(this));
		}

		mainLayout = findViewById(R.id.mainLayout);
		helpLayout = findViewById(R.id.helpLayout);
		helpViewPlaceHolder = (ViewGroup) findViewById(R.id.helpViewPlaceHolder);
		// The help WebView is created with the application context and added in code; onDestroy
		// removes it from its parent and destroys it.
		helpView = new WebView(getApplicationContext());
		helpViewPlaceHolder.addView(helpView);

		adLayout = (LinearLayout) helpLayout.findViewById(R.id.bottomLayout);
		adView = (BannerView) adLayout.findViewById(R.id.bannerView);
		adView.load();
		Button closeHelpButton = (Button) helpLayout
				.findViewById(R.id.closeHelp);
		closeHelpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainLayout.setVisibility(View.VISIBLE);
				helpLayout.setVisibility(View.GONE);

				tracker.send(new HitBuilders.EventBuilder().setCategory("Help")
						.setAction("Close").build());
			}
		});

		// The floating buttons get a translucent background: alpha 130 out of 255.
		int alphaLevel = 130;
		stopSearchButton = (Button) findViewById(R.id.stopSearchButton);
		stopSearchButton.getBackground().setAlpha(alphaLevel);

		gpsButton = (ImageButton) findViewById(R.id.gpsButton);
		gpsButton.getBackground().setAlpha(alphaLevel);
		centerOnMeButton = (ImageButton) findViewById(R.id.centerOnMeButton);
		centerOnMeButton.getBackground().setAlpha(alphaLevel);
		// Tapping center-on-me acts only while tracking is on and following is off. It resumes
		// following and hides itself, and the overlay's touch listener set below shows it again
		// when the user pans.
		centerOnMeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (myLocationOverlay.isMyLocationEnabled()
						&& !myLocationOverlay.isFollowLocationEnabled()) {
					myLocationOverlay.enableFollowLocation();
					centerOnMeButton.setVisibility(View.GONE);
				}
			}
		});

		checkForUpdateButton = (ImageButton) findViewById(R.id.checkForUpdateButton);
		checkForUpdateButton.getBackground().setAlpha(alphaLevel);
		favoritesButton = (ImageButton) findViewById(R.id.favoritesButton);
		favoritesButton.getBackground().setAlpha(alphaLevel);

		// Icon bitmaps are sized from each button's layout params, so these calls come after the
		// buttons are looked up. The favorites icon uses half the width but three quarters of the
		// height.
		setGpsButtonState(false);
		centerOnMeDrawable = ensureRendered(centerOnMeDrawable,
				"track_position.svg",
				(int) (0.75 * centerOnMeButton.getLayoutParams().width),
				(int) (0.75 * centerOnMeButton.getLayoutParams().height));
		centerOnMeButton.setImageDrawable(centerOnMeDrawable);

		updateMapDrawable = ensureRendered(updateMapDrawable,
				"update_map.svg", (int) (0.75 * checkForUpdateButton
						.getLayoutParams().width),
				(int) (0.75 * checkForUpdateButton.getLayoutParams().height));
		checkForUpdateButton.setImageDrawable(updateMapDrawable);

		favoritesButtonDrawable = ensureRendered(favoritesButtonDrawable,
				"favorite_places.svg",
				(int) (0.5 * favoritesButton.getLayoutParams().width),
				(int) (0.75 * favoritesButton.getLayoutParams().height));
		favoritesButton.setImageDrawable(favoritesButtonDrawable);
		favoritesButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				showSelectFavoritePlacesDialog();
			}
		});

		// Area rectangles are added for every data file on disk, and the bundled world-map archive
		// is copied into the osmdroid folder if it is missing.
		initializeMapAreaOverlays();
		initializeGlobalMap(osmdroidBasePath);

		// loadSettings may open the last used map and restore the saved center and zoom. Without a
		// last known location the view falls back to 0,0, and to zoom 2 when no zoom was saved.
		loadSettings();
		org.osmdroid.util.GeoPoint lastKnownLocation = getLastKnownLocation();
		if (lastKnownLocation != null) {
			currentLocation = lastKnownLocation;
		} else {
			currentLocation = new org.osmdroid.util.GeoPoint(0, 0);
			if (currentZoom == -1) {
				currentZoom = 2;
			}
		}

		// If no map was restored, the data file covering the current location is opened, when such
		// a file exists.
		if (osmDataStorage == null) {
			File osmFile = OsmMap.getOsmFileForGeoPoint(currentLocation);
			if (osmFile != null) {
				osmDataStorage = new OsmDataStorage(this,
						osmFile.getAbsolutePath());
			}
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		OsmMap.ensureMapDirCreated();
		mapView.setClickable(false);
		mapView.setBuiltInZoomControls(true);
		mapView.setMultiTouchControls(true);

		mapView.getOverlays().add(new MyScaleBarOverlay(this));
		// A saved center takes precedence over the device location; a currentZoom of -1 leaves the
		// map view's default zoom.
		if (currentZoom != -1) {
			mapView.getController().setZoom(currentZoom);
		}

		if (currentMapCenter != null) {
			mapView.getController().setCenter(currentMapCenter);
		} else {
			mapView.getController().setCenter(currentLocation);
		}

		Log.d(tag, String.format(
				"map centered on location: lat = %d, lon = %d, zoom = %d",
				mapView.getMapCenter().getLatitudeE6(), mapView.getMapCenter()
						.getLongitudeE6(), mapView.getZoomLevel()));

		// The location overlay must exist before the following lines, which read its location and
		// attach listeners to it. The currentLocation found earlier is replaced by the overlay's
		// own value.
		initializeMyLocationOverlay();
		initializeSearchObjectsOverlay();

		favoritesStorage = new OsmMyPlacesStorage(this, basePath
				+ "/OfflineMap/favorites.sqlite");
		currentLocation = myLocationOverlay.getMyLocation();
		// Toggles tracking. When neither tracking nor following is on, both are started with a GPS
		// provider, unless the GPS provider is disabled, in which case only a toast appears.
		// Otherwise both are stopped and center-on-me is hidden.
		gpsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!myLocationOverlay.isMyLocationEnabled()
						&& !myLocationOverlay.isFollowLocationEnabled()) {
					LocationManager locationManager = (LocationManager) OfflineMap.this
							.getSystemService(Context.LOCATION_SERVICE);
					if (!locationManager
							.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
						Toast.makeText(OfflineMap.this, "Gps is disabled", 2000)
								.show();
					} else {
						myLocationOverlay
								.enableMyLocation(new GpsMyLocationProvider(
										OfflineMap.this));
						myLocationOverlay.enableFollowLocation();
						setGpsButtonState(true);
					}
				} else {
					myLocationOverlay.disableMyLocation();
					myLocationOverlay.disableFollowLocation();
					setGpsButtonState(false);
					centerOnMeButton.setVisibility(View.GONE);
				}
			}
		});

		checkForUpdateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				startCheckForMapUpdate();
			}
		});

		stopSearchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				stopSearcher(false);
			}
		});

		myLocationOverlay
				.setEventListener(new MyLocationOverlayEx.IEventListener() {
					@Override
					public void onTouchEvent() {
						if (myLocationOverlay.isMyLocationEnabled()
								&& !myLocationOverlay.isFollowLocationEnabled()) {
							centerOnMeButton.setVisibility(View.VISIBLE);
						}
					}
				});

		// Binding creates the service if needed. mConnection registers the messenger once the
		// service connects; any request sent before then finds mService null and is not sent.
		bindService(new Intent(this, OfflineMapService.class), mConnection,
				Context.BIND_AUTO_CREATE);
		mIsBound = true;

		showSqliteVersion();

		// A launching URI centers the map and drops a marker. A "geo:lat,lon" URI must split into
		// exactly two numbers, as in geo:52.5,13.4. Any other URI must have exactly three path
		// segments, whose second and third carry "lat=" and "lon=" prefixes, which is the form
		// smsCoordinates writes. Numbers that fail to parse are ignored.
		Uri data = getIntent().getData();
		if (data != null) {
			if (data.toString().startsWith("geo:")) {
				String[] splitted = data.toString().replace("geo:", "")
						.split(",");
				if (splitted != null && splitted.length == 2) {
					try {
						Double lat = Double.parseDouble(splitted[0]);
						Double lon = Double.parseDouble(splitted[1]);
						mapView.getController().setCenter(
								new org.osmdroid.util.GeoPoint(lat, lon));
						clearOverlay();
						addOverlayItem(
								new org.osmdroid.util.GeoPoint(lat, lon), "",
								"", null, null);
					} catch (Exception ex) {

					}
				}
			} else {
				List<String> params = data.getPathSegments();
				if (params.size() == 3) {
					String latString = params.get(1);
					String lonString = params.get(2);
					try {
						Double lat = Double.parseDouble(latString.replace(
								"lat=", ""));
						Double lon = Double.parseDouble(lonString.replace(
								"lon=", ""));
						mapView.getController().setCenter(
								new org.osmdroid.util.GeoPoint(lat, lon));
						clearOverlay();
						addOverlayItem(
								new org.osmdroid.util.GeoPoint(lat, lon), "",
								"", null, null);
					} catch (Exception ex) {

					}
				}
			}
		}
		// An invisible overlay that only handles long presses. It converts the touch pixel to a
		// map point, replaces all markers with a single one there, and returns false so other
		// overlays can also see the press.
		mapView.getOverlays().add(new Overlay(this) {
			@Override
			public boolean onLongPress(@NotNull MotionEvent e,
					@NotNull MapView mapView) {
				clearOverlay();

				MapView.Projection pj = mapView.getProjection();
				IGeoPoint igeoPoint = pj.fromPixels(e.getX(), e.getY());
				org.osmdroid.util.GeoPoint geoPoint = new org.osmdroid.util.GeoPoint(
						igeoPoint.getLatitudeE6(), igeoPoint.getLongitudeE6());

				addOverlayItem(geoPoint, "", "", null, null);
				return false;
			}

			@Override
			protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
			}
		});
	}

	@Override
	public void onBackPressed() {
		// An interstitial ad is shown first if one is loaded, and then back proceeds as usual.
		if (AdinCube.Interstitial.isReady(this)) {
			AdinCube.Interstitial.show(this);
		}

		super.onBackPressed();
	}

	/**
	 * Lists favorite places from favoritesStorage in a filterable list. The filter text, the
	 * visible-area box and the sort box all rerun the adapter's query provider, which picks the
	 * fetch variant. Tapping a row centers the map on it, Show all draws every listed row, and
	 * each row has rename and delete buttons that change the database and requery the cursor. The
	 * cursor the adapter holds is closed when the dialog is dismissed.
	 */
	private void showSelectFavoritePlacesDialog() {
		final View selectFavoritePlacesView = this.getLayoutInflater().inflate(
				R.layout.selectfavoritelocations, null);

		final AlertDialog showSelectFavoritePlaces = new AlertDialog.Builder(
				this).setTitle("Favorite places")
				.setView(selectFavoritePlacesView).create();

		// The visible area is captured once, when the dialog opens. Panning the map while the
		// dialog is open does not change the area filter.
		final BoundingBoxE6 visibleArea = mapView.getBoundingBox();
		final ListView listView = (ListView) selectFavoritePlacesView
				.findViewById(R.id.listView);
		// The initial list holds every place, unsorted. Rows are read as column 1 name and columns
		// 2 and 3 latitude and longitude in E6 units.
		Cursor cursor = favoritesStorage.fetchPlaces("", false);
		String[] columns = new String[] { "name" };
		int[] to = new int[] { R.id.name };

		final SimpleCursorAdapter dataAdapter = new SimpleCursorAdapter(this,
				R.layout.favoritelocationrow, cursor, columns, to) {
			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				View view = super.getView(position, convertView, parent);

				final ImageButtonSvg deleteFavoriteButton = (ImageButtonSvg) view
						.findViewById(R.id.delete_favorite);
				final ImageButtonSvg renameFavoriteButton = (ImageButtonSvg) view
						.findViewById(R.id.rename_favorite);
				final TextView nameView = (TextView) view
						.findViewById(R.id.name);
				final EditText nameEditor = (EditText) view
						.findViewById(R.id.name_editor);
				// The listeners are recreated on every getView, so position always matches the row
				// this view is currently bound to.
				final SimpleCursorAdapter adapter = this;

				// On the Done action, the edited text replaces the label, the keyboard is toggled
				// away, and the place is renamed by its old name and coordinates before the cursor
				// is requeried. handled stays false, so the editor's default Done handling also
				// runs.
				nameEditor
						.setOnEditorActionListener(new TextView.OnEditorActionListener() {
							@Override
							public boolean onEditorAction(TextView v,
									int actionId, KeyEvent e) {
								boolean handled = false;
								if (actionId == EditorInfo.IME_ACTION_DONE) {
									Cursor cursor = (Cursor) adapter.getItem(position);

									String name = cursor
											.getString(1);
									int lat = cursor
											.getInt(2);
									int lon = cursor
											.getInt(3);

									InputMethodManager inputMgr = (InputMethodManager) OfflineMap.this
											.getSystemService(Context.INPUT_METHOD_SERVICE);
									inputMgr.toggleSoftInput(
											InputMethodManager.SHOW_IMPLICIT, 0);

									nameEditor.setVisibility(View.GONE);
									nameView.setText(nameEditor.getText()
											.toString());
									nameView.setVisibility(View.VISIBLE);

									// A place is identified by its name plus E6 coordinates, taken
									// from the row as it was before the rename.
									favoritesStorage.renamePlace(name, lat, lon,
											nameEditor.getText().toString());
									cursor.requery();
									adapter.notifyDataSetChanged();
								}
								return handled;
							}
						});

				if (deleteFavoriteButton != null) {
					// Row buttons are made non-focusable because focusable children in a ListView
					// row keep item clicks from reaching the row.
					deleteFavoriteButton.setFocusable(false);
					deleteFavoriteButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							int position = listView
									.getPositionForView(view);
							if (position != ListView.INVALID_POSITION) {
								// delete favorite place; the row is read now, since the shared
								// cursor moves whenever the list draws rows
								final Cursor cursor = (Cursor) adapter.getItem(position);
								final String name = cursor.getString(1);
								final int lat = cursor.getInt(2);
								final int lon = cursor.getInt(3);
								AlertDialog.Builder areYouSureDialog = new AlertDialog.Builder(
										OfflineMap.this);
								areYouSureDialog
										.setTitle("Delete favorite place");
								areYouSureDialog
										.setMessage(String
												.format("Do you want to delete '%s' from favorite places?",
														name));
								areYouSureDialog.setPositiveButton("Yes",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialogInterface,
													int i) {
												favoritesStorage
														.deletePlace(name, lat, lon);
												cursor.requery();
												adapter.notifyDataSetChanged();
											}

										});
								areYouSureDialog.setNegativeButton("No", null);
								areYouSureDialog.show();
							}
						}
					});
				}

				// Swaps the label for an editor prefilled with the current name and opens the
				// keyboard; the Done handler above swaps them back.
				if (renameFavoriteButton != null) {
					renameFavoriteButton.setFocusable(false);
					renameFavoriteButton
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									nameView.setVisibility(View.GONE);
									nameEditor.setText(nameView.getText());
									nameEditor.setVisibility(View.VISIBLE);
									nameEditor.requestFocus();

									InputMethodManager inputMgr = (InputMethodManager) OfflineMap.this
											.getSystemService(Context.INPUT_METHOD_SERVICE);
									inputMgr.showSoftInput(nameEditor,
											InputMethodManager.SHOW_IMPLICIT);
								}
							});
				}

				return view;
			}
		};

		listView.setAdapter(dataAdapter);

		// One-element arrays let the anonymous listeners below change these flags, since captured
		// local variables cannot be reassigned.
		final boolean[] limitByVisibleArea = new boolean[1];
		final boolean[] showSorted = new boolean[1];
		final EditText favoriteFilter = (EditText) selectFavoritePlacesView
				.findViewById(R.id.favoriteFilter);
		CheckBox limitByVisibleAreaCheckBox = (CheckBox) selectFavoritePlacesView
				.findViewById(R.id.limitByVisibleAreaCheckBox);
		CheckBox showSortedCheckBox = (CheckBox) selectFavoritePlacesView
				.findViewById(R.id.showSortedCheckBox);
		final Button showAllButton = (Button) selectFavoritePlacesView
				.findViewById(R.id.showAllButton);
		// Draws a favorite marker for every row currently in the adapter, which means after
		// filtering, and then closes the dialog. Markers go through addOverlayItem, so at 100 rows
		// the list is cut off and the "too many objects" alert appears.
		showAllButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				clearOverlay();

				// The favorite marker is rendered once at 24 by 48 dip and reused for every row.
				marker_favoritePlace = ensureRendered(marker_favoritePlace,
						"favorite_place.svg", dipToPx(24), dipToPx(48));
				int count = dataAdapter.getCount();
				for (int i = 0; i < count; i++) {
					Cursor cursor = (Cursor) dataAdapter.getItem(i);
					OsmNodeObject favorite = favoritesStorage
							.fromCursor(cursor);

					addOverlayItem(new org.osmdroid.util.GeoPoint(favorite
							.getLat(), favorite.getLon()), favorite.getInfo()
							.getName(), "", marker_favoritePlace,
							favorite.getInfo().getTags(), true);
				}

				showSelectFavoritePlaces.dismiss();
			}
		});

		limitByVisibleAreaCheckBox
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The list is refiltered only on a real change, and the current filter
						// text is reused.
						if (limitByVisibleArea[0] != isChecked) {
							limitByVisibleArea[0] = isChecked;
							dataAdapter.getFilter().filter(
									favoriteFilter.getText().toString());
						}
					}
				});
		showSortedCheckBox
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (showSorted[0] != isChecked) {
							showSorted[0] = isChecked;
							dataAdapter.getFilter().filter(
									favoriteFilter.getText().toString());
						}
					}
				});

		favoriteFilter.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(@NotNull CharSequence filterText,
					int start, int before, int count) {
				// Each keystroke reruns the query with the new text on the filter's worker thread.
				dataAdapter.getFilter().filter(filterText.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listView, View view,
					int position, long id) {
				clearOverlay();

				Cursor cursor = (Cursor) dataAdapter.getItem(position);
				OsmNodeObject favorite = favoritesStorage.fromCursor(cursor);

				marker_favoritePlace = ensureRendered(marker_favoritePlace,
						"favorite_place.svg", dipToPx(24), dipToPx(48));
				addOverlayItem(
						new org.osmdroid.util.GeoPoint(favorite.getLat(),
								favorite.getLon()), favorite.getInfo()
								.getName(), "", marker_favoritePlace,
						favorite.getInfo().getTags(), true);
				mapView.getController().setCenter(
						new org.osmdroid.util.GeoPoint(favorite.getLat(),
								favorite.getLon()));

				showSelectFavoritePlaces.dismiss();
			}
		});

		// Chooses between the fetch limited to the box captured when the dialog opened and the
		// plain fetch; both honor the sort flag. The adapter swaps in the returned cursor and
		// closes the old one.
		dataAdapter.setFilterQueryProvider(new FilterQueryProvider() {
			public Cursor runQuery(@NotNull CharSequence constraint) {
				return (limitByVisibleArea[0] ? favoritesStorage.fetchPlaces(
						constraint.toString(), visibleArea.getLonWestE6(),
						visibleArea.getLatNorthE6(), visibleArea.getLonEastE6(),
						visibleArea.getLatSouthE6(), showSorted[0])
						: favoritesStorage.fetchPlaces(constraint.toString(),
								showSorted[0]));
			}
		});
		// Show all is visible only when the list is limited to the visible area and is not empty.
		// An unchecked area limit hides it even when rows exist.
		dataAdapter.registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				int count = dataAdapter.getCount();
				showAllButton
						.setVisibility(!limitByVisibleArea[0] || count == 0 ? View.GONE
								: View.VISIBLE);
			}
		});
		showSelectFavoritePlaces.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialogInterface) {
				// Closes whichever cursor the adapter holds at dismissal, which after filtering is
				// the latest query's result.
				dataAdapter.getCursor().close();
			}
		});

		showSelectFavoritePlaces.show();
	}

	/**
	 * Creates the GPS overlay with a tap handler and adds it above the overlays added so far. A
	 * tap the base overlay accepts either offers to clear an active destination or, when a
	 * location is known, opens a details dialog with copy, SMS and add-to-favorites actions.
	 */
	private void initializeMyLocationOverlay() {
		myLocationOverlay = new MyLocationOverlayEx(OfflineMap.this, mapView,
				getApplicationContext().getResources().getDisplayMetrics()) {

			@Override
			public boolean onSingleTapUp(MotionEvent e, final MapView mapView) {
				// The base class decides whether the tap applies to this overlay; when it returns
				// false, the tap is passed on.
				if (!super.onSingleTapUp(e, mapView)) {
					return false;
				}

				if (myLocationOverlay.getDestinationPoint() != null) {
					new AlertDialog.Builder(OfflineMap.this)
							.setMessage(
									"Do you want to stop showing direction to selected point?")
							.setTitle("Offline Maps")
							.setPositiveButton("Yes",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											myLocationOverlay
													.setDestinationPoint(null);
										}
									}).setNegativeButton("No", null).show();
				} else {
					final IGeoPoint myLocation = myLocationOverlay
							.getMyLocation();
					// With no location yet, the tap counts as handled but nothing is shown.
					if (myLocation == null) {
						return true;
					}

					// E6 values are divided by 1e6 and printed with four decimals: 52520008
					// becomes "52.5200".
					final String stringLat = String.format("%2.4f",
							myLocation.getLatitudeE6() / 1e6);
					final String stringLon = String.format("%2.4f",
							myLocation.getLongitudeE6() / 1e6);

					AlertDialog.Builder builder = new AlertDialog.Builder(
							OfflineMap.this)
							.setTitle("Details")
							.setNegativeButton("Close", null)
							.setNeutralButton("Copy coordinates",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int i) {
											String text = String.format(
													"lat: %s, lon: %s",
													stringLat, stringLon);

											// text to clipboard
											if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
												// Below API 11 only the text clipboard exists; later
												// versions take a plain-text ClipData.
												@SuppressWarnings("deprecation")
												ClipboardManager clipboard = (ClipboardManager) OfflineMap.this
														.getSystemService(Context.CLIPBOARD_SERVICE);
												clipboard.setText(text);
											} else {
												android.content.ClipboardManager clipboard = (android.content.ClipboardManager) OfflineMap.this
														.getSystemService(Context.CLIPBOARD_SERVICE);
												android.content.ClipData clip = android.content.ClipData
														.newPlainText(
																"simple text",
																text);
												clipboard.setPrimaryClip(clip);
											}
										}
									});
					// SMS is offered only on devices with telephony, as checked once in onCreate.
					if (hasTelephony) {
						builder.setPositiveButton("SMS coordinates",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int i) {
										smsCoordinates(stringLat, stringLon);
									}
								});
					}

					// The dialog is created before its custom body is built, so the favorites
					// button inside the body can dismiss it after saving.
					final AlertDialog dialog = builder.create();

					LinearLayout mainLayout = new LinearLayout(OfflineMap.this);
					mainLayout.setOrientation(LinearLayout.VERTICAL);

					TextView textView = new TextView(OfflineMap.this);
					textView.setPadding(dipToPx(0), dipToPx(5), dipToPx(0),
							dipToPx(5));
					textView.setGravity(Gravity.CENTER_HORIZONTAL
							| Gravity.CENTER_VERTICAL);
					textView.setTextAppearance(OfflineMap.this,
							android.R.style.TextAppearance_Medium);

					textView.setText(String.format("Your location is - lat: %s, lon: %s",
							stringLat, stringLon));
					mainLayout.addView(textView);

					View separator = getLayoutInflater().inflate(
							R.layout.horizontaldivider, null);
					separator.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, dipToPx(1)));

					Button addOrRemoveToFavoritesButton = (Button) getLayoutInflater()
							.inflate(R.layout.dialogbutton, null);
					// Adding asks for a name and stores the current location in E6 units with no
					// tags. The toast shows "unknown" only for a null title.
					addOrRemoveToFavoritesButton
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									EditText text = new EditText(OfflineMap.this);
									new android.app.AlertDialog.Builder(
											OfflineMap.this)
											.setTitle("Saving to favorite")
											.setView(text)
											.setPositiveButton(
													"Continue",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int whichButton) {
															String title = text
																	.getText()
																	.toString();
															addToFavorites(title);
														}
													}).show();
								}

								private void addToFavorites(
										@Nullable String title) {
									favoritesStorage.insertPlace(
											title,
											myLocation.getLatitudeE6(),
											myLocation.getLongitudeE6(), null);
									Toast.makeText(
											OfflineMap.this,
											String.format(
													"object '%s' has been added to favorite places",
													title == null ? "unknown"
															: title),
											1000).show();
									dialog.dismiss();
								}
							});
					addOrRemoveToFavoritesButton.setText("Add to favorites");

					mainLayout.addView(separator);
					mainLayout.addView(addOrRemoveToFavoritesButton);

					dialog.setView(mainLayout);
					dialog.show();
				}

				return true;
			}
		};

		mapView.getOverlays().add(myLocationOverlay);
	}

	/**
	 * Creates the marker overlay that addOverlayItem fills. Tapping a marker opens its details,
	 * and long presses are not handled. Items are cast to OverlayItemEx, the only type
	 * addOverlayItem creates.
	 */
	private void initializeSearchObjectsOverlay() {
		ResourceProxy mResourceProxy = new DefaultResourceProxyImpl(
				getApplicationContext());
		ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
		itemizedOverlay = new ItemizedIconOverlayExt(
				items,
				new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
					@Override
					public boolean onItemSingleTapUp(final int index,
							final OverlayItem item) {
						OverlayItemEx overlayEx = (OverlayItemEx) item;
						if (overlayEx == null) {
							return false;
						}

						showObjectDetailsDialog(overlayEx);
						return true;
					}

					@Override
					public boolean onItemLongPress(final int index,
							final OverlayItem item) {
						return false;
					}
				}, mResourceProxy, getApplicationContext().getResources()
						.getDisplayMetrics());

		mapView.getOverlays().add(itemizedOverlay);
	}

	/**
	 * Shows a marker's tags as key/value rows, followed by latitude and longitude rows, with
	 * buttons to navigate to it, to SMS its coordinates and to add or remove it as a favorite.
	 * Rows whose key contains "wikipedia" are styled as links and open the article in a browser.
	 */
	private void showObjectDetailsDialog(@NotNull final OverlayItemEx overlayEx) {
		final ListView listView = new ListView(this);
		ArrayList<HashMap<String, String>> tagList = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> tags = overlayEx.getTags();
		// Markers placed without tags, such as long-press pins, show only the two coordinate rows.
		if (tags != null) {
			for (Map.Entry<String, String> entry : tags.entrySet()) {
				HashMap<String, String> map = new HashMap<String, String>();
				String key = entry.getKey();
				String value = entry.getValue();
				map.put("key", key);
				map.put("value", value);
				tagList.add(new HashMap<String, String>(map));
			}
		}

		final String stringLat = String.format("%2.4f", overlayEx.getPoint()
				.getLatitudeE6() / 1e6);
		final String stringLon = String.format("%2.4f", overlayEx.getPoint()
				.getLongitudeE6() / 1e6);

		HashMap<String, String> latitudeRow = new HashMap<String, String>();
		latitudeRow.put("key", "latitude");
		latitudeRow.put("value", stringLat);
		tagList.add(latitudeRow);
		HashMap<String, String> longitudeRow = new HashMap<String, String>();
		longitudeRow.put("key", "longitude");
		longitudeRow.put("value", stringLon);
		tagList.add(longitudeRow);

		listView.setAdapter(new SimpleAdapter(this, tagList,
				R.layout.keyvaluerow, new String[] { "key", "value" },
				new int[] { R.id.key, R.id.value }) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				// Rows are recycled, so the non-link branch must reset the color and clear the
				// underline flag that an earlier wikipedia row may have set on the same view.
				if (row != null) {
					TextView keyView = (TextView) row.findViewById(R.id.key);
					TextView valueView = (TextView) row.findViewById(R.id.value);

					if ((keyView != null)
							&& keyView.getText().toString()
									.contains("wikipedia")) {
						if (valueView != null) {
							valueView.setTextColor(Color.BLUE);
							valueView.setPaintFlags(valueView.getPaintFlags()
									| Paint.UNDERLINE_TEXT_FLAG);
						}
					} else {
						if (valueView != null) {
							valueView.setTextColor(Color.WHITE);
							valueView.setPaintFlags(valueView.getPaintFlags()
									& (~Paint.UNDERLINE_TEXT_FLAG));
						}
					}
				}

				return row;
			}
		});
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(@NotNull AdapterView<?> listView,
					View view, int position, long id) {
				@SuppressWarnings("unchecked")
				HashMap<String, String> map = (HashMap<String, String>) listView
						.getItemAtPosition(position);
				String key = map.get("key");
				String wikiUrl = null;

				// The article address is built on the Wikipedia language subdomain. A key like
				// "wikipedia:de" with value "Berlin" uses language de and article Berlin. For a
				// plain key, a value already starting with http is used as is, "fr:Paris" (a colon
				// at index 2) gives language fr and article Paris, and a bare "Paris" defaults to
				// English. A null value does nothing.
				if (key.contains("wikipedia")) {
					String[] splitted = key.split(":");
					if (splitted.length == 2) {
						wikiUrl = String.format("http://%s.wikipedia.org/wiki/%s",
								splitted[1], map.get("value"));
					} else {
						String value = map.get("value");
						if (value == null) {
							return;
						}

						if (value.startsWith("http://")) {
							wikiUrl = value;
						} else if (value.indexOf(":") == 2) {
							splitted = value.split(":", 2);
							if (splitted.length == 2) {
								wikiUrl = String
										.format("http://%s.wikipedia.org/wiki/%s",
												splitted[0], splitted[1]);
							}
						} else {
							wikiUrl = String.format(
									"http://en.wikipedia.org/wiki/%s", value);
						}
					}

					if (wikiUrl != null) {
						Uri uri = Uri.parse(wikiUrl);
						startActivity(new Intent(Intent.ACTION_VIEW, uri));
					}
				}
			}
		});
		// Whether this marker is the current destination is decided when the dialog opens, and it
		// fixes the positive button's label and action. Going to a marker removes every other
		// marker, keeps only this one, and sets it as the destination.
		final boolean goingToThisItem = myLocationOverlay.hasDestinationPoint(overlayEx.getPoint());
		AlertDialog.Builder builder = new AlertDialog.Builder(OfflineMap.this)
				.setTitle("Details")
				.setPositiveButton(goingToThisItem ? "Stop going to" : "Go to", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (goingToThisItem) {
							myLocationOverlay.setDestinationPoint(null);
						} else {
							itemizedOverlay.removeAllItems();
							itemizedOverlay.addItem(overlayEx);
							myLocationOverlay.setDestinationPoint(overlayEx.getPoint());
						}
					}
				}).setNegativeButton("Close", null);
		if (hasTelephony) {
			builder.setNeutralButton("SMS coordinates",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							smsCoordinates(stringLat, stringLon);
						}
					});
		}

		final AlertDialog dialog = builder.create();

		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.addView(listView);

		View separator = getLayoutInflater().inflate(
				R.layout.horizontaldivider, null);
		separator.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, dipToPx(1)));

		Button addOrRemoveToFavoritesButton = (Button) getLayoutInflater()
				.inflate(R.layout.dialogbutton, null);
		// A favorite is removed by its title and E6 coordinates, and its marker is taken off the
		// map. An untitled object first asks for a name, and a titled one is saved with its tags
		// right away.
		addOrRemoveToFavoritesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String title = overlayEx.getTitle();
				if (overlayEx.isFavorite()) {
					favoritesStorage.deletePlace(
							overlayEx.getTitle(), overlayEx.getPoint()
									.getLatitudeE6(), overlayEx.getPoint()
									.getLongitudeE6());
					Toast.makeText(
							OfflineMap.this,
							String.format(
									"object '%s' has been removed from favorite places",
									title == null ? "unknown" : title),
							1000).show();
					dialog.dismiss();

					itemizedOverlay.removeItem(overlayEx);
					mapView.postInvalidate();
				} else if (title == null || title.length() == 0) {
					final EditText text = new EditText(OfflineMap.this);
					new AlertDialog.Builder(OfflineMap.this)
							.setTitle("Saving to favorite")
							.setView(text)
							.setPositiveButton("Continue",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											String title = text.getText()
													.toString();
											addToFavorites(title);
										}
									}).show();
				} else {
					addToFavorites(title);
				}
			}

			private void addToFavorites(@Nullable String title) {
				favoritesStorage.insertPlace(title, overlayEx.getPoint()
						.getLatitudeE6(), overlayEx.getPoint()
						.getLongitudeE6(), overlayEx.getTags());
				Toast.makeText(
						OfflineMap.this,
						String.format(
								"object '%s' has been added to favorite places",
								title == null ? "unknown" : title), 1000)
						.show();
				dialog.dismiss();
			}
		});

		addOrRemoveToFavoritesButton.setText(overlayEx.isFavorite() ? "Remove from favorites" : "Add to favorites");

		mainLayout.addView(separator);
		mainLayout.addView(addOrRemoveToFavoritesButton);

		dialog.setView(mainLayout);
		dialog.show();
	}

	/**
	 * Copies the bundled world-map archive from the assets into the osmdroid folder once, and only
	 * when that folder exists and the archive is not there yet. The copy runs in 1 KiB chunks. An
	 * IOException is printed and startup continues, and try-with-resources closes both streams.
	 */
	private void initializeGlobalMap(String osmdroidBasePath) {
		String globalMapName = "Mapnik.zip";
		String globalMapPath = osmdroidBasePath + '/' + globalMapName;
		if (new File(osmdroidBasePath).exists()
				&& !new File(globalMapPath).exists()) {
			try (InputStream is = getAssets().open(globalMapName);
					OutputStream os = new FileOutputStream(new File(globalMapPath))) {

				int read;
				byte[] buf = new byte[1024];
				while ((read = is.read(buf)) > 0) {
					os.write(buf, 0, read);
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Adds one rectangle per search data file whose bounding box can be read; a file without a box
	 * gets no rectangle. The rectangle constructor takes west, north, south and east in that
	 * order.
	 */
	private void initializeMapAreaOverlays() {
		File[] mapFiles = OsmMap.getOsmDataFiles();
		for (File mapFile : mapFiles) {
			BoundingBox box = OsmMap.getBoundingBoxFromOsmFile(mapFile);
			if (box != null) {
				BoundingRectOverlay mapArea = new BoundingRectOverlay(this,
						box.getWestE6(), box.getNorthE6(), box.getSouthE6(),
						box.getEastE6());
				mapAreaOverlays.add(mapArea);
				mapView.getOverlays().add(mapArea);
			}
		}
	}

	/**
	 * Outlines the area of a newly downloaded map file and redraws at once, using the same box and
	 * argument order as initializeMapAreaOverlays.
	 */
	private void onMapAdded(@NotNull File mapFile) {
		BoundingBox box = OsmMap.getBoundingBoxFromOsmFile(mapFile);
		if (box != null) {
			BoundingRectOverlay mapArea = new BoundingRectOverlay(this,
					box.getWestE6(), box.getNorthE6(), box.getSouthE6(),
					box.getEastE6());
			mapAreaOverlays.add(mapArea);
			mapView.getOverlays().add(mapArea);
			mapView.invalidate();
		}
	}

	/**
	 * Finds the rectangle whose box equals the file's box and removes only the first match.
	 * Returning right after the removal keeps the for-each loop from continuing over the changed
	 * list.
	 */
	private void onMapDeleted(@NotNull File mapFile) {
		BoundingBox box = OsmMap.getBoundingBoxFromOsmFile(mapFile);
		if (box != null) {
			for (BoundingRectOverlay overlay : mapAreaOverlays) {
				if (overlay.getBoundingBox() != null
						&& overlay.getBoundingBox().equals(box)) {
					mapAreaOverlays.remove(overlay);
					mapView.getOverlays().remove(overlay);
					mapView.invalidate();
					return;
				}
			}
		}
	}

	/**
	 * Opens the SMS composer with a link carrying the coordinates, in the form that the intent
	 * parsing in onCreate reads back. Any failure to start it, such as no activity handling smsto,
	 * ends in a toast.
	 */
	private void smsCoordinates(String stringLat, String stringLon) {
		try {
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			String body = String.format(
					"http://launch.for.me/offlinemaps/lat=%s/lon=%s\n",
					stringLat, stringLon);
			intent.putExtra("sms_body", body);
			intent.putExtra("compose_mode", true);
			intent.putExtra("exit_on_sent", true);
			startActivity(intent);
		} catch (Exception ex) {
			Toast.makeText(this, "Couldn't send coordinates via sms", 2000)
					.show();
		}
	}

	/**
	 * Opens a throwaway in-memory database only to log the SQLite library version. Errors are
	 * logged and leave the version empty.
	 */
	void showSqliteVersion() {
		String sqliteVersion = "";
		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {
			database = SQLiteDatabase.openOrCreateDatabase(":memory:", null);
			cursor = database.rawQuery(
					"select sqlite_version() AS sqlite_version", null);
			while (cursor.moveToNext()) {
				sqliteVersion += cursor.getString(0);
			}
		} catch (Exception ex) {
			Log.e(tag,
					String.format("couldn't query sqlite version: %s",
							ex.getMessage()));
		} finally {
			if (database != null) {
				database.close();
			}
			if (cursor != null) {
				cursor.close();
			}
		}

		Log.i(tag, String.format("SQLite version = %s\n", sqliteVersion));
	}

	@NotNull
	public ProgressDialogWithAds createProgressDialog(int style) {
		return new ProgressDialogWithAds(this, style);
	}

	/**
	 * true only means no RemoteException occurred. While mService is null, nothing is sent and
	 * true is still returned.
	 */
	public boolean sendToService(Message msg) {
		try {
			if (mService != null)
				mService.send(msg);

			return true;
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Marks the stop button as stopping on the UI thread, then interrupts the search thread and
	 * joins it from a helper thread. The search callbacks poll isInterrupted and return false,
	 * which ends the fetch. With waitForStopped, the caller also waits for the helper, and so for
	 * the search, to finish. startSearch later resets the button text and state.
	 */
	void stopSearcher(boolean waitForStopped) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				stopSearchButton.setText("Stopping.. ");
				stopSearchButton.setEnabled(false);
			}
		});

		Thread stopper = new Thread() {
			@Override
			public void run() {
				if (osmObjectsSearcher != null && osmObjectsSearcher.isAlive()) {
					osmObjectsSearcher.interrupt();
					try {
						osmObjectsSearcher.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};

		stopper.start();
		if (waitForStopped) {
			try {
				stopper.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onStop() {
		// The dialog is dismissed, but pd keeps its reference, and onResume shows it again, so a
		// running job's dialog reappears when the user returns. Settings are saved while the map
		// view still has the current center, and then the search database is closed.
		if (pd != null) {
			pd.dismiss();
		}

		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		saveSettings();
		try {
			if (osmDataStorage != null) {
				osmDataStorage.close();
			}
		} catch (Exception ex) {
			Log.e(tag, String.format("couldn't close osmDataStorage: %s",
					ex.getMessage()));
		}
	}

	/**
	 * Stores the last query under the search type's name, for example the key "Tag"; commit writes
	 * synchronously.
	 */
	void saveLastSearch(String searchType, String searchParam) {
		SharedPreferences preferences = getSharedPreferences(tag, MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		editor.putString(searchType, searchParam);
		editor.commit();
	}

	/**
	 * Stores the node/way/relation choice under "<type>_searchIn" as a comma list, with the
	 * trailing comma trimmed: {true, false, true} is saved as "nodes,relations".
	 */
	void saveLastSearchIn(String searchType, boolean[] searchIn) {
		String key = searchType + "_searchIn";

		StringBuilder searchInBuilder = new StringBuilder();
		for (int i = 0; i < searchIn.length; i++) {
			if (searchIn[i]) {
				searchInBuilder.append(
						(i == 0 ? "nodes" : (i == 1 ? "ways" : "relations")))
						.append(",");
			}
		}
		if (searchInBuilder.length() != 0)
			searchInBuilder.setLength(searchInBuilder.length() - 1);

		SharedPreferences preferences = getSharedPreferences(tag, MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		editor.putString(key, searchInBuilder.toString());
		editor.commit();
	}

	String loadLastSearch(String searchType) {
		SharedPreferences preferences = getSharedPreferences(tag, MODE_PRIVATE);
		return preferences.getString(searchType, "");
	}

	/**
	 * Reverses saveLastSearchIn. When nothing was stored, the default is returned and the method
	 * yields null. Otherwise it returns a three-slot array with the named kinds set, ignoring
	 * unknown names.
	 */
	boolean[] loadLastSearchIn(String searchType) {
		String key = searchType + "_searchIn";

		SharedPreferences preferences = getSharedPreferences(tag, MODE_PRIVATE);
		String searchInString = preferences.getString(key, "");

		boolean[] searchIn = null;
		if (searchInString != "") {
			searchIn = new boolean[3];
			String[] splitted = searchInString.split(",");
			for (int i = 0; i < splitted.length; i++) {
				if (splitted[i].equals("nodes")) {
					searchIn[0] = true;
				} else if (splitted[i].equals("ways")) {
					searchIn[1] = true;
				} else if (splitted[i].equals("relations")) {
					searchIn[2] = true;
				}
			}
		}

		return searchIn;
	}

	/**
	 * Records whether GPS tracking is on; a missing overlay counts as off.
	 */
	void saveLocationState() {
		boolean locationEnabled = (myLocationOverlay != null ? myLocationOverlay
				.isMyLocationEnabled() : false);
		SharedPreferences preferences = getSharedPreferences(tag, MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(keyLocationEnabled, locationEnabled);
		editor.commit();
	}

	/**
	 * Re-enables tracking and following only if the flag was saved as on and the GPS provider is
	 * enabled; a disabled provider shows a toast and is treated as off. The button icon follows
	 * the final state.
	 */
	void restoreLocationState() {
		SharedPreferences preferences = getSharedPreferences(tag, MODE_PRIVATE);
		boolean locationEnabled = preferences.getBoolean(keyLocationEnabled,
				false);

		LocationManager locationManager = (LocationManager) OfflineMap.this
				.getSystemService(Context.LOCATION_SERVICE);
		if (locationEnabled
				&& !locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			Toast.makeText(OfflineMap.this, "Gps is disabled", 2000).show();
			locationEnabled = false;
		}

		if (myLocationOverlay != null) {
			if (locationEnabled) {
				myLocationOverlay.enableMyLocation(new GpsMyLocationProvider(
						this));
				myLocationOverlay.enableFollowLocation();
			} else {
				myLocationOverlay.disableMyLocation();
				myLocationOverlay.disableFollowLocation();
			}
		}

		setGpsButtonState(locationEnabled);
	}

	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		long deltaMs = (new java.util.Date()).getTime() - dt.getTime();
		// delay lies in 0..29, so the threshold (delay + 30) seconds lies in 30..59. Because onPause
		// resets dt, deltaMs measures how long the activity stayed in the background, and the
		// interstitial appears only after a long enough absence.
		int delay = rnd.nextInt(30);
		if (deltaMs > (delay + 30) * 1000) {
			AdinCube.Interstitial.show(this);
			dt = new Date();
		}

		// A progress dialog that was dismissed in onStop is shown again. Tracking is restored from
		// the saved flag, and center-on-me is hidden since following is either back on or tracking
		// is off.
		if (pd != null) {
			pd.show();
		}
		restoreLocationState();
		if (centerOnMeButton != null) {
			centerOnMeButton.setVisibility(View.GONE);
		}
	}

	/**
	 * dt restarts the interstitial timer that onResume checks. Saving must come before disabling,
	 * because saveLocationState reads isMyLocationEnabled and would otherwise always store false.
	 */
	@Override
	public void onPause() {
		super.onPause();
		dt = new Date();
		saveLocationState();
		if (myLocationOverlay != null) {
			myLocationOverlay.disableMyLocation();
		}
	}

	/**
	 * Releases resources in order: the web and ad views are removed from their parents and
	 * destroyed, the tile provider is detached, the cleaner is cancelled, and the service is
	 * unregistered and unbound. Finally the favorites, search and tiles databases are closed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (helpViewPlaceHolder != null && helpView != null) {
			helpViewPlaceHolder.removeView(helpView);
			helpView.destroy();
			helpView = null;
		}
		if (adLayout != null && adView != null) {
			adLayout.removeView(adView);
			adView.destroy();
			adView = null;
		}
		if (mapView != null) {
			MapTileProviderBasic provider = (MapTileProviderBasic) mapView
					.getTileProvider();
			provider.detach();
		}
		if (journalFilesCleaner != null) {
			journalFilesCleaner.cancel(true);
			journalFilesCleaner = null;
		}

		// Unregister before unbinding so the service stops sending to this messenger.
		// A RemoteException here means the service is already gone.
		if (mIsBound) {
			if (mService != null) {
				try {
					Message msg = Message.obtain(null, OfflineMapService.MSG_UNREGISTER_CLIENT);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
				}
			}

			// Detach our existing connection.
			unbindService(mConnection);
			mIsBound = false;
		}

		if (favoritesStorage != null) {
			favoritesStorage.close();
		}
		if (osmDataStorage != null) {
			osmDataStorage.close();
		}
		OsmTilesStorage.getInstance(this).close();
	}

	/**
	 * NaN defaults mark a center that was never saved, so center and zoom are restored only when
	 * both coordinates exist and the zoom is above 0. A saved map path is opened only if that file
	 * still exists.
	 */
	private void loadSettings() {
		SharedPreferences preferences = getSharedPreferences(tag, MODE_PRIVATE);
		float lat = preferences.getFloat(keyLat, Float.NaN);
		float lon = preferences.getFloat(keyLon, Float.NaN);
		int zoom = preferences.getInt(keyZoom, 2);
		String map = preferences.getString(keyMap, "");

		File mapFile = new File(map);
		if (mapFile.exists()) {
			selectMap(mapFile, false);
		}

		if (!Float.isNaN(lat) && !Float.isNaN(lon) && zoom > 0) {
			currentMapCenter = new org.osmdroid.util.GeoPoint(lat, lon);
			currentZoom = zoom;
		}
	}

	/**
	 * Converts the E6 center to degrees stored as floats, for example 52520008 becomes about
	 * 52.520008, and stores the zoom level and the open map's path.
	 */
	private void saveSettings() {
		SharedPreferences preferences = getSharedPreferences(tag, MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		int lat = mapView.getMapCenter().getLatitudeE6();
		int lon = mapView.getMapCenter().getLongitudeE6();
		editor.putFloat(keyLat, (float) (lat / 1e6));
		editor.putFloat(keyLon, (float) (lon / 1e6));
		editor.putInt(keyZoom, mapView.getZoomLevel());
		editor.putString(keyMap, osmDataStorage != null ? osmDataStorage
				.getPath() : "");

		editor.commit();
	}

	/**
	 * Asks for the best provider with empty criteria, disabled providers included, and takes its
	 * cached location. If that has none, the first provider in getAllProviders order with a cached
	 * location is used. With no cached location anywhere it returns null; no new location is
	 * requested.
	 */
	@Nullable
	private org.osmdroid.util.GeoPoint getLastKnownLocation() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = lm.getAllProviders();
		Criteria criteria = new Criteria();
		String bestProvider = lm.getBestProvider(criteria, false);
		Location location = lm.getLastKnownLocation(bestProvider);
		if (location == null) {
			for (String provider : providers) {
				location = lm.getLastKnownLocation(provider);
				if (location != null)
					break;
			}
		}

		org.osmdroid.util.GeoPoint lastKnownLocation = null;
		if (location != null) {
			double lat = location.getLatitude();
			double lon = location.getLongitude();
			lastKnownLocation = new org.osmdroid.util.GeoPoint(lat, lon);
		}

		return lastKnownLocation;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Re-applies the current center after a configuration change the activity handles itself,
		// so the same point stays in the middle when the view resizes.
		IGeoPoint mapCenter = mapView.getMapCenter();
		Log.d(tag,
				String.format("onConfigurationChanged: lat = %d, lon = %d",
						mapCenter.getLatitudeE6(), mapCenter.getLongitudeE6()));
		mapView.getController().setCenter(mapCenter);
	}

	/**
	 * Shown when an offline search cannot pick a single map for the visible area.
	 */
	private void showPleaseSelectMapDialog() {
		new AlertDialog.Builder(this).setTitle("OfflineMap")
				.setMessage("Please, select map to use the search.").create()
				.show();
	}

	/**
	 * Clears previous results, then runs the search on a new osmObjectsSearcher thread. Online
	 * searches fetch a geocoder query over HTTP and stream-parse the results. Offline searches set
	 * fetch callbacks on osmDataStorage and call the select method for the search type over the
	 * visible box, and each fetched object becomes a marker labeled for that type. Both paths
	 * report through handler.
	 */
	private void startSearch(SearchParameters searchParameters) {
		clearOverlay();

		final SearchType searchType = searchParameters.getSearchType();
		final String searchQuery = searchParameters.getQuery();
		final boolean[] searchIn = searchParameters.getSearchIn();

		osmObjectsSearcher = new Thread() {
			@Override
			public void run() {
				if (searchType == SearchType.Online) {
					// 0 until a result arrives, 1 after any result, and 2 on a malformed address
					// or I/O error. The value is passed to the handler as arg1.
					final int[] searchStatus = new int[1];
					NominatimQuery query = new NominatimQuery(searchQuery);
					String queryString = query.toString();

					HttpURLConnection httpUrlConnection = null;
					BufferedInputStream in = null;
					try {
						URL url = new URL(queryString);
						URLConnection urlConnection = url.openConnection();
						if (urlConnection instanceof HttpURLConnection) {
							httpUrlConnection = (HttpURLConnection) urlConnection;
						}

						in = new BufferedInputStream(
								urlConnection.getInputStream());
						// A stop requested while connecting ends the thread here; the finally
						// block still reports completion.
						if (isInterrupted()) {
							return;
						}

						NominatimJsonStreamParser nominatimJsonStreamParser = new NominatimJsonStreamParser();
						nominatimJsonStreamParser
								.setHandler(new NominatimJsonStreamParser.Handler() {
									public boolean onObject(final String name,
											double lat, double lon,
											final double north,
											final double south,
											final double east, final double west) {
										searchStatus[0] = 1;
										addOverlayItem(new org.osmdroid.util.GeoPoint(
												lat, lon), name, null,
												marker_object, null);
										// Each result also zooms the map to its bounding box on
										// the UI thread, so with several results the view ends on
										// the last one parsed.
										mapView.post(new Runnable() {
											public void run() {
												final BoundingBoxE6 bbox = new BoundingBoxE6(
														north, east, south,
														west);
												mapView.zoomToBoundingBox(bbox);
												mapView.getController()
														.animateTo(
																bbox.getCenter());
												mapView.postInvalidate();
											}
										});

										// Returning false tells the parser to stop once the thread
										// has been interrupted.
										return !isInterrupted();
									}
								});

						nominatimJsonStreamParser.parse(in);
					} catch (MalformedURLException ex) {
						searchStatus[0] = 2;
						ex.printStackTrace();
					} catch (IOException ex) {
						searchStatus[0] = 2;
						ex.printStackTrace();
					} finally {
						if (in != null) {
							try {
								in.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						if (httpUrlConnection != null) {
							httpUrlConnection.disconnect();
						}
						// sent on every way out, a stop right after connecting included
						handler.sendMessage(handler.obtainMessage(
								OfflineMap.ONLINE_SEARCH_COMPLETED, searchStatus[0],
								0));
					}
				} else {
					osmDataStorage
							.setOnObjectFetchedHandler(new OnObjectFetchedHandler() {
								// Called for every fetched object; returning false stops the fetch
								// once the thread is interrupted. Objects without info are logged
								// and skipped while the fetch continues.
								@Override
								public boolean onObjectFetched(
										@NotNull IOsmObject object) {
									if (isInterrupted()) {
										return false;
									}

									String fullName = null;
									String description = null;
									Drawable marker = null;
									OsmObjectInfo info = object.getInfo();
									if (info == null) {
										Log.e(tag, "object with null info");
										return true;
									}

									String amenity = object.getInfo()
											.getAmenity();
									String name = object.getInfo().getName();

									// Drinking places use the beer marker and are labeled with the
									// amenity and name: amenity "pub" with name "Anchor" gives
									// "pub Anchor", and without a name just "pub".
									if (searchType == SearchType.Drinking) {
										marker = marker_beer;
										if (name == null || name.length() == 0) {
											fullName = amenity;
										} else {
											fullName = amenity + " " + name;
										}
									} else if (searchType == SearchType.Touristic) {
										// The label starts with the tourism value, or else the
										// historic value, with an icon for it if OsmIcons has one.
										// An amenity icon takes precedence, and amenity and name
										// are appended, joined by "|". For example, tourism
										// "museum", amenity "cafe" and name "Rex" give "museum
										// cafe|Rex", with the cafe icon if one is mapped.
										marker = marker_object;
										String tourism = info.getTourism();
										String historic = info.getHistoric();
										StringBuilder descriptionBuilder = new StringBuilder();
										if (tourism != null) {
											if (OsmIcons.m_map
													.containsKey(tourism)) {
												marker = OsmIcons.m_map
														.get(tourism);
											}
											fullName = tourism;
										} else if (historic != null) {
											if (OsmIcons.m_map
													.containsKey(historic)) {
												marker = OsmIcons.m_map
														.get(historic);
											}
											fullName = historic;
										}

										if (amenity != null) {
											if (OsmIcons.m_map
													.containsKey(amenity)) {
												marker = OsmIcons.m_map
														.get(amenity);
											}
											descriptionBuilder.append(amenity);
											if (name != null) {
												descriptionBuilder.append("|")
														.append(name);
											}
										} else {
											if (name != null) {
												descriptionBuilder.append(name);
											}
										}

										fullName += " "
												+ descriptionBuilder.toString();
									} else if (searchType == SearchType.Wiki) {
										// The label is the object's name, or, for an unnamed
										// object, the value of its first wikipedia-like tag.
										// Objects without such a tag fall through to the generic
										// label below.
										String tag = object.getInfo()
												.getTagContaining("wikipedia");
										if (tag != null) {
											String value = object.getInfo()
													.getTagValue(tag);

											if (name == null
													|| name.length() == 0) {
												fullName = value;
											} else {
												fullName = name;
											}
										}
									} else if (searchType == SearchType.Name
											|| searchType == SearchType.Type) {
										// Three matches are tried in turn against the lowercased
										// query. A match in the amenity value sets only an icon,
										// and the label comes from the fallback below. A match in
										// the shop tag value gets an icon for the query word, or a
										// generic shop icon, and the label "shopvalue name".
										// Otherwise the first tag whose name contains the query
										// gives the label "tag name (value)".
										if (searchType == SearchType.Type) {
											if (amenity != null
													&& amenity
															.contains(searchQuery
																	.toLowerCase())) {
												if (amenity != null
														&& OsmIcons.m_map
																.containsKey(amenity)) {
													marker = OsmIcons.m_map
															.get(amenity);
												}
											} else if (object.getInfo()
													.hasTag("shop")
													&& object.getInfo()
															.getTagValue(
																	"shop")
															.toLowerCase() != null
													&& object
															.getInfo()
															.getTagValue("shop")
															.toLowerCase()
															.contains(
																	searchQuery
																			.toLowerCase())) {
												if (OsmIcons.m_map
														.containsKey(searchQuery
																.toLowerCase())) {
													marker = OsmIcons.m_map
															.get(searchQuery
																	.toLowerCase());
												}

												if (marker == null) {
													if (OsmIcons.m_map
															.containsKey("shop")) {
														marker = OsmIcons.m_map
																.get("shop");
													}
												}

												fullName = object.getInfo()
														.getTagValue("shop")
														+ " "
														+ (name != null ? name
																: "");
											} else {
												String tag = object
														.getInfo()
														.getTagContaining(
																searchQuery
																		.toLowerCase());
												String tagValue = "";
												if (tag != null) {
													tagValue = object.getInfo()
															.getTagValue(tag);

													if (tagValue != null
															&& OsmIcons.m_map
																	.containsKey(tagValue)) {
														marker = OsmIcons.m_map
																.get(tagValue);
													} else if (OsmIcons.m_map
															.containsKey(tag)) {
														marker = OsmIcons.m_map
																.get(tag);
													}
												}

												fullName = tag
														+ " "
														+ (name != null ? name
																: "")
														+ (tagValue != null ? " ("
																+ tagValue + ")"
																: "");
											}
										} else { // SearchType.Name
											// Name search picks only an amenity icon; the label
											// comes from the fallback below.
											if (amenity != null
													&& OsmIcons.m_map
															.containsKey(amenity)) {
												marker = OsmIcons.m_map
														.get(amenity);
											}
										}
									} else if (searchType == SearchType.Tag) {
										// The query is read as "tag/value". For "cuisine/pizza",
										// both parts are set and a tag matching both is looked up.
										// For "cuisine", only the tag is set and the whole query
										// is matched against tag names. For "/pizza", only the
										// value is set and matched against tag values. The label
										// is "tagName name (tagValue)".
										boolean tagSpecified = false;
										boolean valueSpecified = false;
										String tag = null;
										String value = null;

										if (searchQuery != null) {
											String[] splitted = searchQuery
													.split("/");
											if (splitted.length > 0) {
												tag = splitted[0].trim();
												if (tag == null
														|| tag.length() == 0) {
													tagSpecified = false;
												} else {
													tagSpecified = true;
												}
											}

											if (splitted.length > 1) {
												value = splitted[1].trim();
												if (value == null
														|| value.length() == 0) {
													valueSpecified = false;
												} else {
													valueSpecified = true;
												}
											}
										}

										String tagName = "";
										String tagValue = "";
										if (tagSpecified == true
												&& valueSpecified == true) {
											tagName = object
													.getInfo()
													.getTagContaining(
															tag.toLowerCase(),
															value.toLowerCase());
											tagValue = object.getInfo()
													.getTagValue(tagName);
										} else if (tagSpecified) {
											tagName = object
													.getInfo()
													.getTagContaining(
															searchQuery
																	.toLowerCase());
											tagValue = object.getInfo()
													.getTagValue(tagName);
										} else if (valueSpecified) {
											tagName = object
													.getInfo()
													.getTagContainingValue(
															value.toLowerCase());
											tagValue = object.getInfo()
													.getTagValue(tagName);
										}

										fullName = (tagName != null ? tagName
												+ " " : "")
												+ (name != null ? name : "")
												+ (tagValue != null ? " ("
														+ tagValue + ")" : "");
									} else if (searchType == SearchType.Address) {
										// A query with a comma is treated as a street plus house
										// number, and each hit is labeled "street, number".
										// Without a comma, way-type objects are drawn as street
										// overlays on the UI thread instead of markers, and every
										// object returns early, so no marker is added.
										if (searchQuery != null
												&& searchQuery.contains(",")) {
											fullName = object
													.getInfo()
													.getStreet()
													+ ", "
													+ object.getInfo()
															.getHouseNumber();
										} else {
											if (object instanceof OsmMultiNodeObject) {
												final FoundStreetOverlay streetOverlay = FoundStreetOverlay
														.FromMultiNodeObject(
																(OsmMultiNodeObject) object,
																OfflineMap.this);
												if (streetOverlay != null) {
													mapView.post(new Runnable() {
														@Override
														public void run() {
															foundStreetOverlays
																	.add(streetOverlay);
															mapView.getOverlays()
																	.add(streetOverlay);
															mapView.postInvalidate();
														}
													});
												}
											}

											return true;
										}
									}

									// When no branch produced a label, it is built from amenity
									// and name: both present gives "cafe Rex", only one gives that
									// one alone, and neither gives an empty label.
									if (fullName == null) {
										Log.w(tag, "fullName = null");
										if (name == null && amenity == null) {
											fullName = "";
										} else if (name != null
												&& amenity != null) {
											fullName = amenity + " " + name;
										} else if (name != null) {
											fullName = name;
										} else {
											fullName = amenity;
										}
									}

									// addOverlayItem posts the marker to the UI thread and
									// enforces the 100-marker cap.
									addOverlayItem(new org.osmdroid.util.GeoPoint(
											object.getLat(), object.getLon()),
											fullName, description, marker,
											object.getInfo() != null ? object
													.getInfo().getTags() : null);

									return true;
								}
							});
					osmDataStorage
							.setOnFetchCompletedListener(new OnFetchCompletedListener() {
								@Override
								public void onFetchCompleted(
										final Status completed,
										final int objectsFetched) {
									// The fetch status and object count go to the handler's
									// SEARCH_COMPLETED branch, which hides the stop button and
									// reports the outcome.
									handler.sendMessage(handler
											.obtainMessage(
													OfflineMap.SEARCH_COMPLETED,
													objectsFetched, 0,
													completed));
								}
							});

					// The search box is the map's visible area at the moment the thread runs.
					BoundingBox bbox = fromBoundingBoxE6(mapView
							.getBoundingBox());

					// Drinking and Touristic are dispatched by the first chain and the other
					// offline types by the second; Online never reaches this point.
					if (searchType == SearchType.Drinking) {
						osmDataStorage.selectDrinkingFacilities(bbox);
					} else if (searchType == SearchType.Touristic) {
						osmDataStorage.selectTouristicPlaces(bbox);
					}

					if (searchType == SearchType.Wiki) {
						osmDataStorage.selectWikiPlaces(bbox);
					} else if (searchType == SearchType.Name) {
						osmDataStorage.selectByName(bbox, searchQuery);
					} else if (searchType == SearchType.Type) {
						osmDataStorage.selectByType(bbox, searchQuery);
					} else if (searchType == SearchType.Tag) {
						osmDataStorage.selectByTag(bbox, searchIn, searchQuery);
					} else if (searchType == SearchType.Address) {
						osmDataStorage.selectByAddress(bbox, searchQuery);
					}
				}
			}
		};

		// Saved before the thread starts, so the next dialog of this type is prefilled; the Tag
		// dialog also restores the node/way/relation choice.
		saveLastSearchIn(searchType.toString(), searchIn);
		saveLastSearch(searchType.toString(), searchQuery);

		osmObjectsSearcher.start();
		// The stop button is reset here, after stopSearcher may have left it disabled with
		// "Stopping.." text.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				stopSearchButton.setText("Stop search");
				stopSearchButton.setEnabled(true);
				stopSearchButton.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Makes sure a suitable map is open before an offline search. If the open map's box misses the
	 * visible area, a single data file covering the area is switched to automatically, and none or
	 * several ask the user to choose. A map whose box cannot be read is searched as is, and Online
	 * searches skip all these checks.
	 */
	private void startSearchWithPromptToSelectProperMap(
			SearchParameters searchParameters) {
		if (searchParameters.getSearchType() == SearchType.Online) {
			startSearch(searchParameters);
		} else {
			if (osmDataStorage != null) {
				BoundingBox box = OsmMap.getBoundingBoxFromOsmFile(new File(
						osmDataStorage.getPath()));
				BoundingBoxE6 viewBoxE6 = mapView.getBoundingBox();
				BoundingBox viewBox = new BoundingBox(viewBoxE6.getLonWestE6(),
						viewBoxE6.getLatNorthE6(), viewBoxE6.getLonEastE6(),
						viewBoxE6.getLatSouthE6());

				if (box != null) {
					// in case when selected map does not intersect with visible
					// area
					if (!box.intersects(viewBox)) {
						File[] files = OsmMap
								.getOsmFilesIntersectingBoundingBox(viewBoxE6);
						if (files != null && files.length == 1) {
							selectMap(new OsmDataStorage(this,
									files[0].getAbsolutePath()), false);
							startSearch(searchParameters);
						} else {
							showPleaseSelectMapDialog();
						}
					} else {
						startSearch(searchParameters);
					}
				} else {
					startSearch(searchParameters);
				}
			} else {
				// With no map open, a single matching file is selected and the search started.
				File[] files = OsmMap
						.getOsmFilesIntersectingBoundingBox(mapView
								.getBoundingBox());
				if (files != null && files.length == 1) {
					selectMap(files[0], false);
					startSearch(searchParameters);
				} else {
					showPleaseSelectMapDialog();
				}
			}
		}
	}

	/**
	 * If a search is still running, asks before replacing it. On yes, a helper thread waits for
	 * the old search to stop and then starts the new one, keeping the wait off the UI thread.
	 */
	private void startSearchWithPromptToInterruptExistingOne(
			final SearchParameters searchParameters) {
		if (osmObjectsSearcher != null && osmObjectsSearcher.isAlive()) {
			AlertDialog askForInterruptDialog = new AlertDialog.Builder(this)
					.setTitle("Previous search is already running")
					.setMessage(
							"Do you want to interrupt it and start new search?")
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface, int i) {
									new Thread() {
										@Override
										public void run() {
											stopSearcher(true);
											startSearchWithPromptToSelectProperMap(searchParameters);
										}
									}.start();
								}
							}).setNegativeButton("No", null).create();
			askForInterruptDialog.show();
		} else {
			startSearchWithPromptToSelectProperMap(searchParameters);
		}
	}

	/**
	 * Removes result and favorite markers and the street overlays, and hides the path to the
	 * destination without clearing the destination itself. It changes overlay lists, so it runs on
	 * the UI thread.
	 */
	private void clearOverlay() {
		myLocationOverlay.setShowPathToDestination(false);
		itemizedOverlay.removeAllItems();
		for (FoundStreetOverlay streetOverlay : foundStreetOverlays) {
			mapView.getOverlays().remove(streetOverlay);
		}
		foundStreetOverlays.clear();
	}

	/**
	 * The item is built on the caller's thread, which may be a search thread, and added on the UI
	 * thread. isFavorite marks items whose details dialog offers removal from favorites.
	 */
	private void addOverlayItem(final org.osmdroid.util.GeoPoint position,
			final String itemName, final String itemDescription, final Drawable icon,
			final HashMap<String, String> tags, final boolean isFavorite) {
		final OverlayItemEx osmObjectItem = new OverlayItemEx(itemName,
				itemDescription, position, isFavorite);
		osmObjectItem.setMarker(icon);
		osmObjectItem.setTags(tags);

		OfflineMap.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// At most 100 items are held and later ones are dropped. The stop request and the
				// alert come only from the add that makes the count exactly 100.
				if (itemizedOverlay.size() < 100) {
					itemizedOverlay.addItem(osmObjectItem);
					if (itemizedOverlay.size() < 100) {
						mapView.invalidate();
					} else if (itemizedOverlay.size() == 100) {
						// The stop runs on a new thread because stopSearcher(true) waits for the
						// search thread, which must not block the UI thread; the alert is posted
						// back to the UI thread afterwards.
						new Thread() {
							@Override
							public void run() {
								stopSearcher(true);
								OfflineMap.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										new AlertDialog.Builder(OfflineMap.this)
												.setTitle("OfflineMap")
												.setPositiveButton("Continue",
														null)
												.setMessage(
														"Too many objects found, search stopped..")
												.show();
									}
								});
							}
						}.start();
					}
				}
			}
		});
	}

	private void addOverlayItem(final org.osmdroid.util.GeoPoint position,
			final String itemName, final String itemDescription, final Drawable icon,
			final HashMap<String, String> tags) {
		// Adds a marker that is not a favorite.
		addOverlayItem(position, itemName, itemDescription, icon, tags, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		// Devices from API 14 get the full menu resource, and older ones get a separate one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			menuInflater.inflate(R.menu.menu, menu);
		} else {
			menuInflater.inflate(R.menu.menu_for_old_shit, menu);
		}
		return true;
	}

	int dipToPx(int dip) {
		// Multiplies by the screen density and truncates: 5 dip at density 1.5 gives 7 px, not
		// 7.5.
		float density = this.getResources().getDisplayMetrics().density;
		return (int) (dip * density);
	}

	boolean maybeShowMapTooBigDialog(int numTiles) {
		// More than 250,000 tiles over zoom levels 0 to 16 is refused with a dialog; the method
		// returns true when it refused.
		boolean showDialog = numTiles > 250000;
		if (showDialog) {
			AlertDialog.Builder tooBigMapDialog = new AlertDialog.Builder(this);
			tooBigMapDialog.setTitle("The area selected is too large");
			tooBigMapDialog.setMessage("Please, use zoom to select the lesser area");
			tooBigMapDialog.setNegativeButton("Continue", null);
			tooBigMapDialog.show();
		}

		return showDialog;
	}

	@NotNull
	BoundingBox fromBoundingBoxE6(@NotNull BoundingBoxE6 bboxE6) {
		// Converts the osmdroid box to the app's BoundingBox, passing west, north, east and south
		// in that order.
		return new BoundingBox(bboxE6.getLonWestE6(), bboxE6.getLatNorthE6(),
				bboxE6.getLonEastE6(), bboxE6.getLatSouthE6());
	}

	/**
	 * Asks for a map name and which parts to fetch, tiles and search data, both checked by
	 * default, then starts the download for bbox.
	 */
	private void showDownloadMapDialog(@NotNull final BoundingBox bbox) {
		AlertDialog.Builder downloadMapDialogBuilder = new AlertDialog.Builder(this);
		downloadMapDialogBuilder.setTitle("Downloading map");

		LinearLayout vertical = new LinearLayout(this);
		vertical.setOrientation(LinearLayout.VERTICAL);
		vertical.setPadding(dipToPx(3), dipToPx(9), dipToPx(1), dipToPx(3));

		TextView message = new TextView(this);
		message.setPadding(dipToPx(14), dipToPx(2), dipToPx(10), dipToPx(12));
		message.setText("You are going to download map for the selected area");

		LinearLayout horizontal = new LinearLayout(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 0, 0);

		horizontal.setLayoutParams(params);
		horizontal.setOrientation(LinearLayout.HORIZONTAL);
		horizontal.setPadding(dipToPx(14), dipToPx(2), dipToPx(10), dipToPx(4));

		final CheckBox downloadMap = new CheckBox(this);
		downloadMap.setTextAppearance(this, android.R.style.TextAppearance_Small);
		downloadMap.setText("Download map tiles");
		downloadMap.setChecked(true);

		final CheckBox downloadSearchData = new CheckBox(this);
		downloadSearchData.setTextAppearance(this, android.R.style.TextAppearance_Small);
		downloadSearchData.setText("Download search data");
		downloadSearchData.setChecked(true);

		horizontal.addView(downloadMap);
		horizontal.addView(downloadSearchData);

		vertical.addView(message);
		vertical.addView(horizontal);

		final EditText input = new EditText(this);
		input.setSingleLine();
		input.setImeOptions(EditorInfo.IME_ACTION_DONE);
		input.setHint("Type a name for the saved area (optional)");
		vertical.addView(input);
		downloadMapDialogBuilder.setView(vertical);

		downloadMapDialogBuilder.setPositiveButton("Start",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						tracker.send(new HitBuilders.EventBuilder().setCategory("Download")
								.setAction("Started").build());

						Editable name = input.getText();
						String mapDisplayName;

						// An empty name falls back to "default map". An existing map with the same
						// display name is deleted, after stopping any search, only if the user
						// agrees to overwrite it.
						if (name.toString().equals("")) {
							mapDisplayName = "default map";
						} else {
							mapDisplayName = name.toString();
						}

						final File osmDataFile = OsmMap.findMapByDisplayName(mapDisplayName);
						// The flags follow the checkboxes, so both checked gives 3. The Start
						// button is disabled when neither is checked, so the flags are never 0
						// here.
						int flags = 0;
						if (downloadMap.isChecked()) {
							flags |= DownloadTiles;
						}
						if (downloadSearchData.isChecked()) {
							flags |= DownloadSearchData;
						}

						final int downloadFlags = flags;
						if (osmDataFile != null) {
							final String s = mapDisplayName;
							AlertDialog dialog = new AlertDialog.Builder(
									OfflineMap.this)
									.setTitle("OfflineMap")
									.setMessage(
											"Map with such a name is already exists. Do you want to overwrite it?")
									.setPositiveButton("Yes",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialogInterface,
														int i) {
													try {
														stopSearcher(true);
														deleteMap(osmDataFile);
													} catch (Exception ex) {

													}

													startDownloadMap(s, bbox,
															downloadFlags);
												}
											}).setNegativeButton("No", null)
									.create();
							dialog.show();
						} else {
							startDownloadMap(mapDisplayName, bbox, downloadFlags);
						}
					}
				});

		downloadMapDialogBuilder.setNegativeButton("Cancel", null);

		final AlertDialog downloadMapDialog = downloadMapDialogBuilder.create();
		// The positive button exists only once the dialog is shown, so the check listeners, which
		// keep Start enabled only while at least one box is checked, are attached in onShow.
		downloadMapDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				final CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						downloadMapDialog.getButton(DialogInterface.BUTTON_POSITIVE)
								.setEnabled(downloadMap.isChecked() || downloadSearchData.isChecked());
					}
				};

				downloadMap.setOnCheckedChangeListener(checkListener);
				downloadSearchData.setOnCheckedChangeListener(checkListener);
			}
		});

		downloadMapDialog.show();
	}

	/**
	 * Closes the open search database first when it uses this file, compared by path ignoring
	 * case, and then deletes the file and removes its area rectangle. The rectangle removal is
	 * attempted even if the delete fails. Returns whether the file was deleted.
	 */
	private boolean deleteMap(@NotNull File mapFile) {
		if (osmDataStorage != null) {
			if (osmDataStorage.getPath().equalsIgnoreCase(
					mapFile.getAbsolutePath())) {
				osmDataStorage.close();
				osmDataStorage = null;
			}
		}
		boolean result = mapFile.delete();
		onMapDeleted(mapFile);
		return result;
	}

	/**
	 * Shows a cancellable progress dialog and sends one MSG_DOWNLOAD_MAP request to the service.
	 * Cancelling dismisses the dialog, clears pd and sends a stop request. Exceptions while
	 * building the request are only logged.
	 */
	private void startDownloadMap(@NotNull final String mapDisplayName,
			@NotNull final BoundingBox bbox, final int downloadFlags) {
		try {
			String mapFileName = OsmMap.getMapFileNameFromDisplayName(mapDisplayName,
					bbox);
			pd = createProgressDialog(ProgressDialog.STYLE_SPINNER);

			pd.setTitle("Downloading map");
			pd.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					if (pd != null) {
						pd.cancel();
					}
				}
			});
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}

					sendToService(Message.obtain(null, OfflineMapService.MSG_STOP_DOWNLOAD_MAP));
				}
			});
			pd.show();

			DownloadMapRequest downloadMapRequest = new DownloadMapRequest();
			downloadMapRequest.mapFileName = mapFileName;

			// Tiles are requested for zoom levels 0 to 16 without forcing a re-download. Search
			// data is a JSON query with full info and no metadata for the same box, written to
			// mapFileName. Both parts travel in a single request.
			if ((downloadFlags & DownloadTiles) == DownloadTiles) {
				downloadMapRequest.tilesRequest = new DownloadMapTilesRequest(
						bbox.west, bbox.north, bbox.east,
						bbox.south, 0, 16, false);
			}

			if ((downloadFlags & DownloadSearchData) == DownloadSearchData) {
				OsmQuery query = new OsmQuery(bbox.west, bbox.north, bbox.east,
						bbox.south);
				query.setMeta(false);
				query.setOutputFormat("json");
				query.setInfoLevel(OsmQuery.InfoLevel.All);
				query.setProvider(OsmQuery.Providers.OverPass_DE);

				String queryString = query.toString();

				downloadMapRequest.osmDataRequest = new DownloadOsmDataRequest(
						queryString, mapFileName, false);
			}

			sendToService(Message.obtain(null, OfflineMapService.MSG_DOWNLOAD_MAP, downloadMapRequest));
		} catch (Exception e1) {
			Log.e(tag, e1.toString());
		}
	}

	/**
	 * Downloads search data only, for bbox, into the file named after mapDisplayName; makeTemp is
	 * passed on to the request, and every caller here passes false.
	 */
	private void startDownloadOsmData(@NotNull String mapDisplayName,
			@NotNull BoundingBox bbox, final boolean makeTemp) {
		String mapFileName = OsmMap.getMapFileNameFromDisplayName(mapDisplayName,
				bbox);

		OsmQuery query = new OsmQuery(bbox.west, bbox.north, bbox.east, bbox.south);
		query.setMeta(false);
		query.setOutputFormat("json");
		query.setInfoLevel(OsmQuery.InfoLevel.All);
		query.setProvider(OsmQuery.Providers.OverPass_DE);

		String queryString = query.toString();

		pd = createProgressDialog(ProgressDialog.STYLE_SPINNER);
		pd.setTitle("Downloading search data...");
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pd = null;
				sendToService(Message.obtain(null, OfflineMapService.MSG_STOP_DOWNLOAD_MAP));
			}
		});
		pd.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				pd.cancel();
			}
		});
		pd.show();

		DownloadMapRequest downloadMapRequest = new DownloadMapRequest();
		downloadMapRequest.osmDataRequest = new DownloadOsmDataRequest(
				queryString, mapFileName, makeTemp);

		sendToService(Message.obtain(null, OfflineMapService.MSG_DOWNLOAD_MAP, downloadMapRequest));
	}

	/**
	 * Downloads tiles only, for zoom levels 0 to 16. force comes from the force-download menu
	 * item, and numTiles sets the dialog's maximum.
	 */
	private void startDownloadMapTiles(double west, double north, double east,
			double south, int numTiles, boolean force) {
		pd = createProgressDialog(ProgressDialog.STYLE_SPINNER);
		pd.setTitle("Downloading map tiles...");
		pd.setMax(numTiles);

		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pd = null;
				sendToService(Message.obtain(null, OfflineMapService.MSG_STOP_DOWNLOAD_MAP));
			}
		});
		pd.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				pd.cancel();
			}
		});
		pd.show();

		DownloadMapRequest downloadMapRequest = new DownloadMapRequest();
		downloadMapRequest.tilesRequest = new DownloadMapTilesRequest(
				west, north, east, south, 0, 16, force);
		sendToService(Message.obtain(null, OfflineMapService.MSG_DOWNLOAD_MAP, downloadMapRequest));
	}

	/**
	 * Checks the open map for changes newer than its file's modification time. A background thread
	 * streams the changed objects, counts nodes, ways and relations, collects the tiles touched by
	 * changed nodes, and posts progress that the handler shows in pd. The dialog's Update button
	 * interrupts the check and starts startUpdateMap with the tiles collected so far.
	 */
	private void startCheckForMapUpdate() {
		if (osmDataStorage == null) {
			Toast.makeText(this, "There is no map selected to update", 2000).show();
			return;
		}

		final File osmFile = new File(osmDataStorage.getPath());
		final String displayName = OsmMap.getDisplayName(osmFile);
		final Date lastModified = new Date(osmFile.lastModified());
		final BoundingBox boundingBox = OsmMap.getBoundingBoxFromOsmFile(osmFile);
		if (!(boundingBox != null)) {
			return;
		}

		// A map with no nodes has no search data to compare against, so the user chooses between
		// downloading search data along with the tiles and updating tiles only; no check runs.
		if (osmDataStorage.countNodes() == 0) {
			AlertDialog.Builder doYouWantToDownloadSearchDataDialogBuilder = new AlertDialog.Builder(
					this);
			doYouWantToDownloadSearchDataDialogBuilder
					.setTitle("Update map")
					.setMessage(
							"The map doesn't contain search data. Do you want to download it?");
			doYouWantToDownloadSearchDataDialogBuilder.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface,
								int i) {
							startUpdateMap(boundingBox, osmFile.getAbsolutePath(),
									null, DownloadSearchData);
						}
					});
			doYouWantToDownloadSearchDataDialogBuilder.setNegativeButton("No, just update tiles",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface,
								int i) {
							startUpdateMap(boundingBox, osmFile.getAbsolutePath(),
									null, 0);
						}
					});

			AlertDialog doYouWantToDownloadSearchDataDialog = doYouWantToDownloadSearchDataDialogBuilder
					.create();
			doYouWantToDownloadSearchDataDialog.show();
			return;
		}

		// The query asks only for objects newer than the file's modification time, ordered by
		// quadtile.
		OsmQuery query = new OsmQuery(boundingBox.west,
				boundingBox.north, boundingBox.east,
				boundingBox.south);
		query.setInfoLevel(OsmQuery.InfoLevel.All);
		query.setMeta(false);
		query.setOutputFormat("json");
		query.setProvider(OsmQuery.Providers.OverPass_DE);
		query.setNewerThan(lastModified);
		query.setOrderByQuadtiles(true);
		final String queryString = query.toString();

		// Filled by the parser thread and copied by the Update button, always under its own lock.
		final HashSet<Tile> affectedTiles = new HashSet<Tile>();
		pd = createProgressDialog(ProgressDialog.STYLE_SPINNER);
		pd.setTitle(String.format("Checking map '%s' for update",
				displayName));
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(android.content.DialogInterface dialogInterface) {
				if (pd != null) {
					pd.dismiss();
					pd = null;
				}

				if (checkUpdateThread != null) {
					checkUpdateThread.interrupt();
				}
			};
		});

		pd.setButton("Update", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				if (pd != null) {
					pd.dismiss();
					pd = null;
				}

				if (checkUpdateThread != null) {
					checkUpdateThread.interrupt();
				}

				// The check is interrupted first; the tiles found up to that point are the ones
				// updated, copied under the lock the check thread adds them with.
				synchronized (affectedTiles) {
					startUpdateMap(boundingBox, osmFile.getAbsolutePath(),
							new HashSet<Tile>(affectedTiles), DownloadSearchData);
				}
			};
		});
		pd.setButton2("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				if (pd != null) {
					pd.cancel();
				}
			};
		});
		pd.setButton3("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				if (pd != null) {
					pd.dismiss();
					pd = null;
				}

				if (checkUpdateThread != null) {
					checkUpdateThread.interrupt();
				}
			};
		});
		// The listener hides all buttons on first show and is removed right after show, so a later
		// show from onResume does not hide the buttons the handler has revealed by then.
		pd.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialogInterface) {
				pd.setMessage("Checking for map update, please wait...");
				pd.setNote("Note: checking for map update will be continued in background, so you can switch to other activities or enjoy some ads below :)");
				pd.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(
						View.GONE);
				pd.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(
						View.GONE);
				pd.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(
						View.GONE);
			}
		});
		pd.show();
		pd.setOnShowListener(null);
		checkUpdateThread = new Thread() {
			public void run() {
				HttpURLConnection httpUrlConnection = null;
				BufferedInputStream in = null;
				boolean watcherStarted = false;
				ProgressInputStreamWatcher watcher = null;
				boolean hasFailure = false;
				Exception exception = null;
				// Node, way and relation counts are AtomicIntegers because the watcher's progress
				// callback reads them while the parser thread increments them.
				final AtomicInteger[] count = new AtomicInteger[3];
				for (int i = 0; i < count.length; i++) {
					count[i] = new AtomicInteger();
				}

				try {
					URL url = new URL(queryString);
					URLConnection urlConnection = url.openConnection();
					if (urlConnection instanceof HttpURLConnection) {
						httpUrlConnection = (HttpURLConnection) urlConnection;
					}

					in = new BufferedInputStream(
							urlConnection.getInputStream());

					if (isInterrupted())
						return;

					OsmJsonStreamParser parser = new OsmJsonStreamParser();
					parser.setHandler(new OsmJsonStreamParser.Handler() {
						@Override
						public boolean onNode(
								long id,
								double lat,
								double lon,
								Map<String, String> tags) {
							// Each changed node marks the tile containing it at every zoom level
							// from 0 to 16, 17 tiles per node. The set drops repeats, so nearby
							// nodes share most of their entries.
							synchronized (affectedTiles) {
								for (int i = 0; i <= 16; i++) {
									affectedTiles.add(Tile
											.fromCoordinates(lat, lon, i));
								}
							}

							count[0].incrementAndGet();
							return !isInterrupted();
						}

						@Override
						public boolean onWay(
								long id,
								List<Long> nodeIds,
								Map<String, String> tags) {
							count[1].incrementAndGet();
							return !isInterrupted();
						}

						@Override
						public boolean onRelation(
								long id,
								ArrayList<RelationMember> members,
								Map<String, String> tags) {
							count[2].incrementAndGet();
							return !isInterrupted();
						}
					});

					final ProgressInputStream pis = new ProgressInputStream(
							in);
					watcher = new ProgressInputStreamWatcher(
							pis);
					// The watcher reports progress on its own schedule, each time sending the
					// bytes read and the current counts as a response that is not yet completed.
					watcher.setListener(new ProgressInputStreamWatcher.IProgressListener() {
						@Override
						public void onProgress(int bytesRead) {
							CheckMapUpdateResponse info = new CheckMapUpdateResponse(
									pis.getBytesRead(), count[0].get(),
									count[1].get(), count[2].get(), false);
							handler.sendMessage(handler
									.obtainMessage(
											OfflineMap.CHECK_MAP_UPDATE_PROGRESS_UPDATED, info));
						}
					});
					watcherStarted = true;
					watcher.start();

					parser.parse(pis);

					CheckMapUpdateResponse info = new CheckMapUpdateResponse(
							pis.getBytesRead(), count[0].get(),
							count[1].get(), count[2].get(), true);
					// The final response is skipped when the check was interrupted, for example by
					// Update, Cancel or Close.
					if (!Thread.currentThread().isInterrupted()) {
						handler.sendMessage(handler
								.obtainMessage(
										OfflineMap.CHECK_MAP_UPDATE_PROGRESS_UPDATED,
										info));
					}
				} catch (InterruptedIOException ex) {
					Log.w(tag, String.format(
							"checking for map update interrupted: %s",
							ex.getMessage()));
				} catch (IOException ex) {
					hasFailure = true;
					exception = ex;
					Log.e(tag, String.format(
							"checking for map update failed: %s",
							ex.getMessage()));
				} finally {
					if (watcherStarted) {
						watcher.stop();
					}

					if (hasFailure) {
						handler.sendMessage(handler
								.obtainMessage(OfflineMap.CHECK_MAP_UPDATE_PROGRESS_UPDATED,
										new CheckMapUpdateResponse(exception)));
					}

					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					if (httpUrlConnection != null) {
						httpUrlConnection.disconnect();
					}
				}
			}
		};
		checkUpdateThread.start();
	}

	/**
	 * Starts a map update in the service. Tiles for zoom levels 0 to 16 over the map's box are
	 * always requested, with affectedTiles passed as the tiles to update and the update flag set.
	 * Search data is re-downloaded into the map file with the temp flag when updateFlags asks for
	 * it. affectedTiles is null when this comes from the no-search-data prompt.
	 */
	private void startUpdateMap(@NotNull BoundingBox boundingBox,
			String mapFileName,
			HashSet<Tile> affectedTiles, int updateFlags) {
		String mapDisplayName = OsmMap.getDisplayName(new File(mapFileName));

		pd = createProgressDialog(ProgressDialog.STYLE_SPINNER);
		pd.setProgressBarVisibility(View.VISIBLE);
		pd.setTitle(String.format("Updating map '%s'", mapDisplayName));
		pd.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (pd != null) {
					pd.cancel();
				}
			}
		});
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (pd != null) {
					pd.dismiss();
					pd = null;
				}

				sendToService(Message.obtain(null, OfflineMapService.MSG_STOP_DOWNLOAD_MAP));
			}
		});
		pd.setPositiveButton("Close", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (pd != null) {
					pd.dismiss();
					pd = null;
				}
			}
		});
		pd.setNeutralButton("Close", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (pd != null) {
					pd.dismiss();
					pd = null;
				}
			}
		});
		// Hides the two Close buttons on first show and is removed right after, so a later show
		// from onResume leaves the buttons as they are.
		pd.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				pd.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(
						View.GONE);
				pd.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(
						View.GONE);
			}
		});
		pd.show();
		pd.setOnShowListener(null);

		OsmQuery query = new OsmQuery(boundingBox.west,
				boundingBox.north, boundingBox.east,
				boundingBox.south);
		query.setMeta(false);
		query.setOutputFormat("json");
		query.setInfoLevel(OsmQuery.InfoLevel.All);
		query.setProvider(OsmQuery.Providers.OverPass_DE);

		String queryString = query.toString();

		DownloadMapRequest downloadMapRequest = new DownloadMapRequest();

		if ((updateFlags & DownloadSearchData) == DownloadSearchData) {
			downloadMapRequest.osmDataRequest = new DownloadOsmDataRequest(
					queryString, mapFileName, true);
		}

		downloadMapRequest.tilesRequest = new DownloadMapTilesRequest(
				boundingBox.west, boundingBox.north,
				boundingBox.east, boundingBox.south, 0, 16, false);
		downloadMapRequest.tilesToUpdate = affectedTiles;
		downloadMapRequest.updateMap = true;

		sendToService(Message.obtain(null, OfflineMapService.MSG_DOWNLOAD_MAP, downloadMapRequest));
	}

	@Override
	public boolean onOptionsItemSelected(@NotNull MenuItem item) {
		Log.v(tag, "onOptionsItemSelected");
		final int itemId = item.getItemId();
		switch (itemId) {
		case R.id.download_map:
			final BoundingBox bbox = fromBoundingBoxE6(mapView
					.getBoundingBox());
			// Tiles are counted over zoom levels 0 to 16. Areas of 25,000 tiles or more get a size
			// estimate of 8 to 30 KiB per tile first; 40,000 tiles reads "312.5 M - 1.1 G". The
			// estimate uses long math because 250,000 times 30 KiB is about 7.7 billion bytes,
			// more than an int holds.
			int numTiles = MapUtils.countTilesForBoundingBox(bbox, 0, 16);

			if (!maybeShowMapTooBigDialog(numTiles)) {
				if (numTiles >= 25000) {
					final long minBytesRequired = numTiles * 8L * 1024L;
					final long maxBytesRequired = numTiles * 30L * 1024L;

					AlertDialog.Builder areYouSureDialog = new AlertDialog.Builder(
							this);
					areYouSureDialog.setTitle(String.format(
							"The area selected might take ~ %s - %s",
							humanReadableByteCount(minBytesRequired),
							humanReadableByteCount(maxBytesRequired)));
					areYouSureDialog.setMessage("Are you sure you want to download it?");
					areYouSureDialog.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface, int i) {
									showDownloadMapDialog(bbox);
								}
							});
					areYouSureDialog.setNegativeButton("No", null);

					areYouSureDialog.show();
				} else {
					showDownloadMapDialog(bbox);
				}
			}
			break;
		case R.id.update_map:
			startCheckForMapUpdate();
			break;
		case R.id.delete_map:
			showDeleteMapDialog(true);
			break;
		case R.id.download_map_tiles:
		// Both tile items share this path, and only the force variant asks the service to
		// re-download tiles that already exist.
		case R.id.force_download_map_tiles:
			final BoundingBox tilesArea = fromBoundingBoxE6(mapView
					.getBoundingBox());
			int tilesInArea = MapUtils.countTilesForBoundingBox(tilesArea, 0, 16);

			if (!maybeShowMapTooBigDialog(tilesInArea)) {
				if (tilesInArea >= 25000) {
					final long minBytesRequired = tilesInArea * 8L * 1024L;
					final long maxBytesRequired = tilesInArea * 30L * 1024L;

					AlertDialog.Builder areYouSureDialog = new AlertDialog.Builder(
							this);
					areYouSureDialog.setTitle(String.format(
							"The area selected might take ~ %s - %s",
							humanReadableByteCount(minBytesRequired),
							humanReadableByteCount(maxBytesRequired)));
					areYouSureDialog.setMessage("Are you sure you want to download it?");
					areYouSureDialog.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface, int i) {
									startDownloadMapTiles(tilesArea.west,
											tilesArea.north, tilesArea.east,
											tilesArea.south, tilesInArea,
											itemId == R.id.force_download_map_tiles);
								}
							});
					areYouSureDialog.setNegativeButton("No", null);

					areYouSureDialog.show();
				} else {
					startDownloadMapTiles(tilesArea.west, tilesArea.north,
							tilesArea.east, tilesArea.south, tilesInArea,
							itemId == R.id.force_download_map_tiles);
				}
			}
			break;
		case R.id.delete_map_tiles:
			showDeleteMapTilesDialog(
					fromBoundingBoxE6(mapView.getBoundingBox()),
					"Delete map tiles",
					"Do you want to delete map tiles for the visible area?");
			break;

		case R.id.download_osm_data: {
			// Prefills the name with the map covering the map center, or else with the last typed
			// name. An existing map with the same name is deleted only after the user agrees and
			// any search is stopped.
			final EditText input = new EditText(this);

			input.setHint("Type a name for the saved area (optional)");

			File osmFile = OsmMap.getOsmFileForGeoPoint(mapView.getMapCenter());
			if (osmFile != null) {
				input.setText(OsmMap.getDisplayName(osmFile));
			} else {
				input.setText(lastTypedMapName);
			}

			final BoundingBoxE6 boundingBoxE6 = mapView.getBoundingBox();
			final BoundingBox boundingBox = fromBoundingBoxE6(boundingBoxE6);

			new AlertDialog.Builder(this)
					.setTitle("OfflineMap")
					.setMessage(
							"You are going to download and save search data for visible area")
					.setView(input)
					.setPositiveButton("Continue",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface,
										int whichButton) {
									Editable name = input.getText();
									lastTypedMapName = name.toString();

									String mapName = name.toString();
									if (mapName.equals("")) {
										mapName = "default map";
									}

									final String finalMapName = mapName;
									final File osmDataFile = OsmMap
											.findMapByDisplayName(mapName);

									if (osmDataFile != null) {
										AlertDialog dialog = new AlertDialog.Builder(
												OfflineMap.this)
												.setTitle("OfflineMap")
												.setMessage(
														"Map with such a name is already exists. Do you want to overwrite it?")
												.setPositiveButton(
														"Yes",
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialogInterface,
																	int i) {
																try {
																	stopSearcher(true);
																	deleteMap(osmDataFile);
																} catch (Exception ex) {
																	Log.e(tag,
																			String.format(
																					"couldn't delete file %s: %s",
																					osmDataFile
																							.getAbsolutePath(),
																					ex.getMessage()));
																}

																startDownloadOsmData(
																		finalMapName,
																		boundingBox,
																		false);
															}
														})
												.setNegativeButton("No", null)
												.create();
										dialog.show();
									} else {
										startDownloadOsmData(mapName,
												boundingBox, false);
									}
								}
							}).show();
			break;
		}
		case R.id.delete_osm_data:
			showDeleteMapDialog(false);
			break;
		case R.id.online_search:
		case R.id.show_hide_pubs:
		case R.id.search_by_name:
		case R.id.search_by_type:
		case R.id.search_by_addr:
		case R.id.search_by_tag:
		case R.id.show_hide_tourism:
		case R.id.show_hide_wiki: {
			// Type is the starting value; every listed item then sets its own type.
			SearchType searchType = SearchType.Type;
			if (itemId == R.id.show_hide_pubs) {
				searchType = SearchType.Drinking;
			} else if (itemId == R.id.show_hide_tourism) {
				searchType = SearchType.Touristic;
			} else if (itemId == R.id.search_by_name) {
				searchType = SearchType.Name;
			} else if (itemId == R.id.search_by_type) {
				searchType = SearchType.Type;
			} else if (itemId == R.id.search_by_tag) {
				searchType = SearchType.Tag;
			} else if (itemId == R.id.search_by_addr) {
				searchType = SearchType.Address;
			} else if (itemId == R.id.show_hide_wiki) {
				searchType = SearchType.Wiki;
			} else if (itemId == R.id.online_search) {
				searchType = SearchType.Online;
			}

			boolean[] searchIn = new boolean[3];
			searchIn[0] = true; // nodes
			searchIn[1] = true; // ways
			searchIn[2] = false; // relations

			final SearchType finalSearchType = searchType;
			// Drinking, Touristic and Wiki need no query and start at once, searching nodes and
			// ways.
			if (searchType != SearchType.Name && searchType != SearchType.Type
					&& searchType != SearchType.Address
					&& searchType != SearchType.Tag
					&& searchType != SearchType.Online) {
				startSearchWithPromptToInterruptExistingOne(new SearchParameters(
						finalSearchType, searchIn, null));
				break;
			}

			AlertDialog.Builder searchDialog = new AlertDialog.Builder(this);
			searchDialog.setTitle("Search for");
			final EditText input;
			if (searchType == SearchType.Tag) {
				boolean[] lastSearchIn = loadLastSearchIn(searchType.toString());

				View view = getLayoutInflater().inflate(
						R.layout.searchbytagdialog, null);
				input = (EditText) view.findViewById(R.id.input);

				final CheckBox[] checkBoxes = new CheckBox[3];
				checkBoxes[0] = (CheckBox) view.findViewById(R.id.nodesCheckBox);
				checkBoxes[1] = (CheckBox) view.findViewById(R.id.waysCheckBox);
				checkBoxes[2] = (CheckBox) view
						.findViewById(R.id.relationsCheckBox);

				// The Tag dialog restores the last node/way/relation choice into both the
				// checkboxes and searchIn, which the checkbox listeners keep in step until Start
				// reads it.
				if (lastSearchIn != null) {
					for (int i = 0; i < checkBoxes.length; i++) {
						checkBoxes[i].setChecked(lastSearchIn[i]);
						searchIn[i] = lastSearchIn[i];
					}
				}

				for (CheckBox checkBox : checkBoxes) {
					final CheckBox thisCheckBox = checkBox;
					checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked == false) {
								boolean allUnchecked = true;
								for (CheckBox thatCheckBox : checkBoxes) {
									if (thatCheckBox.isChecked()) {
										allUnchecked = false;
									}
								}

								// The nested call for the re-check records it in searchIn, so
								// this call must not overwrite that with false.
								if (allUnchecked) {
									thisCheckBox.setChecked(true);
									return;
								}
							}

							for (int j = 0; j < checkBoxes.length; j++) {
								if (checkBoxes[j] == thisCheckBox) {
									searchIn[j] = isChecked;
								}
							}
						}
					});
				}

				searchDialog.setView(view);
			} else {
				input = new EditText(this);
				searchDialog.setView(input);
			}

			// The last query for this type prefills the input.
			String lastSearch = loadLastSearch(searchType.toString());
			if (lastSearch != null && lastSearch.length() != 0) {
				input.setText(lastSearch);
			}
			searchDialog.setPositiveButton("Start",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							Editable editable = input.getText();
							startSearchWithPromptToInterruptExistingOne(new SearchParameters(
									finalSearchType, searchIn, editable
											.toString()));
						}
					});
			searchDialog.setNegativeButton("Cancel", null);

			searchDialog.show();
			break;
		}
		case R.id.select_osm_file:
			// Lists the data files with their modification dates; selecting one opens it and
			// centers the map on it. With no files, offers to download a map for the visible area
			// instead.
			clearOverlay();

			File centerOsmFile = OsmMap.getOsmFileForGeoPoint(mapView.getMapCenter());
			File[] osmDataFiles = OsmMap.getOsmDataFiles();
			if (osmDataFiles.length == 0) {
				new AlertDialog.Builder(this)
						.setTitle("OfflineMap")
						.setMessage(
								"You don't have any maps data files. Do you want to download map for visible area?")
						.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										int numTiles = MapUtils
												.countTilesForBoundingBox(
														fromBoundingBoxE6(mapView
																.getBoundingBox()),
														0, 16);
										if (!maybeShowMapTooBigDialog(numTiles)) {
											showDownloadMapDialog(fromBoundingBoxE6(mapView
													.getBoundingBox()));
										}
									}
								}).setNegativeButton("No", null).create()
						.show();
				break;
			}

			final String[] osmDataFileNames = new String[osmDataFiles.length];
			for (int i = 0; i < osmDataFiles.length; i++) {
				osmDataFileNames[i] = OsmMap.getDisplayName(osmDataFiles[i])
						+ String.format(" (%s)", (new SimpleDateFormat(
								"MMM dd, yyyy")).format(new Date(
								osmDataFiles[i].lastModified())));
			}

			final ListView osmDataFilesListView = new ListView(this);
			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_list_item_1,
					android.R.id.text1, osmDataFileNames);

			osmDataFilesListView.setAdapter(adapter);
			AlertDialog.Builder osmDataFileSelectorBuilder = new AlertDialog.Builder(
					this).setTitle("Please, select search data file");
			osmDataFileSelectorBuilder.setView(osmDataFilesListView);
			// The Cancel button is added only when some map covers the current center.
			if (centerOsmFile != null) {
				osmDataFileSelectorBuilder.setPositiveButton("Cancel", null);
			}

			final AlertDialog osmDataFileSelectorDialog = osmDataFileSelectorBuilder
					.create();
			osmDataFilesListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapterView,
								View view, int position, long id) {
							File fileToOpen = osmDataFiles[position];
							osmDataFileSelectorDialog.hide();

							selectMap(fileToOpen, true);
						}
					});
			osmDataFileSelectorDialog.show();
			break;
		case R.id.show_by_coordinate:
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle("Please, type coordinates");

			LayoutInflater inflater = LayoutInflater.from(this);
			final View view = inflater.inflate(
					R.layout.searchbycoordinates, null);
			dialogBuilder.setView(view);
			dialogBuilder.setPositiveButton("Show",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface,
								int i) {
							EditText latView = (EditText) view
									.findViewById(R.id.lat);
							EditText lonView = (EditText) view
									.findViewById(R.id.lon);
							CheckBox centerOnView = (CheckBox) view
									.findViewById(R.id.centerOnCoordinates);

							org.osmdroid.util.GeoPoint coordinates = null;
							// Whole numbers are read as E6 units and decimals as degrees:
							// "52520000" and "52.52" both give 52.52 degrees, while "52" gives
							// 0.000052 degrees. Input that parses neither way shows "Incorrect
							// position".
							try {
								int latE6 = Integer.parseInt(String
										.valueOf(latView.getText()));
								int lonE6 = Integer.parseInt(String
										.valueOf(lonView.getText()));
								coordinates = new org.osmdroid.util.GeoPoint(latE6,
										lonE6);
							} catch (NumberFormatException e) {
								try {
									double latE6 = Double.parseDouble(String
											.valueOf(latView.getText()));
									double lonE6 = Double.parseDouble(String
											.valueOf(lonView.getText()));
									coordinates = new org.osmdroid.util.GeoPoint(
											latE6, lonE6);
								} catch (NumberFormatException e2) {

								}
							}

							if (coordinates != null) {
								clearOverlay();
								if (centerOnView.isChecked()) {
									mapView.getController().setCenter(
											coordinates);
								}

								String stringLat = String.format("%2.4f",
										coordinates.getLatitudeE6() / 1e6);
								String stringLon = String.format("%2.4f",
										coordinates.getLongitudeE6() / 1e6);

								addOverlayItem(
										coordinates,
										String.format(
												"lat: %s, lon: %s",
												stringLat, stringLon), "", null, null);
							} else {
								Toast.makeText(OfflineMap.this,
										"Incorrect position", 2000).show();
							}
						}
					});
			dialogBuilder.setNegativeButton("Cancel", null);
			AlertDialog dialog = dialogBuilder.create();
			dialog.show();

			break;
		case R.id.feedback:
			try {
				Intent sendIntent = new Intent("android.intent.action.SENDTO");
				sendIntent.setType("text/plain");
				sendIntent.putExtra("android.intent.extra.SUBJECT", "Feedback");
				sendIntent.putExtra("android.intent.extra.TEXT", "Hi!");

				Uri uri = Uri
						.parse("mailto:feedback@mailbox.example");

				sendIntent.setType("message/rfc822");
				sendIntent.setData(uri);
				sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(Intent.createChooser(sendIntent, "email feedback"));
			} catch (Exception e) {
				Toast.makeText(this, "Couldn't send feedback", 2000).show();
			}
			break;
		case R.id.help:
			tracker.send(new HitBuilders.EventBuilder().setCategory("Help")
					.setAction("Open").build());

			// Help loads the bundled HTML page and swaps the map layout for the help layout until
			// the close button swaps them back.
			helpView.loadUrl("file:///android_asset/help.html");
			mainLayout.setVisibility(View.GONE);
			helpLayout.setVisibility(View.VISIBLE);
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Offers to delete the tiles inside boundingBox, with an option to shrink the tiles database
	 * afterwards, and sends the request to the service while a progress dialog tracks it.
	 */
	private void showDeleteMapTilesDialog(@NotNull final BoundingBox boundingBox,
			final String titleText, final String messageText) {
		AlertDialog.Builder deleteMapTilesDialogBuilder = new AlertDialog.Builder(this);
		LinearLayout vertical = new LinearLayout(this);
		vertical.setOrientation(LinearLayout.VERTICAL);
		vertical.setPadding(dipToPx(3), dipToPx(9), dipToPx(1), dipToPx(3));

		TextView message = new TextView(this);
		message.setPadding(dipToPx(14), dipToPx(2), dipToPx(10), dipToPx(12));
		message.setText(messageText);

		LinearLayout horizontal = new LinearLayout(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 0, 0);

		horizontal.setLayoutParams(params);
		horizontal.setOrientation(LinearLayout.HORIZONTAL);
		horizontal.setPadding(dipToPx(14), dipToPx(2), dipToPx(10), dipToPx(4));

		final CheckBox shrinkTilesDatabase = new CheckBox(this);
		shrinkTilesDatabase.setTextAppearance(this, android.R.style.TextAppearance_Small);
		shrinkTilesDatabase.setText("Shrink tiles database");
		shrinkTilesDatabase.setChecked(true);
		horizontal.addView(shrinkTilesDatabase);

		vertical.addView(message);
		vertical.addView(horizontal);

		deleteMapTilesDialogBuilder.setView(vertical);
		deleteMapTilesDialogBuilder.setTitle(titleText);

		deleteMapTilesDialogBuilder.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						pd = createProgressDialog(ProgressDialog.STYLE_SPINNER);
						// Back cannot dismiss the deletion dialog. Its Cancel button calls cancel,
						// whose listener asks the service to stop and clears pd.
						pd.setCancelable(false);
						pd.setTitle("Delete tiles");
						pd.setNoteVisibility(View.GONE);
						pd.setMessage("Please wait, deleting tiles might take some time...");
						pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								sendToService(Message.obtain(null, OfflineMapService.MSG_STOP_DELETE_TILES, null));
								pd = null;
							}
						});
						pd.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										if (pd != null) {
											pd.cancel();
										}
									}
								});
						pd.show();

						// The request carries the box edges in E6 as west, north, east and south,
						// a 0, and the shrink choice.
						sendToService(Message.obtain(null, OfflineMapService.MSG_DELETE_TILES,
								new DeleteMapTilesRequest(
										boundingBox.getWestE6(),
										boundingBox.getNorthE6(),
										boundingBox.getEastE6(),
										boundingBox.getSouthE6(),
										0,
										shrinkTilesDatabase.isChecked())));
					}
				});
		deleteMapTilesDialogBuilder.setNegativeButton("No", null);
		deleteMapTilesDialogBuilder.create().show();
	}

	/**
	 * Lets the user pick a data file to delete. The delete-map menu item passes true, which
	 * afterwards offers to delete the file's tiles too; the delete-search-data item passes false,
	 * which only shows a toast.
	 */
	private void showDeleteMapDialog(final boolean asktoDeleteRelatedTiles) {
		final File[] osmDataFiles = OsmMap.getOsmDataFiles();
		if (osmDataFiles.length == 0) {
			new AlertDialog.Builder(this)
					.setTitle("OfflineMap")
					.setMessage("You don't have any search data files to delete.")
					.setPositiveButton("Continue", null).create().show();
		} else {
			String[] osmDataFileNames = new String[osmDataFiles.length];
			for (int i = 0; i < osmDataFiles.length; i++) {
				osmDataFileNames[i] = OsmMap.getDisplayName(osmDataFiles[i]);
			}

			final ListView osmDataFilesListView = new ListView(this);
			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_list_item_1,
					android.R.id.text1, osmDataFileNames);

			osmDataFilesListView.setAdapter(adapter);
			final AlertDialog deleteOsmDataFileDialog = new AlertDialog.Builder(
					this).setTitle("Please, select map to delete")
					.setView(osmDataFilesListView).create();
			osmDataFilesListView
					.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapterView,
								View view, int position, long id) {
							// The box is read before the file is deleted and, when related tiles
							// are wanted, is offered for tile deletion afterwards. A failed delete
							// shows nothing, and the list dialog is hidden either way.
							File selectedFile = osmDataFiles[position];
							BoundingBox box = OsmMap
									.getBoundingBoxFromOsmFile(selectedFile);
							try {
								if (deleteMap(selectedFile)) {
									if (asktoDeleteRelatedTiles && box != null) {
										showDeleteMapTilesDialog(
												box,
												"Map has been deleted",
												"Do you want to delete related map tiles? (might take some time)");
									} else {
										Toast.makeText(OfflineMap.this,
												"Search data deleted",
												1000).show();
									}
								}
							} catch (Exception ex) {
								Log.e(tag, String.format(
										"couldn't delete file %s: %s",
										selectedFile.getAbsolutePath(),
										ex.getMessage()));
							}

							deleteOsmDataFileDialog.hide();
						}
					});

			deleteOsmDataFileDialog.show();
		}
	}

	/**
	 * Closes the open storage before replacing it and toasts the new map's display name. With
	 * navigateToMapCenter, the map moves to the center read from the file, if one can be read.
	 */
	private void selectMap(OsmDataStorage storage, boolean navigateToMapCenter) {
		if (osmDataStorage != null) {
			osmDataStorage.close();
		}

		osmDataStorage = storage;
		if (navigateToMapCenter) {
			IGeoPoint center = OsmMap.getGeoPointFromOsmFile(new File(
					osmDataStorage.getPath()));
			if (center != null) {
				mapView.getController().setCenter(center);
			}
		}

		String toastText = String.format("picked map '%s'",
				OsmMap.getDisplayName(new File(osmDataStorage.getPath())));
		Toast.makeText(this, toastText, 8000).show();
	}

	/**
	 * Opens a new storage on the file's absolute path and selects it.
	 */
	private void selectMap(@NotNull File selectedFile, boolean navigateToMapCenter) {
		selectMap(
				new OsmDataStorage(this, selectedFile.getAbsolutePath()),
				navigateToMapCenter);
	}

	/**
	 * Picks the largest power of 1024 from 6 down to 1 that bytes strictly exceeds and prints one
	 * decimal: 1536 gives "1.5 K" and 5,000,000 gives "4.8 M". 1024 itself, or anything smaller,
	 * prints as the raw number.
	 */
	public String humanReadableByteCount(long bytes) {
		for (int i = 6; i > 0; i--) {
			double step = Math.pow(1024, i);
			if (bytes > step)
				return String.format("%3.1f %s", bytes / step, UNIT_PREFIXES[i]);
		}

		return Long.toString(bytes);
	}

	/**
	 * Deletes the SQLite journal files ("...-journal") left in the maps folder by an interrupted
	 * write, off the UI thread.
	 */
	class JournalFilesCleaner extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			File[] files = new File(OsmMap.getOsmDataPath()).listFiles();
			if (files != null) {
				for (File file : files) {
					if (isCancelled())
						break;
					if (file.getName().endsWith("-journal") && !file.delete())
						Log.w(tag, "cannot delete " + file.getName());
				}
			}
			return null;
		}
	}
}
