package shared.plugin.map.core.mbtiles;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

import shared.plugin.map.core.model.source.MapSourceInfo;

/**
 * An MBTiles file: the metadata and tiles tables. Callers give tile rows in the XYZ scheme (row 0
 * at the top); the file keeps them in the TMS scheme of MBTiles (row 0 at the bottom).
 */
public class MbtilesDatabase extends SQLiteOpenHelper {
	public final File file;
	// bounds of the lowest zoom level (XYZ rows), cached by the content provider
	public Integer minZoom;
	public Integer minColumn;
	public Integer maxColumn;
	public Integer minRow;
	public Integer maxRow;

	public MbtilesDatabase(Context context, File file) {
		super(context, file.getAbsolutePath(), null, 1);
		this.file = file;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE metadata (name TEXT PRIMARY KEY, value TEXT)");
		db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB, "
				+ "PRIMARY KEY (zoom_level, tile_column, tile_row))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public static int tmsToXyzRow(int zoom, int row) {
		return (1 << zoom) - 1 - row;
	}

	public static int xyzToTmsRow(int zoom, int row) {
		return (1 << zoom) - 1 - row;
	}

	/** The tile at an XYZ row, null when the file has none. */
	public byte[] getTile(int zoom, int x, int y) {
		try (Cursor c = getReadableDatabase().rawQuery("SELECT tile_data FROM tiles WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?",
				new String[]{String.valueOf(zoom), String.valueOf(x), String.valueOf(xyzToTmsRow(zoom, y))})) {
			return c.moveToFirst() ? c.getBlob(0) : null;
		}
	}

	/** Stores the tile at an XYZ row, replacing any there; returns its row id. */
	public synchronized long putTile(int zoom, int x, int y, byte[] tile) {
		ContentValues values = new ContentValues();
		values.put("zoom_level", zoom);
		values.put("tile_column", x);
		values.put("tile_row", xyzToTmsRow(zoom, y));
		values.put("tile_data", tile);
		return getWritableDatabase().insertWithOnConflict("tiles", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void setMetadata(String name, String value) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("value", value);
		getWritableDatabase().insertWithOnConflict("metadata", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** Records where the tiles come from: the source's attribution. */
	public void setSourceInfo(MapSourceInfo source) {
		setMetadata("attribution", source.attribution);
	}

	/** Forgets the cached bounds: they no longer hold once the file is renamed or deleted. */
	public void release() {
		minZoom = minColumn = maxColumn = minRow = maxRow = null;
	}
}
