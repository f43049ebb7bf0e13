/*
 * Drives the plug-in's content provider through a ContentResolver, pretending to be a calling host
 * app. setUp points the app at a stub server, turns off trek features and gives the plug-in the
 * same signature as the dev host, so calls pass the caller check by default. The helpers turn
 * paths into provider URIs, build values from key and value pairs, and read one column or the last
 * blob out of a cursor. The tests cover the caller check, plugin info, capabilities, online and
 * offline map sources with their tiles, bulk-download sessions, sync on the internet event, and
 * the menu items.
 */
package com.at.ewalk.plugin.ign.contentprovider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.at.ewalk.plugin.ign.R;
import com.at.ewalk.plugin.ign.data.PluginFeatures;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import common.util.AppDirUtils;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PluginContentProviderTest {
	static final int HOST = 10123;
	@Rule public TemporaryFolder data = new TemporaryFolder();
	StubServer server;
	Application app;
	ContentResolver resolver;
	int minVersion;

	@Before
	public void setUp() throws Exception {
		server = new StubServer(data.getRoot());
		app = RuntimeEnvironment.getApplication();
		server.pointAppAt(app);
		PluginFeatures.setTrekEnabled(app, false);
		resolver = app.getContentResolver();
		minVersion = app.getResources().getInteger(R.integer.min_ewalk_version);
		// a development host is signed with the plug-in's key
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("0102")};
		caller("com.at.ewalk.dev", minVersion);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Installs the package, binds it to uid 10123 and makes that uid the caller of the next binder
	 * call. Calling this again for another package moves the uid over to that package.
	 */
	void caller(String packageName, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = versionCode;
		info.signatures = new Signature[]{new Signature("0102")};
		shadowOf(app.getPackageManager()).installPackage(info);
		shadowOf(app.getPackageManager()).setPackagesForUid(HOST, packageName);
		ShadowBinder.setCallingUid(HOST);
	}

	static Uri uri(String path) {
		return Uri.parse("content://com.at.ewalk.plugin.ign/" + path);
	}

	/**
	 * Arguments alternate between key and value. An odd count throws
	 * ArrayIndexOutOfBoundsException because the last key has no value.
	 */
	static ContentValues values(Object... kv) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < kv.length; i += 2)
			values.putObject((String) kv[i], kv[i + 1]);
		return values;
	}

	Cursor query(String path, String selection, String... args) {
		// With no arguments, selectionArgs is passed as null rather than as an empty array.
		return resolver.query(uri(path), null, selection, args.length == 0 ? null : args, null);
	}

	int update(String path, Object... kv) {
		return resolver.update(uri(path), values(kv), null, null);
	}

	/**
	 * Reads from the cursor's current position to the end, so the cursor is used up after this.
	 */
	static List<String> column(Cursor c, String name) {
		List<String> values = new ArrayList<>();
		while (c.moveToNext())
			values.add(c.getString(c.getColumnIndex(name)));
		return values;
	}

	/**
	 * Returns the blob in the last column of the first row. Tile and icon cursors keep their image
	 * data in that column.
	 */
	static byte[] first(Cursor c) {
		c.moveToFirst();
		return c.getBlob(c.getColumnCount() - 1);
	}

	long newMap() {
		return ContentUris.parseId(resolver.insert(uri("offline_map_source"), values("title", "Alps", "file_type", "mbtiles")));
	}

	void insertTiles(int... zxy) {
		for (int i = 0; i < zxy.length; i += 3)
			resolver.insert(uri("bulk_download_insert_tile"), values("zoom", zxy[i], "x", zxy[i + 1], "y", zxy[i + 2],
					"tile", new byte[]{(byte) zxy[i], (byte) zxy[i + 1], (byte) zxy[i + 2]}));
	}

	void stop(long existing, long created) {
		update("bulk_download_stop", "existing_offline_map_source_id", existing, "new_offline_map_source_id", created,
				"title", "Alps", "base_map_source", "{\"url_template\":\"https://t/{z}/{x}/{y}.png\"}");
	}

	String tileExists(String... zxy) {
		return column(query("bulk_download_does_tile_exists", null, zxy), "exists").get(0);
	}

	@Test
	public void callerCheckPassesOnlyTheDevHostFromMinVersion() {
		// The dev host at the minimum version sees both base map sources.
		assertEquals(2, query("base_map_source", null).getCount());
		caller("com.at.ewalk.dev", minVersion - 1);
		assertNull(query("base_map_source", null));
		caller("com.at.ewalk.dev", minVersion);
		// The right package at the right version is still refused once its signature no longer
		// matches the plug-in's.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.at.ewalk.dev").signatures = new Signature[]{new Signature("0304")};
		assertNull(query("base_map_source", null));
		// The free and pro hosts are refused even at a version above the minimum.
		for (String pkg : new String[]{"com.at.ewalk.free", "com.at.ewalk.pro"}) {
			caller(pkg, minVersion + 1);
			assertNull(query("offline_map_source", null));
		}
		// A uid with no package is refused on every operation: null from query and insert, -1 from
		// delete, 0 from update. The enabled flag also stays unchanged.
		ShadowBinder.setCallingUid(HOST + 1);
		assertNull(query("base_map_source", null));
		assertNull(query("plugin_info", "key = ?", "description"));
		assertNull(resolver.insert(uri("offline_map_source"), values("title", "Alps")));
		assertEquals(-1, resolver.delete(uri("offline_map_source"), null, null));
		assertEquals(0, update("plugin_info", "is_enabled", 0));
		assertTrue(PluginFeatures.isMapSourcesEnabled(app));
	}

	@Test
	public void pluginInfoInTheUsersLanguageAndItsEnabledState() {
		Locale.setDefault(Locale.FRENCH);
		assertEquals(Arrays.asList("Cartes IGN de la France"), column(query("plugin_info", "key = ?", "description"), "localized_value"));
		// Disabling through plugin_info clears the feature flag, and base map sources then come
		// back empty.
		assertEquals(1, update("plugin_info", "is_enabled", 0));
		assertFalse(PluginFeatures.isMapSourcesEnabled(app));
		assertEquals(0, query("base_map_source", null).getCount());
	}

	@Test
	public void capabilitiesFollowFeatures() {
		PluginFeatures.setTrekEnabled(app, true);
		// With treks enabled and no IGN id, all three map-source capabilities are listed along
		// with PICK_TREK. Once an id is set and map sources are disabled, the map entries go away
		// and SHARE_TREK appears.
		assertEquals(Arrays.asList("PROVIDE_BASE_MAP_SOURCES", "PROVIDE_OVERLAY_MAP_SOURCES", "PROVIDE_OFFLINE_MAP_SOURCES", "PICK_TREK"),
				column(query("plugin_capabilities", null), "value"));
		PluginFeatures.setIgnId(app, "u1");
		update("plugin_info", "is_enabled", 0);
		assertEquals(Arrays.asList("PICK_TREK", "SHARE_TREK"), column(query("plugin_capabilities", null), "value"));
	}

	@Test
	public void mapSourcesAllOrById() {
		// Only ids that exist are returned, so asking for 2 and 3 gives 2 alone.
		assertEquals(Arrays.asList("2"), column(query("base_map_source", "id_base_map_source in (2, 3)"), "id_base_map_source"));
		assertEquals(Arrays.asList("1"), column(query("base_map_source", "id_base_map_source = ?", "1"), "id_base_map_source"));
		assertEquals(Arrays.asList("Carte des pentes"), column(query("overlay_map_source", null), "name"));
		assertEquals(0, query("overlay_map_source", "id_overlay_map_source in (5)").getCount());
	}

	@Test
	public void offlineMapSourcesAndTheirFiles() throws Exception {
		String[] id = {String.valueOf(newMap())};
		assertEquals(1, resolver.update(uri("offline_map_source"), values("title", "Alpes"), "id_offline_map_source = ?", id));
		assertEquals(Arrays.asList("Alpes"), column(query("offline_map_source", null), "title"));
		// The map's file lives in the maps folder as map_<id>.mbtiles. Deleting the row must also
		// delete this file.
		File map = new File(AppDirUtils.getMapsDir(app), "map_" + id[0] + ".mbtiles");
		assertTrue(map.createNewFile());
		assertEquals(1, resolver.delete(uri("offline_map_source"), "id_offline_map_source = ?", id));
		assertFalse(map.exists());
		assertEquals(0, query("offline_map_source", null).getCount());
	}

	@Test
	public void tileSamplesAndOfflineTiles() {
		assertEquals(256, width(first(query("base_map_source_tile_sample", null, "1"))));
		assertEquals(256, width(first(query("overlay_map_source_tile_sample", null, "1"))));
		long id = newMap();
		update("bulk_download_start");
		// Tiles stored: zoom 2 at (1,1), (2,2) and (3,3), then zoom 3 at (0,0). The sample for
		// this map comes back as the zoom 2 tile at (2,2), and a lookup by 3, 0, 0 returns that
		// exact tile.
		insertTiles(2, 1, 1, 2, 2, 2, 2, 3, 3, 3, 0, 0);
		stop(-1, id);
		String map = String.valueOf(id);
		assertArrayEquals(new byte[]{2, 2, 2}, first(query("offline_map_source_tile_sample", null, map)));
		assertArrayEquals(new byte[]{3, 0, 0}, first(query("offline_map_source_tile", null, map, "3", "0", "0")));
		// The size reported is the length of the map's file in bytes, given as text.
		assertEquals(Arrays.asList("" + new File(AppDirUtils.getMapsDir(app), "map_" + id + ".mbtiles").length()),
				column(query("offline_map_source_size", null, map), "size"));
	}

	@Test
	public void internetAccessRefreshesMapSourcesAndSyncsTreks() throws Exception {
		Files.write(new File(data.getRoot(), "map_sources.json").toPath(),
				"{\"overlay_map_sources\":[{\"id\":2,\"name\":\"Cadastre\",\"url_template\":\"https://c/{z}/{x}/{y}.png\"}]}".getBytes());
		File trek = new File(data.getRoot(), "ign/users/u1/treks/5");
		trek.mkdirs();
		Files.write(new File(trek, "trek.json").toPath(), "{\"id\":\"5\",\"title\":\"Lac\"}".getBytes());
		Files.write(new File(trek, "trek_poi.json").toPath(), "{\"id\":\"5\",\"address\":{}}".getBytes());
		PluginFeatures.setTrekEnabled(app, true);
		PluginFeatures.setIgnId(app, "u1");
		update("event", "type", "INTERNET_ACCESS_ACQUIRED");
		// The refresh and the sync run in the background, so the test polls up to 100 × 100 ms =
		// 10 s. It stops waiting once the second overlay and trek 5 have both appeared.
		for (int i = 0; i < 100 && (query("overlay_map_source", null).getCount() < 2 || AppDirUtils.loadTrek(app, "5") == null); i++)
			Thread.sleep(100);
		// The overlay read from the server is added after the built-in one.
		assertEquals(Arrays.asList("Carte des pentes", "Cadastre"), column(query("overlay_map_source", null), "name"));
		assertEquals("Lac", AppDirUtils.loadTrek(app, "5").title);
	}

	@Test
	public void bulkDownloadMakesANewMapThenMergesIntoIt() {
		long id = newMap();
		update("bulk_download_start");
		insertTiles(1, 0, 0);
		assertEquals("1", tileExists("1", "0", "0"));
		assertEquals("0", tileExists("1", "0", "1"));
		// An INTERNET_ACCESS_ACQUIRED event keeps the downloaded tiles, but BEGIN_BULK_DOWNLOAD
		// clears them.
		update("event", "type", "INTERNET_ACCESS_ACQUIRED");
		assertEquals("1", tileExists("1", "0", "0"));
		update("event", "type", "BEGIN_BULK_DOWNLOAD");
		assertEquals("0", tileExists("1", "0", "0"));
		insertTiles(1, 0, 0);
		// Stopping with -1 as the existing id fills the new map from this download and removes
		// temp.mbtiles.
		stop(-1, id);
		assertFalse(new File(AppDirUtils.getMapsDir(app), "temp.mbtiles").exists());
		update("bulk_download_start");
		insertTiles(1, 1, 0);
		// Stopping with an existing id merges the second download into that map.
		stop(id, -1);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(AppDirUtils.getMapsDir(app) + "/map_" + id + ".mbtiles", null, SQLiteDatabase.OPEN_READONLY);
		// TMS rows: XYZ row 0 of zoom 1 is row 1
		assertEquals(Arrays.asList("0:1", "1:1"), column(db.rawQuery("select tile_column || ':' || tile_row as t from tiles order by 1", null), "t"));
		// Rows are sorted by name, so "format" (png) comes before "name" (Alps). The format comes
		// from the ".png" in the base source's URL template.
		assertEquals(Arrays.asList("png", "Alps"), column(db.rawQuery("select value from metadata where name in ('name', 'format') order by name", null), "value"));
		db.close();
	}

	@Test
	public void cancelKeepsTheDownloadOnlyForAnExistingMap() {
		File temp = new File(AppDirUtils.getMapsDir(app), "temp.mbtiles");
		update("bulk_download_start");
		insertTiles(1, 0, 0);
		// Cancelling with an existing map id keeps temp.mbtiles, while cancelling with -1 deletes
		// it.
		update("bulk_download_cancel", "existing_offline_map_source_id", 4L);
		assertTrue(temp.exists());
		update("bulk_download_cancel", "existing_offline_map_source_id", -1L);
		assertFalse(temp.exists());
	}

	@Test
	public void menuItemsGiveTitleAndPngIcon() {
		for (String item : new String[]{"pick_trek_menu_item", "share_trek_menu_item"}) {
			Cursor c = query(item, null);
			assertEquals(Arrays.asList("IGN Rando"), column(c, "title"));
			// The first four bytes must be the standard PNG signature.
			assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(first(c), 4));
		}
	}

	static int width(byte[] image) {
		return BitmapFactory.decodeByteArray(image, 0, image.length).getWidth();
	}
}
