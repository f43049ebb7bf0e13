/*
 * Serves map data and plugin metadata to other apps through a content provider: onCreate maps
 * fixed URI paths to integer codes, and query, insert, update and delete switch on those codes.
 * The operations read plugin info and capabilities, list base, overlay and offline map sources,
 * return sample or stored tiles as byte blobs, and run a bulk tile download. Every entry point
 * except getType first calls ensureInitialized. All of them except the capabilities query and
 * getType then check isCallerAuthorized, which looks at the caller's package name, signing
 * certificate and version code. A bulk download shares one temporary MBTiles database in tilesDb:
 * a reset creates it empty, inserts add tiles, a query tests for a tile, and stop or cancel either
 * turn it into an offline map file or discard it.
 */
package com.at.ewalk.plugin.ign.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.util.Log;

import com.at.ewalk.plugin.ign.R;
import com.at.ewalk.plugin.ign.application.IgnPluginApplication;

import common.util.AppDirUtils;

import shared.plugin.map.core.mbtiles.MbtilesDatabase;
import shared.plugin.map.core.model.source.MapSourceInfo;
import shared.plugin.map.core.model.source.OfflineMapSource;
import shared.plugin.map.provider.impl.data.OfflineMapDatabase;
import com.at.ewalk.plugin.ign.data.PluginFeatures;
import shared.plugin.map.provider.impl.task.DownloadTask;
import shared.plugin.map.provider.impl.tiles.TileStore;
import shared.plugin.util.security.SignatureUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.acra.ACRA;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginContentProvider extends ContentProvider {
    /**
     * Shared by every instance and filled in onCreate with codes 0 to 17; the switches below test
     * these codes as bare numbers, and any other path matches as NO_MATCH, which no branch
     * handles.
     */
    public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Null until ensureInitialized runs; openTempDatabase, isCallerAuthorized and the file-path
     * code all read it, so they depend on that call having happened first.
     */
    public IgnPluginApplication application;
    /**
     * Temporary bulk-download database; null while no download is open, opened lazily by
     * openTempDatabase and set back to null by the reset and cancel paths of update.
     */
    public MbtilesDatabase tilesDb;
    /**
     * Built once in onCreate from the application with a null second argument.
     */
    public TileStore tileStore;

    /**
     * Binds the application on the first call and sets up TLS on it; later calls return at once
     * because application is already set. Throws IllegalStateException when the provider has no
     * context yet.
     */
    public final void ensureInitialized() {
        if (application == null) {
            if (getContext() != null) {
                application = (IgnPluginApplication) getContext().getApplicationContext();
                application.enableTls12();
                application.initSslSocketFactory();
            } else {
                throw new IllegalStateException();
            }
        }
    }

    /**
     * Opens temp.mbtiles in the maps directory as tilesDb only when none is open. With openNew
     * true, the old file is removed first so the download starts empty. When tilesDb is already
     * set, both the argument and the file are ignored, so a caller wanting a fresh file must close
     * tilesDb and set it to null first, as the reset path in update does.
     */
    public final void openTempDatabase(boolean openNew) {
        if (tilesDb == null) {
            File dbFile = new File(AppDirUtils.getMapsDir(application),
                    "temp.mbtiles");
            if (openNew && dbFile.exists()) {
                //delete database if asked
                boolean ok = dbFile.delete();
                // A failed delete is only logged; the database is then built on the same path,
                // which still holds the old file.
                if (!ok) {
                    Log.e(this.getClass().getName(), "Unable to delete tmp map file");
                }
            }
            tilesDb = new MbtilesDatabase(application, dbFile);
        }
    }

    @Override
    public boolean onCreate() {
        // Must run before the addURI calls because the authority of every URI is the application's
        // package name.
        ensureInitialized();
        //capabilities
        uriMatcher.addURI(application.getPackageName(), "plugin_info", 0);
        uriMatcher.addURI(application.getPackageName(), "plugin_capabilities", 1);
        //map sources
        uriMatcher.addURI(application.getPackageName(), "base_map_source", 2);
        uriMatcher.addURI(application.getPackageName(), "overlay_map_source", 3);
        uriMatcher.addURI(application.getPackageName(), "offline_map_source", 4);
        //tile samples and offline map files
        uriMatcher.addURI(application.getPackageName(), "base_map_source_tile_sample", 5);
        uriMatcher.addURI(application.getPackageName(), "overlay_map_source_tile_sample", 6);
        uriMatcher.addURI(application.getPackageName(), "offline_map_source_tile_sample", 7);
        uriMatcher.addURI(application.getPackageName(), "offline_map_source_size", 8);
        uriMatcher.addURI(application.getPackageName(), "offline_map_source_tile", 9);
        //raising events
        uriMatcher.addURI(application.getPackageName(), "event", 10);
        //ewalk menu items
        uriMatcher.addURI(application.getPackageName(), "pick_trek_menu_item", 11);
        uriMatcher.addURI(application.getPackageName(), "share_trek_menu_item", 12);
        //bulk download
        uriMatcher.addURI(application.getPackageName(), "bulk_download_start", 13);
        uriMatcher.addURI(application.getPackageName(), "bulk_download_insert_tile", 14);
        uriMatcher.addURI(application.getPackageName(), "bulk_download_does_tile_exists", 15);
        uriMatcher.addURI(application.getPackageName(), "bulk_download_stop", 16);
        uriMatcher.addURI(application.getPackageName(), "bulk_download_cancel", 17);
        //init tile store
        tileStore = new TileStore(application, null);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ensureInitialized();
        Cursor cursor;
        // An unregistered path yields NO_MATCH, which reaches the default branch and returns a
        // null cursor.
        switch (uriMatcher.match(uri)) {
            case 0: { // plugin_info
                // An unauthorized caller gets a null cursor rather than an exception, here and in
                // every guarded branch below.
                if (!isCallerAuthorized())
                    return null;
                OfflineMapDatabase db = OfflineMapDatabase.getInstance(getContext());
                //strict: the caller's selection must stay one expression of the where clause
                SQLiteQueryBuilder query = new SQLiteQueryBuilder();
                query.setTables("PLUGIN_INFO i");
                query.setStrict(true);
                // The language is bound first because the subquery's placeholder sits in the
                // projection, ahead of any placeholder in the caller's selection; for example,
                // selectionArgs {"a"} becomes {language, "a"}.
                String[] args = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
                args[0] = AppDirUtils.getLanguage();
                if (selectionArgs != null)
                    System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
                // localized_value comes back as NULL for plugin info rows with no translation in
                // the current language, since the correlated subquery then finds no row.
                cursor = query.query(db.getReadableDatabase(), new String[]{"i.*", "(select value from LOCALIZED_PLUGIN_INFO li where li.id_plugin_info = i.id_plugin_info and language = ?) as localized_value"},
                        selection, args, null, null, null);
                break;
            }
            // Needs no authorization. Row ids 0 to 4 are fixed regardless of which rows are
            // present, and the cursor is empty when both feature flags are off. SHARE_TREK is
            // listed only when trek is enabled and a trek account is set.
            case 1: { // plugin_capabilities
                String[] columns = {"id_plugin_capability", "value"};
                MatrixCursor mCursor = new MatrixCursor(columns);
                if (PluginFeatures.isMapSourcesEnabled(getContext())) {
                    mCursor.addRow(new Object[]{0, "PROVIDE_BASE_MAP_SOURCES"});
                    mCursor.addRow(new Object[]{1, "PROVIDE_OVERLAY_MAP_SOURCES"});
                    mCursor.addRow(new Object[]{2, "PROVIDE_OFFLINE_MAP_SOURCES"});
                }
                if (PluginFeatures.isTrekEnabled(getContext())) {
                    mCursor.addRow(new Object[]{3, "PICK_TREK"});
                    if (PluginFeatures.getTrekAccount(getContext()) != null)
                        mCursor.addRow(new Object[]{4, "SHARE_TREK"});
                }
                cursor = mCursor;
                break;
            }
            case 2: { // base_map_source
                if (!isCallerAuthorized())
                    return null;
                // filter stays null when selection is null or has any other shape. A list in which
                // no id parses becomes an empty list, and either value is passed on as is.
                ArrayList<Long> filter = null;
                if (selection != null) {
                    if (selection.startsWith("id_base_map_source in (")) {
                        // The prefix and the final character are cut off and the rest is split on
                        // comma plus space: "id_base_map_source in (3, 7)" gives "3, 7" and then
                        // ids 3 and 7. A list written "3,7" gives the single token "3,7", which
                        // fails to parse and is skipped.
                        String[] ids = selection.substring("id_base_map_source in (".length(), selection.length() - 1).split(", ");
                        filter = new ArrayList<>();
                        for (String id : ids) {
                            try {
                                filter.add(Long.parseLong(id));
                            } catch (NumberFormatException ex) {
                                ex.printStackTrace();
                            }
                        }
                    } else if (selection.equals("id_base_map_source = ?")) {
                        filter = new ArrayList<>();
                        try {
                            filter.add(Long.parseLong(selectionArgs[0]));
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                cursor = OfflineMapDatabase.getInstance(getContext()).queryBaseMapSources(filter, true);
                break;
            }
            case 3: { // overlay_map_source
                if (!isCallerAuthorized())
                    return null;
                ArrayList<Long> filter = null;
                if (selection != null) {
                    // Only the in-list form is recognized for overlays; any other selection,
                    // including an equality test, leaves filter null.
                    if (selection.startsWith("id_overlay_map_source in (")) {
                        String[] ids = selection.substring("id_overlay_map_source in (".length(), selection.length() - 1).split(", ");
                        filter = new ArrayList<>();
                        for (String id : ids) {
                            try {
                                filter.add(Long.parseLong(id));
                            } catch (NumberFormatException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
                cursor = OfflineMapDatabase.getInstance(getContext()).queryOverlayMapSources(filter, true);
                break;
            }
            case 4: { // offline_map_source
                if (!isCallerAuthorized())
                    return null;
                // Projection, selection, arguments and sort order go to the database helper
                // unchanged.
                cursor = OfflineMapDatabase.getInstance(getContext()).queryOfflineMapSources(projection, selection, selectionArgs, sortOrder);
                break;
            }
            case 5: { // base_map_source_tile_sample
                if (!isCallerAuthorized() || getContext() == null)
                    return null;
                // The first selection argument is appended to the drawable name, so {"2"} looks up
                // tile_sample_base_map_2 in this package. The sample is re-encoded as JPEG at
                // quality 100.
                int resourceId = getContext().getResources().getIdentifier("tile_sample_base_map_" + selectionArgs[0], "drawable", getContext().getPackageName());
                Bitmap tile = BitmapFactory.decodeResource(getContext().getResources(), resourceId);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                tile.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                MatrixCursor mCursor = new MatrixCursor(new String[]{"tile_sample"});
                mCursor.addRow(new Object[]{byteArray});
                cursor = mCursor;
                break;
            }
            case 6: { // overlay_map_source_tile_sample
                if (!isCallerAuthorized() || getContext() == null)
                    return null;
                int resourceId = getContext().getResources().getIdentifier("tile_sample_overlay_map_" + selectionArgs[0], "drawable", getContext().getPackageName());
                Bitmap tile = BitmapFactory.decodeResource(getContext().getResources(), resourceId);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Overlay samples are encoded as PNG, which keeps alpha, unlike the JPEG used for
                // base samples.
                tile.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                MatrixCursor mCursor = new MatrixCursor(new String[]{"tile_sample"});
                mCursor.addRow(new Object[]{byteArray});
                cursor = mCursor;
                break;
            }
            // Opens map_<name>.mbtiles for the name in selectionArgs[0], finds its lowest zoom
            // level and the column and row bounds at that level, and returns the tile nearest the
            // centre. Each bound is read from the TILES table only when the matching field on
            // mapDb is still null.
            case 7: { // offline_map_source_tile_sample
                if (!isCallerAuthorized() || getContext() == null)
                    return null;
                String downloadName = selectionArgs[0];
                File mapFile = new File(AppDirUtils.getMapsDir(application), "map_" + downloadName + ".mbtiles");
                MbtilesDatabase mapDb = new MbtilesDatabase(application, mapFile);
                //bounds of the lowest zoom level, cached in the map database
                if (mapDb.minZoom == null) {
                    try (Cursor c = mapDb.getReadableDatabase().rawQuery("SELECT min(zoom_level) as min FROM TILES", null)) {
                        if (c != null && c.moveToFirst())
                            mapDb.minZoom = c.getInt(c.getColumnIndex("min"));
                    }
                }
                int minZoom = mapDb.minZoom;
                if (mapDb.minColumn == null) {
                    try (Cursor c = mapDb.getReadableDatabase().rawQuery("SELECT min(tile_column) as min FROM TILES WHERE zoom_level = ?",
                            new String[]{String.valueOf(minZoom)})) {
                        if (c != null && c.moveToFirst())
                            mapDb.minColumn = c.getInt(c.getColumnIndex("min"));
                    }
                }
                long boundMinX = mapDb.minColumn.intValue();
                if (mapDb.maxColumn == null) {
                    try (Cursor c = mapDb.getReadableDatabase().rawQuery("SELECT max(tile_column) as max FROM TILES WHERE zoom_level = ?",
                            new String[]{String.valueOf(minZoom)})) {
                        if (c != null && c.moveToFirst())
                            mapDb.maxColumn = c.getInt(c.getColumnIndex("max"));
                    }
                }
                long boundMaxX = mapDb.maxColumn.intValue();
                if (mapDb.minRow == null) {
                    try (Cursor c = mapDb.getReadableDatabase().rawQuery("SELECT min(tile_row) as min FROM TILES WHERE zoom_level = ?",
                            new String[]{String.valueOf(minZoom)})) {
                        // Stored rows are in TMS order and are converted with tmsToXyzRow, so the
                        // bounds use the same row convention that getTile is given below.
                        if (c != null && c.moveToFirst())
                            mapDb.minRow = MbtilesDatabase.tmsToXyzRow(minZoom, c.getInt(c.getColumnIndex("min")));
                    }
                }
                long boundMinY = mapDb.minRow.intValue();
                if (mapDb.maxRow == null) {
                    try (Cursor c = mapDb.getReadableDatabase().rawQuery("SELECT max(tile_row) as max FROM TILES WHERE zoom_level = ?",
                            new String[]{String.valueOf(minZoom)})) {
                        if (c != null && c.moveToFirst())
                            mapDb.maxRow = MbtilesDatabase.tmsToXyzRow(minZoom, c.getInt(c.getColumnIndex("max")));
                    }
                }
                long boundMaxY = mapDb.maxRow.intValue();
                // Only the sum of each pair of bounds is used, so their order after row conversion
                // does not matter. For example, columns 10 to 13 give 23 / 2 = 11.5, which rounds
                // to 12; a single row 5 gives 5.
                long tileX = Math.round(((double) (boundMinX + boundMaxX)) / 2);
                long tileY = Math.round(((double) (boundMinY + boundMaxY)) / 2);
                byte[] tile = mapDb.getTile(minZoom, (int) tileX, (int) tileY);
                // The database is closed before the cursor is built; the tile bytes are already
                // held in the local array.
                mapDb.close();
                MatrixCursor mCursor = new MatrixCursor(new String[]{"tile_sample"});
                mCursor.addRow(new Object[]{tile});
                cursor = mCursor;
                break;
            }
            case 8: { // offline_map_source_size
                if (!isCallerAuthorized() || getContext() == null)
                    return null;
                String downloadName = selectionArgs[0];
                File mapFile = new File(AppDirUtils.getMapsDir(application), "map_" + downloadName + ".mbtiles");
                // File.length returns 0 for a file that does not exist, so an unknown download
                // name reports size 0 rather than failing.
                long size = mapFile.length();
                MatrixCursor mCursor = new MatrixCursor(new String[]{"size"});
                mCursor.addRow(new Object[]{size});
                cursor = mCursor;
                break;
            }
            case 9: { // offline_map_source_tile
                if (!isCallerAuthorized() || getContext() == null)
                    return null;
                // The selection arguments are read by position: name, zoom, x, y. y follows the
                // same row convention as getTile, which the merge code in update also calls with
                // XYZ rows.
                String downloadName = selectionArgs[0];
                int zoom = Integer.parseInt(selectionArgs[1]);
                int x = Integer.parseInt(selectionArgs[2]);
                int y = Integer.parseInt(selectionArgs[3]);
                File mapFile = new File(AppDirUtils.getMapsDir(application), "map_" + downloadName + ".mbtiles");
                MbtilesDatabase mapDb = new MbtilesDatabase(application, mapFile);
                byte[] tile = mapDb.getTile(zoom, x, y);
                mapDb.close();
                MatrixCursor mCursor = new MatrixCursor(new String[]{"tile"});
                mCursor.addRow(new Object[]{tile});
                cursor = mCursor;
                break;
            }
            // Returns one row with the menu title and a PNG icon; share_trek_menu_item below
            // builds the same row from the same resources.
            case 11: { // pick_trek_menu_item
                if (!isCallerAuthorized())
                    return null;
                Context context = getContext();
                if (context != null) {
                    Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_ign_rando_menu_item);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    MatrixCursor mCursor = new MatrixCursor(new String[]{"title", "icon"});
                    mCursor.addRow(new Object[]{context.getString(R.string.ign_rando_activity_ewalk_menu_item_title), byteArray});
                    cursor = mCursor;
                } else
                    cursor = null;
                break;
            }
            case 12: { // share_trek_menu_item
                if (!isCallerAuthorized())
                    return null;
                Context context = getContext();
                if (context != null) {
                    Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_ign_rando_menu_item);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    MatrixCursor mCursor = new MatrixCursor(new String[]{"title", "icon"});
                    mCursor.addRow(new Object[]{context.getString(R.string.ign_rando_activity_ewalk_menu_item_title), byteArray});
                    cursor = mCursor;
                } else
                    cursor = null;
                break;
            }
            case 15: { // bulk_download_does_tile_exists
                if (!isCallerAuthorized())
                    return null;
                if (getContext() == null)
                    return null;
                // openNew is false so that tiles inserted since the download began are still seen.
                openTempDatabase(false);
                int zoom = Integer.parseInt(selectionArgs[0]);
                int x = Integer.parseInt(selectionArgs[1]);
                int y = Integer.parseInt(selectionArgs[2]);
                // Rows are stored in TMS order, so the caller's XYZ y is converted before it is
                // compared with tile_row.
                int tmsY = MbtilesDatabase.xyzToTmsRow(zoom, y);
                boolean tileExists;
                try (Cursor c = tilesDb.getReadableDatabase().rawQuery("select exists (select 1 from TILES where zoom_level = ? and tile_column = ? and tile_row = ? limit 1)",
                        new String[]{String.valueOf(zoom), String.valueOf(x), String.valueOf(tmsY)})) {
                    // exists(...) yields 1 when a matching row is present and 0 otherwise; a
                    // missing result row is also treated as absent.
                    tileExists = c != null && c.moveToFirst() && c.getInt(0) == 1;
                }
                MatrixCursor mCursor = new MatrixCursor(new String[]{"exists"});
                mCursor.addRow(new Object[]{tileExists ? 1 : 0});
                cursor = mCursor;
                break;
            }
            default:
                cursor = null;
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ensureInitialized();
        // Stays null, and is returned as null, when the caller is unauthorized or the code is
        // neither 4 nor 14.
        Uri createdUri = null;
        if (isCallerAuthorized()) {
            int code = uriMatcher.match(uri);
            // The inserted row id is appended to the caller's URI. SQLiteDatabase.insert returns
            // -1 on failure, so a failed insert gives a URI ending in -1.
            if (code == 4)
                createdUri = ContentUris.withAppendedId(uri,
                        OfflineMapDatabase.getInstance(getContext()).getWritableDatabase().insert("OFFLINE_MAP_SOURCE", null, values));
            else if (code == 14) {
                // Adds one downloaded tile to the temporary database, opening it without wiping it
                // if needed. It reads the keys zoom, x, y and tile, with y in the XYZ convention
                // that putTile also receives in the merge code of update.
                openTempDatabase(false);
                int zoom = values.getAsInteger("zoom");
                int x = values.getAsInteger("x");
                int y = values.getAsInteger("y");
                byte[] tile = values.getAsByteArray("tile");
                long id = tilesDb.putTile(zoom, x, y, tile);
                createdUri = ContentUris.withAppendedId(uri, id);
            }
        }
        return createdUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        ensureInitialized();
        // -1 marks an unauthorized caller or a URI other than offline_map_source, unlike update,
        // which reports 0 in that case.
        if (!isCallerAuthorized() || uriMatcher.match(uri) != 4)
            return -1;
        int count = 0;
        OfflineMapDatabase db = OfflineMapDatabase.getInstance(getContext());
        // Rows are selected with the caller's selection. For each row, the map file is removed and
        // then the record; for example, id 12 with file_type mbtiles removes map_12.mbtiles.
        try (Cursor c = db.queryOfflineMapSources(null, selection, selectionArgs, null)) {
            if (c != null) {
                SQLiteDatabase sqLiteDatabase = db.getWritableDatabase();
                while (c.moveToNext()) {
                    long id = c.getLong(c.getColumnIndex("id_offline_map_source"));
                    String fileType = c.getString(c.getColumnIndex("file_type"));
                    //delete file
                    File f = new File(AppDirUtils.getMapsDir(OfflineMapDatabase.appContext), "map_" + id + "." + fileType);
                    if (f.exists()) {
                        boolean ok = f.delete();
                        // A file that cannot be deleted is only logged, and its database record is
                        // still deleted below.
                        if (!ok)
                            Log.w(db.getClass().getName(), "Unable to delete the offline map file: " + f.getAbsolutePath());
                    }
                    //delete database record
                    sqLiteDatabase.delete("OFFLINE_MAP_SOURCE", "id_offline_map_source = ?", new String[]{String.valueOf(id)});
                    count++;
                }
            }
        } catch (Exception ex) {
            // Any exception ends the loop, and the count of rows deleted so far is returned.
            ex.printStackTrace();
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Returns no MIME type for any URI.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        ensureInitialized();
        // Every non-success path of update, including unmatched codes, returns 0.
        if (!isCallerAuthorized())
            return 0;
        int code = uriMatcher.match(uri);
        if (code == 0) {
            //update enabled state
            ContentValues cv = new ContentValues();
            // Only is_enabled is taken from values, and only the PLUGIN_INFO row keyed is_enabled
            // is updated; the caller's where clause is ignored.
            cv.put("is_enabled", values.getAsInteger("is_enabled"));
            SQLiteDatabase db = OfflineMapDatabase.getInstance(getContext()).getWritableDatabase();
            int count = db.update("PLUGIN_INFO", cv,
                    "key = ?",
                    new String[]{"is_enabled"});
            return count;
        } else if (code == 4) {
            SQLiteDatabase db = OfflineMapDatabase.getInstance(getContext()).getWritableDatabase();
            // Values and where clause are passed through, and the number of rows changed is
            // returned.
            int count = db.update("OFFLINE_MAP_SOURCE", values, where, whereArgs);
            return count;
        } else if (code == 10 || code == 13) {
            if (code == 10) {
                String event = values.getAsString("type");
                int eventCode;
                // Only code 0 is acted on in this block. Every other event, including an unknown
                // one mapped to -1, falls through to the reset below; for example, type
                // COMMIT_BULK_DOWNLOAD gives 2 and recreates the temporary database empty.
                switch (event) {
                    case "INTERNET_ACCESS_ACQUIRED":
                        eventCode = 0;
                        break;
                    case "BEGIN_BULK_DOWNLOAD":
                        eventCode = 1;
                        break;
                    case "COMMIT_BULK_DOWNLOAD":
                        eventCode = 2;
                        break;
                    case "ROLLBACK_BULK_DOWNLOAD":
                        eventCode = 3;
                        break;
                    default:
                        eventCode = -1;
                }
                if (eventCode == 0) {
                    // The download task receives this provider and runs on its own thread, so
                    // update returns at once. Trek sync starts on a second thread only while trek
                    // is enabled.
                    Thread t = new Thread(new DownloadTask(this));
                    t.start();
                    if (getContext() != null && PluginFeatures.isTrekEnabled(getContext())) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    AppDirUtils.syncTreks(getContext(),
                                            PluginFeatures.getTrekAccount(getContext()));
                                } catch (IOException | JSONException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }).start();
                    }
                    //a bulk download under way keeps its tiles
                    return 0;
                }
            }
            //reset the temporary database
            if (tilesDb != null) {
                // If close throws, tilesDb stays set, and openTempDatabase below then keeps that
                // instance instead of deleting the file.
                try {
                    tilesDb.close();
                    tilesDb = null;
                } catch (Exception ignored) {
                }
            }
            // With tilesDb null, this deletes temp.mbtiles and opens a new, empty one; code 13
            // always reaches this point.
            openTempDatabase(true);
        } else if (code == 17) {
            // Opened first so that tilesDb is non-null for close and release. An id of -1 means
            // the download was not adding to an existing map, so its file is removed; otherwise
            // the file stays on disk until a later reset recreates it empty.
            openTempDatabase(false);
            long existingOfflineMapSourceId = values.getAsLong("existing_offline_map_source_id");
            tilesDb.close();
            tilesDb.release();
            if (existingOfflineMapSourceId == -1 && tilesDb.file.exists()) {
                //delete database if does not already exists
                boolean ok = tilesDb.file.delete();
                if (!ok) {
                    Log.e(this.getClass().getName(), "Unable to delete database file.");
                }
            }
            tilesDb = null;
        } else if (code == 16) {
            try {
                // Reads both source ids, the title and the base map source as JSON. If the JSON
                // does not parse, source stays null and nothing else happens, leaving tilesDb
                // open.
                openTempDatabase(false);
                long existingOfflineMapSourceId = values.getAsLong("existing_offline_map_source_id");
                long newOfflineMapSourceId = values.getAsLong("new_offline_map_source_id");
                String title = values.getAsString("title");
                String baseMapSourceJSON = values.getAsString("base_map_source");
                MapSourceInfo source = null;
                try {
                    source = MapSourceInfo.fromJson(new JSONObject(baseMapSourceJSON));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                if (source != null) {
                    if (existingOfflineMapSourceId == -1) {
                        //rename
                        String tmpTilesFormat = "jpg";
                        // The tile format is taken from the text after the last dot of the URL
                        // template. A template ending in .png or .PNG keeps that text; anything
                        // else gives jpg. For example, a template ending in png?k=1 yields
                        // png?k=1, which does not equal png, so jpg is used. formatStart > 0
                        // excludes a missing dot and a dot at index 0.
                        int formatStart = source.urlTemplate.lastIndexOf(".");
                        if (formatStart > 0) {
                            String format = source.urlTemplate.substring(formatStart + 1);
                            if (format.toLowerCase().equals("png"))
                                tmpTilesFormat = format;
                        }
                        tilesDb.setSourceInfo(source);
                        tilesDb.setMetadata("name", title);
                        tilesDb.setMetadata("type", "baselayer");
                        tilesDb.setMetadata("version", "1");
                        tilesDb.setMetadata("description", "");
                        tilesDb.setMetadata("format", tmpTilesFormat);
                        // The database is closed and released before the rename so the file is no
                        // longer held open when it is moved to the new offline source's path.
                        tilesDb.close();
                        tilesDb.release();
                        OfflineMapSource offlineMapSource = OfflineMapDatabase.getInstance(application).getOfflineMapSource(newOfflineMapSourceId);
                        boolean ok = tilesDb.file.renameTo(offlineMapSource.file);
                        // A failed rename is only logged, and the tiles stay in temp.mbtiles.
                        if (!ok) {
                            Log.e(this.getClass().getName(), "Unable to delete rename database file from temp name to final name.");
                        }
                    } else {
                        //merge existing map
                        OfflineMapSource originMapSource = OfflineMapDatabase.getInstance(application).getOfflineMapSource(existingOfflineMapSourceId);
                        MbtilesDatabase originDb = new MbtilesDatabase(application, originMapSource.file);
                        originDb.setSourceInfo(source);
                        //merge tiles
                        try (Cursor cursor = tilesDb.getReadableDatabase().rawQuery("select zoom_level, tile_column, tile_row from TILES", null)) {
                            if (cursor != null) {
                                while (cursor.moveToNext()) {
                                    int zoom = cursor.getInt(cursor.getColumnIndex("zoom_level"));
                                    int x = cursor.getInt(cursor.getColumnIndex("tile_column"));
                                    int y = cursor.getInt(cursor.getColumnIndex("tile_row"));
                                    // Each stored TMS row is converted to XYZ for getTile and
                                    // putTile, then converted back to TMS to match tile_row in the
                                    // delete.
                                    y = MbtilesDatabase.tmsToXyzRow(zoom, y);
                                    byte[] tileBytes = tilesDb.getTile(zoom, x, y);
                                    originDb.putTile(zoom, x, y, tileBytes);
                                    //remove tile from downloaded db
                                    synchronized (tilesDb) {
                                        long tmsY = MbtilesDatabase.xyzToTmsRow(zoom, y);
                                        SQLiteStatement deleteStatment = tilesDb.getReadableDatabase().compileStatement("delete from TILES where zoom_level = ? and tile_column = ? and tile_row = ?");
                                        deleteStatment.bindLong(1, zoom);
                                        deleteStatment.bindLong(2, x);
                                        deleteStatment.bindLong(3, tmsY);
                                        deleteStatment.executeUpdateDelete();
                                    }
                                }
                            }
                        }
                        originDb.close();
                        tilesDb.close();
                    }
                }
            } catch (SQLiteException ex) {
                // The SQLite failure is reported through ACRA and then rethrown, so the caller
                // still sees it; other exception types are not caught here.
                ACRA.getErrorReporter().handleException(new Exception("Exception stopping bulk download from IGN plugin", ex));
                throw ex;
            }
        }
        return 0;
    }

    public final boolean isCallerAuthorized() {
        // A uid of 0 is rejected without any lookup, and a uid with no packages also returns
        // false.
        int callingUid = Binder.getCallingUid();
        String[] callingPackages = callingUid == 0 ? null : application.getPackageManager().getPackagesForUid(callingUid);
        if (callingPackages == null) {
            return false;
        }
        final String SIG_CERT_FREE = "5E:B7:02:93:13:30:41:E2:61:B9:61:B5:FD:A0:04:49:8B:33:85:86:2E:B4:D8:21:E3:97:E7:F1:60:75:B1:0B";
        final String SIG_CERT_PRO = "F5:30:D1:E7:9C:FD:21:60:23:51:68:3C:C8:A2:30:B6:7A:23:B7:C4:43:EE:6A:F0:1F:B3:FC:F8:E2:49:7E:BB";
        final String EWALK_FREE = "com.at.ewalk.free";
        final String EWALK_PRO = "com.at.ewalk.pro";
        try {
            // The first recognized package with a valid signature decides the result at once, so
            // other packages sharing the uid are not examined. Unrecognized packages, and packages
            // whose signature does not match, are skipped.
            for (String callingPackage : callingPackages) {
                switch (callingPackage) {
                    case "com.at.ewalk.dev": {
                        //a development host is signed with the same key as this plug-in
                        if (application.getPackageManager().checkSignatures(application.getPackageName(), callingPackage) != PackageManager.SIGNATURE_MATCH)
                            break;
                        // Stays -1 when the package lookup fails, which fails the check against
                        // any nonnegative minimum version.
                        int versionCode = -1;
                        try {
                            PackageInfo packageInfo = application.getPackageManager().getPackageInfo("com.at.ewalk.dev", PackageManager.GET_ACTIVITIES);
                            if (packageInfo != null)
                                versionCode = packageInfo.versionCode;
                        } catch (PackageManager.NameNotFoundException ignore) {
                        }
                        return versionCode >= application.getResources().getInteger(R.integer.min_ewalk_version);
                    }
                    case EWALK_FREE: {
                        // The certificate fingerprint computed by SignatureUtils must equal the
                        // constant for the free package exactly, and the version code then comes
                        // from AppDirUtils rather than from a package lookup.
                        String sig = SignatureUtils.getCertificateFingerprint(application, callingPackage);
                        if (sig.equals(SIG_CERT_FREE)) {
                            return AppDirUtils.getEwalkFreeVersionCode(application) >= application.getResources().getInteger(R.integer.min_ewalk_version);
                        }
                        break;
                    }
                    case EWALK_PRO: {
                        // Same rule as the free package, with its own constant; here the version
                        // code comes from a package lookup and defaults to -1.
                        String sig = SignatureUtils.getCertificateFingerprint(application, callingPackage);
                        if (sig.equals(SIG_CERT_PRO)) {
                            int versionCode = -1;
                            try {
                                PackageInfo packageInfo = application.getPackageManager().getPackageInfo(EWALK_PRO, PackageManager.GET_ACTIVITIES);
                                if (packageInfo != null)
                                    versionCode = packageInfo.versionCode;
                            } catch (PackageManager.NameNotFoundException ignore) {
                            }
                            return versionCode >= application.getResources().getInteger(R.integer.min_ewalk_version);
                        }
                        break;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            // A failed fingerprint computation or package lookup ends the loop, and the caller is
            // refused.
            e.printStackTrace();
        }
        return false;
    }
}
