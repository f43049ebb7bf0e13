/*
 * Tests the trek and POI details screens against JSON files written into the app folder. It checks
 * what each text view shows, which parts hide, the error panel for missing data, and the trace or
 * marker file that each screen's menu returns through a content URI. Every screen is run through
 * its full lifecycle, and the main looper is idled so that work posted to it finishes.
 */
package com.at.ewalk.plugin.ign.activity;

import static com.at.ewalk.plugin.ign.R.id.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.commonsware.cwac.provider.StreamProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import common.util.AppDirUtils;

@RunWith(RobolectricTestRunner.class)
public class DetailsActivitiesTest {
	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void createProvider() throws Exception {
		// FileProvider keeps an earlier test's app folder in a static map
		Field cache = FileProvider.class.getDeclaredField("sCache");
		// The field is private, so reflection has to open it before reading.
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		// Android creates providers as the app starts, Robolectric does not
		Robolectric.buildContentProvider(StreamProvider.class).create();
	}

	File write(String path, String text) throws Exception {
		File file = new File(AppDirUtils.getAppDir(app), path);
		file.getParentFile().mkdirs();
		// Single quotes become double quotes, so the tests can write JSON inside Java strings
		// without escapes; the file's folders are made first.
		Files.write(file.toPath(), text.replace('\'', '"').getBytes("UTF-8"));
		return file;
	}

