package com.at.ewalk.plugin.ign.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

import common.util.AppDirUtils;

/**
 * The list of the synced treks and POIs of the IGN Rando space (kind "treks" or "pois", id, title,
 * place), which the pages of IgnRandoActivity show; their files are in the app folder (AppDirUtils).
 */
public class IgnRandoDatabase extends SQLiteOpenHelper {
	public static IgnRandoDatabase instance;
	public final Context context;

	public IgnRandoDatabase(Context context) {
		super(context, "ign_rando.db", null, 1);
		this.context = context;
	}

	/** The database of the given context's application. */
	public static synchronized IgnRandoDatabase getInstance(Context context) {
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new IgnRandoDatabase(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE SYNCED_OBJECT (kind TEXT NOT NULL, id TEXT NOT NULL, title TEXT, place TEXT, PRIMARY KEY (kind, id))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void put(String kind, String id, String title, String place) {
		ContentValues values = new ContentValues();
		values.put("kind", kind);
		values.put("id", id);
		values.put("title", title);
		values.put("place", place);
		getWritableDatabase().replace("SYNCED_OBJECT", null, values);
	}

	public void remove(String kind, String id) {
		getWritableDatabase().delete("SYNCED_OBJECT", "kind = ? AND id = ?", new String[]{kind, id});
	}

	/** The objects of a kind by title, with the _id column that list adapters need. */
	public Cursor query(String kind) {
		return getReadableDatabase().rawQuery("SELECT rowid AS _id, id, title, place FROM SYNCED_OBJECT WHERE kind = ? ORDER BY title",
				new String[]{kind});
	}

	/** Forgets every synced object and deletes their files. */
	public void clear(Context context) {
		getWritableDatabase().delete("SYNCED_OBJECT", null, null);
		File appDir = AppDirUtils.getAppDir(context);
		AppDirUtils.delete(new File(appDir, "treks"));
		AppDirUtils.delete(new File(appDir, "pois"));
		AppDirUtils.delete(new File(appDir, "trek_pois.json"));
	}
}
