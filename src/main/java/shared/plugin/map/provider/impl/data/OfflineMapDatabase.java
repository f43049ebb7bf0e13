/*
 * Keeps the plug-in's SQLite database behind one shared instance per application. getInstance
 * builds it, and onCreate makes the tables, seeds the plug-in info and loads the map sources from
 * the assets through saveMapSources, which also upserts later refreshes by id. The queries return
 * cursors that callers must close. Map-source queries come back empty when the plug-in's map
 * sources are disabled, and getOfflineMapSource turns an offline row into its file in the maps
 * folder.
 */
package shared.plugin.map.provider.impl.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.at.ewalk.plugin.ign.data.PluginFeatures;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import common.util.AppDirUtils;
import shared.plugin.map.core.model.source.MapSourceInfo;
import shared.plugin.map.core.model.source.OfflineMapSource;

/**
 * The plug-in's database: its info for the host app (PLUGIN_INFO, LOCALIZED_PLUGIN_INFO), its map
 * sources (BASE_MAP_SOURCE, OVERLAY_MAP_SOURCE, seeded from assets/map_sources.json) and the host's
 * offline maps (OFFLINE_MAP_SOURCE, each one file map_&lt;id&gt;.&lt;file_type&gt; in the maps folder).
 */
public class OfflineMapDatabase extends SQLiteOpenHelper {
	/**
	 * Set by getInstance and read by onCreate, queryMapSources and getOfflineMapSource, so
	 * getInstance has to run before any of them.
	 */
	public static Context appContext;
	private static OfflineMapDatabase instance;

	/** The database of the given context's application. */
	public static synchronized OfflineMapDatabase getInstance(Context context) {
		// A new helper is built when none exists or when the caller's application differs from the
		// one the current helper was made with; otherwise every caller shares the one helper.
		if (instance == null || appContext != context.getApplicationContext()) {
			appContext = context.getApplicationContext();
			instance = new OfflineMapDatabase(appContext);
		}
		return instance;
	}