	void photo(String path) throws Exception {
		// Writes an empty file, then fills it with a 60 by 40 JPEG so image views have a real
		// picture to decode.
		try (FileOutputStream out = new FileOutputStream(write(path, ""))) {
			Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	<T extends Activity> T start(Class<T> type, String extra, String id) {
		// The id goes in under the screen's own extra key, trek-id or poi-id.
		T screen = Robolectric.buildActivity(type, new Intent(app, type).putExtra(extra, id)).setup().get();
		ShadowLooper.idleMainLooper();
		return screen;
	}

	Activity trek(String fields, String address) throws Exception {
		write("treks/1/trek.json", "{'id':'1'" + fields + "}");
		// The address comes from a separate trek_pois.json entry with the same id, 1.
		write("trek_pois.json", "[{'id':'1','address':" + address + "}]");
		return start(TrekDetailsActivity.class, "trek-id", "1");
	}

	Activity poi(String fields) throws Exception {
		write("pois/7/poi.json", "{'id':'7'" + fields + "}");
		return start(PoiDetailsActivity.class, "poi-id", "7");
	}

	String texts(View view, int... ids) {
		String all = "";
		// Each text is added with a leading space, and substring(1) drops the first one, so at
		// least one id must be given.
		for (int id : ids) {
			all += " " + ((TextView) view.findViewById(id)).getText();
		}
		return all.substring(1);
	}

	String texts(Activity screen, int... ids) {
		return texts(screen.getWindow().getDecorView(), ids);
	}

	boolean shown(Activity screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	boolean showsError(Activity screen) {
		// Requires the error text to be shown and the details layout hidden; trek screens are
		// checked with the same two ids.
		return shown(screen, loading_error_textview) && !shown(screen, poi_details_linearlayout);
	}

	RecyclerView list(Activity screen, int id) {
		return (RecyclerView) screen.findViewById(id);
	}

	boolean drawn(Activity screen, int id) {
		return ((ImageView) screen.findViewById(id)).getDrawable() != null;
	}

	/** Picks the item: the result's flags, is-kmz-file, action, name and file size; null if none. */
	String pick(Activity screen, int item) throws Exception {
		// Returns null when the menu item sets no result. Otherwise the screen must finish with
		// RESULT_OK, and the returned URI must answer a query whose second column is the file
		// size.
		shadowOf(screen).clickMenuItem(item);
		Intent result = shadowOf(screen).getResultIntent();
		assertEquals(result != null, screen.isFinishing());
		if (result == null) {
			return null;
		}
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		try (Cursor cursor = app.getContentResolver().query(result.getData(), null, null, null, null)) {
			cursor.moveToFirst();
			return result.getFlags() + " " + result.getBooleanExtra("is-kmz-file", true) + " " + result.getAction() + " "
					+ result.getStringExtra("name") + ":" + cursor.getLong(1);
		}
	}

	@Test
	public void trekShowsTheSyncedTrek() throws Exception {
		photo("treks/1/photo.jpg");
		photo("treks/1/photos/a.jpg");
		photo("treks/1/steps/s1.jpg");
		Activity screen = trek(",'title':'Lakes','description':'Nice','distance':2500,'route_type':1,"
				+ "'min_altitude':200,'max_altitude':850.5,'positive_height_difference':700,'negative_height_difference':690,"
				+ "'accessible_to_disabled_persons':true,'accessible_by_public_transport':false,'paid':true,'expiration_date':1700000000000,"
				+ "'durations_and_levels':[{'locomotion':'Walk','duration':150,'level':'Easy'}],"
				+ "'steps':[{'id':'s1','title':'Bridge'}]",
				"{'city':{'name':'Lyon'},'region':'Rhone'}");
		// A distance of 2500 m shows as 2.5 km, route type 1 as Loop and the three booleans as
		// Yes, No, Yes; the address joins city and region with a comma.
		assertEquals("Lakes Lyon, Rhone Nice 2.5 km Loop 200 850.5 700 690 Yes No Yes", texts(screen, title_textview,
				details_textview, description_textview, distance_textview, distance_unit_textview,
				route_type_textview, min_altitude_textview, max_altitude_textview,
				positive_height_difference_textview, negative_height_difference_textview,
				is_accessible_to_disabled_persons_textview, is_accessible_by_public_transport_textview, is_paid_textview));
		assertTrue(drawn(screen, imageview) && drawn(screen, route_type_imageview));
		// Only one photo is listed, although two pictures sit in the trek folder: photo.jpg is not
		// counted.
		assertEquals(1, list(screen, photos_recyclerview).getAdapter().getItemCount());
		// 2023-11-14 22:13 UTC
		assertTrue(texts(screen, expiration_date_textview).matches("2023-11-1[45] ..:.."));
		// A duration of 150 minutes shows as 2 h 30.
		assertEquals("Walk 2 h 30 Easy", texts(list(screen, duration_and_level_recyclerview).getChildAt(0),
				locomotion_textview, duration_textview, level_textview));
		View step = list(screen, steps_recyclerview).getChildAt(0);
		assertEquals("1. Bridge", texts(step, step_title_textview));
		assertTrue(step.findViewById(step_imageview).isShown());
	}

	@Test
	public void trekDisplayRules() throws Exception {
		Activity screen = trek(",'distance':850,'paid':false,'expiration_date':1", "{'city':{'name':'Lyon'}}");
		// A distance of 850 m stays in metres, and an address without a region shows only the
		// city.
		assertEquals("850 m Lyon", texts(screen, distance_textview, distance_unit_textview, details_textview));
		// Across these three screens, no expiration date shows: first paid is false, then paid is
		// true but there is no date, then there is a date but no paid flag.
		assertFalse(shown(screen, expiration_date_linearlayout));
		screen = trek(",'paid':true", "{'region':'Rhone'}");
		assertEquals("Rhone", texts(screen, details_textview));
		assertFalse(shown(screen, expiration_date_linearlayout));
		screen = trek(",'expiration_date':1", "{'city':{'name':''},'region':''}");
		assertFalse(shown(screen, details_textview));
		// Unknown accessibility and paid flags show as ?, and a blank city and region hide the
		// address line.
		assertEquals("? ? ?", texts(screen, is_accessible_to_disabled_persons_textview,
				is_accessible_by_public_transport_textview, is_paid_textview));
		assertFalse(shown(screen, expiration_date_linearlayout));

		write("trek_pois.json", "[]");
		// Trek 1 has no address entry and trek 2 has no files at all; both screens show the error.
		assertTrue(showsError(start(TrekDetailsActivity.class, "trek-id", "1")));
		assertTrue(showsError(start(TrekDetailsActivity.class, "trek-id", "2")));
	}

	@Test
	public void showTraceReturnsItOrNothingWhenMissing() throws Exception {
		File trace = write("treks/1/trace.kml", "<kml/>");
		// The result grants read access, is-kmz-file is false, and the size 6 is the length of
		// <kml/>.
		assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION + " false com.at.ewalk.plugin.ign.ACTION_RETURN_TREK trace.kml:6",
				pick(trek("", "{}"), trek_details_activity_menu_action_show_trace_on_map));
		trace.delete();
		// Without the trace file, the menu item returns nothing and the screen stays open.
		assertNull(pick(trek("", "{}"), trek_details_activity_menu_action_show_trace_on_map));
	}

	@Test
	public void poiShowsTheSyncedPoi() throws Exception {
		photo("pois/7/photo.jpg");
		photo("pois/7/photos/a.jpg");
		Activity screen = poi(",'name':'Church','address':{'street':{'name':'Main St'},'city':'Lyon'},"
				+ "'altitude':312.5,'description':'Old'");
		// The POI address joins the street name and the city with a comma, and the altitude shows
		// unchanged.
		assertEquals("Church Main St, Lyon 312.5 Old", texts(screen, title_textview, details_textview,
				altitude_textview, description_textview));
		assertTrue(drawn(screen, imageview));
		assertEquals(1, list(screen, photos_recyclerview).getAdapter().getItemCount());
	}

	@Test
	public void poiDisplayRules() throws Exception {
		Activity screen = poi(",'address':{'street':{'name':'Main St'}}");
		// With no altitude, the field shows -.
		assertEquals("Main St -", texts(screen, details_textview, altitude_textview));
		assertEquals("Lyon", texts(poi(",'address':{'city':'Lyon'}"), details_textview));
		assertFalse(shown(poi(""), details_textview));
		// POI 8 has no file, so the error shows.
		assertTrue(showsError(start(PoiDetailsActivity.class, "poi-id", "8")));
	}

	@Test
	public void showPositionReturnsTheMarkerButNotOutsidePois() throws Exception {
		write("pois/7/marker.kml", "<kml>7</kml>");
		// The size 12 is the length of <kml>7</kml>.
		assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION + " false com.at.ewalk.plugin.ign.ACTION_RETURN_POI marker.kml:12",
				pick(poi(""), poi_details_activity_menu_action_show_position_on_map));
		write("treks/1/marker.kml", "<kml/>");
		// An id that climbs out of the pois folder gets no result, even though a marker.kml exists
		// at the path it points to.
		assertNull(pick(start(PoiDetailsActivity.class, "poi-id", "../treks/1"),
				poi_details_activity_menu_action_show_position_on_map));
	}
}