	private OfflineMapDatabase(Context context) {
		super(context, "offline_maps.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE PLUGIN_INFO (id_plugin_info INTEGER PRIMARY KEY, key TEXT, value TEXT, is_enabled INTEGER)");
		db.execSQL("CREATE TABLE LOCALIZED_PLUGIN_INFO (id_plugin_info INTEGER, language TEXT, value TEXT)");
		for (String table : new String[]{"BASE_MAP_SOURCE", "OVERLAY_MAP_SOURCE"}) {
			// Both source tables share one layout. The key column takes the table's name,
			// id_base_map_source or id_overlay_map_source, and saveMapSources and queryMapSources
			// rebuild that name the same way.
			db.execSQL("CREATE TABLE " + table + " (id_" + table.toLowerCase() + " INTEGER PRIMARY KEY, name TEXT, "
					+ "url_template TEXT, min_zoom INTEGER, max_zoom INTEGER, attribution TEXT)");
		}
		// AUTOINCREMENT stops SQLite from giving a deleted row's id to a new row, so a new offline
		// map never takes the map_<id> file name of a removed one.
		db.execSQL("CREATE TABLE OFFLINE_MAP_SOURCE (id_offline_map_source INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "id_base_map_source INTEGER, title TEXT, file_type TEXT)");
		String info = "INSERT INTO PLUGIN_INFO (id_plugin_info, key, value, is_enabled) VALUES (?, ?, ?, ?)";
		db.execSQL(info, new Object[]{1, "name", "IGN", null});
		db.execSQL(info, new Object[]{2, "description", "IGN maps of France", null});
		db.execSQL(info, new Object[]{3, "is_enabled", null, 1});
		String localized = "INSERT INTO LOCALIZED_PLUGIN_INFO (id_plugin_info, language, value) VALUES (?, ?, ?)";
		db.execSQL(localized, new Object[]{2, "en", "IGN maps of France"});
		db.execSQL(localized, new Object[]{2, "fr", "Cartes IGN de la France"});
		// The \\A delimiter makes next() return the whole asset as one string.
		try (InputStream in = appContext.getAssets().open("map_sources.json")) {
			saveMapSources(db, new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()));
		} catch (IOException | JSONException e) {
			// A failure to read or parse the asset ends onCreate with an exception, so
			// SQLiteOpenHelper does not commit a database that lacks its sources.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Stores the map sources of {"base_map_sources": [...], "overlay_map_sources": [...]} (MapSourceInfo
	 * JSON), replacing those of the same id.
	 */
	public static void saveMapSources(SQLiteDatabase db, JSONObject sources) throws JSONException {
		for (String table : new String[]{"BASE_MAP_SOURCE", "OVERLAY_MAP_SOURCE"}) {
			// The JSON keys are the lower-cased table names plus s: base_map_sources and
			// overlay_map_sources. A missing key gives null, and that table is skipped.
			JSONArray array = sources.optJSONArray(table.toLowerCase() + "s");
			for (int i = 0; array != null && i < array.length(); i++) {
				// fromJson throws when url_template is missing, which stops the loop with the
				// earlier rows already written; a missing id is stored as 0.
				MapSourceInfo source = MapSourceInfo.fromJson(array.getJSONObject(i));
				ContentValues values = new ContentValues();
				values.put("id_" + table.toLowerCase(), source.id);
				values.put("name", source.name);
				values.put("url_template", source.urlTemplate);
				values.put("min_zoom", source.minZoom);
				values.put("max_zoom", source.maxZoom);
				values.put("attribution", source.attribution);
				db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
		}
	}

	public Cursor queryBaseMapSources(List<Long> filter, boolean enabledOnly) {
		return queryMapSources("BASE_MAP_SOURCE", filter, enabledOnly);
	}

	public Cursor queryOverlayMapSources(List<Long> filter, boolean enabledOnly) {
		return queryMapSources("OVERLAY_MAP_SOURCE", filter, enabledOnly);
	}

	/**
	 * The table's sources whose id is in the filter (all when it is null); none when enabledOnly and the
	 * plug-in's map sources are disabled.
	 */
	public Cursor queryMapSources(String table, List<Long> filter, boolean enabledOnly) {
		// Disabled sources become an empty filter, which builds IN () with no arguments and so
		// matches no row.
		if (enabledOnly && !PluginFeatures.isMapSourcesEnabled(appContext))
			filter = new ArrayList<>();
		String id = "id_" + table.toLowerCase();
		String where = null;
		String[] args = null;
		// A null filter leaves where and args null and returns the whole table. For the filter [3,
		// 5] on BASE_MAP_SOURCE, the clause is id_base_map_source IN (?, ?) with the args "3" and
		// "5".
		if (filter != null) {
			args = new String[filter.size()];
			for (int i = 0; i < args.length; i++)
				args[i] = String.valueOf(filter.get(i));
			where = id + " IN (" + TextUtils.join(", ", Collections.nCopies(args.length, "?")) + ")";
		}
		return getReadableDatabase().query(table, null, where, args, null, null, id);
	}

	public Cursor queryOfflineMapSources(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return getReadableDatabase().query("OFFLINE_MAP_SOURCE", projection, selection, selectionArgs, null, null, sortOrder);
	}

	/** The offline map of this id, null when there is none. */
	public OfflineMapSource getOfflineMapSource(long id) {
		try (Cursor c = queryOfflineMapSources(new String[]{"file_type"}, "id_offline_map_source = ?", new String[]{String.valueOf(id)}, null)) {
			// The name is built from the id and the row's file_type: id 4 with type mbtiles gives
			// map_4.mbtiles. A missing row gives null.
			return c.moveToFirst() ? new OfflineMapSource(new File(AppDirUtils.getMapsDir(appContext), "map_" + id + "." + c.getString(0))) : null;
		}
	}
}
