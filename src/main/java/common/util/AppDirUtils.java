package common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.at.ewalk.plugin.ign.application.IgnPluginApplication;
import com.at.ewalk.plugin.ign.data.IgnRandoDatabase;
import com.at.ewalk.plugin.ign.model.SyncProgress;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.plugin.core.shared.common.data.model.Poi;
import base.common.core.plugin.main.data.model.Trek;
import base.common.core.plugin.main.data.model.TrekPoi;
import shared.core.plugin.ign.common.sync.IgnRandoSyncCallback;
import shared.core.plugin.ign.common.sync.IgnRandoSyncResult;

/**
 * The plug-in's folders and synced files, host app versions, network and number helpers.
 * The synced IGN Rando space: treks/&lt;id&gt;/trek.json (with photo.jpg, photos/, steps/, trace.kml),
 * trek_pois.json, and pois/&lt;id&gt;/poi.json (with photo.jpg, photos/, marker.kml).
 */
public class AppDirUtils {
	public static final String[] HOST_APP_PACKAGES = {"com.at.ewalk.free", "com.at.ewalk.pro", "com.at.ewalk.dev"};
	/** The setting that holds the IGN Rando server's base URL. */
	public static final String IGN_RANDO_SERVER_URL = "ign_rando_server_url";

	public static File getAppDir(Context context) {
		return context.getFilesDir();
	}

	public static File getMapsDir(Context context) {
		File dir = new File(getAppDir(context), "maps");
		dir.mkdirs();
		return dir;
	}

	public static String readFile(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/** The synced trek, or null when there is none with this id. */
	public static Trek loadTrek(Context context, String id) throws IOException, JSONException {
		File file = new File(getAppDir(context), "treks/" + id + "/trek.json");
		return file.isFile() ? Trek.fromJson(new JSONObject(readFile(file))) : null;
	}

	public static ArrayList<TrekPoi> loadTrekPois(Context context) throws IOException, JSONException {
		ArrayList<TrekPoi> pois = new ArrayList<>();
		File file = new File(getAppDir(context), "trek_pois.json");
		JSONArray array = file.isFile() ? new JSONArray(readFile(file)) : new JSONArray();
		for (int i = 0; i < array.length(); i++) {
			pois.add(TrekPoi.fromJson(array.getJSONObject(i)));
		}
		return pois;
	}

	/** The synced POI, or null when there is none with this id. */
	public static Poi loadPoi(Context context, String id) throws IOException, JSONException, ParseException {
		File file = new File(getAppDir(context), "pois/" + id + "/poi.json");
		return file.isFile() ? Poi.fromJson(new JSONObject(readFile(file))) : null;
	}

	/** The extension after the file name's last dot, or null when it has none. */
	public static String getFileExtension(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? null : name.substring(dot + 1);
	}

	/** A number with at most the given count of decimals, in the user's locale. */
	public static String formatAltitude(double value, int decimals) {
		NumberFormat format = NumberFormat.getInstance();
		format.setMaximumFractionDigits(decimals);
		format.setGroupingUsed(false);
		return format.format(value);
	}

	public static int dpToPx(Context context, int dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public static int getVersionCode(Context context, String packageName) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	public static int getEwalkFreeVersionCode(Context context) {
		return getVersionCode(context, HOST_APP_PACKAGES[0]);
	}

	/** The version code of the installed host app (free, pro or dev), -1 when none is. */
	public static int getHostAppVersionCode(Context context) {
		for (String packageName : HOST_APP_PACKAGES) {
			int versionCode = getVersionCode(context, packageName);
			if (versionCode != -1) {
				return versionCode;
			}
		}
		return -1;
	}

	/** Syncs the user's IGN Rando space to the app folder (see IgnRandoSyncService); without an account, does nothing. */
	public static void syncTreks(Context context, String account) throws IOException, JSONException {
		if (account != null) {
			syncTreks(context, account, null);
		}
	}

	/**
	 * Syncs the IGN Rando space of the user with this IGN id from the IGN Rando server, telling the
	 * callback, if any, each step of SyncProgress as it starts and each object synced: each object
	 * of the user's objects list is downloaded with its files to the temp folder, then put in place
	 * of the old one; the treks and POIs the server no longer has are removed. Returns null when the
	 * callback asks to stop.
	 */
	public static synchronized IgnRandoSyncResult syncTreks(Context context, String ignId, IgnRandoSyncCallback callback)
			throws IOException, JSONException {
		if (ignId == null) {
			return IgnRandoSyncResult.NOT_LOGGED_IN;
		}
		if (progress(callback, SyncProgress.Step.CREATING_TEMP_FOLDER, 0, 0, 0, 0)) {
			return null;
		}
		File appDir = getAppDir(context);
		File temp = new File(appDir, "sync_temp");
		delete(temp);
		temp.mkdirs();
		if (progress(callback, SyncProgress.Step.DOWNLOADING_OBJECTS, 0, 0, 0, 0)) {
			return null;
		}
		String userUrl = getIgnRandoServerUrl(context) + "/ign/users/" + ignId + "/";
		JSONObject objects = new JSONObject(readUrl(userUrl + "objects.json"));
		JSONArray pois = objects.getJSONArray("pois");
		JSONArray treks = objects.getJSONArray("treks");
		int poiCount = pois.length();
		int trekCount = treks.length();
		if (progress(callback, SyncProgress.Step.SYNCHRONIZING_POIS, poiCount, 0, trekCount, 0)) {
			return null;
		}
		IgnRandoDatabase database = IgnRandoDatabase.getInstance(context);
		HashSet<String> poiIds = new HashSet<>();
		for (int i = 0; i < poiCount; i++) {
			File dir = downloadObject(userUrl, "pois", pois.getJSONObject(i), temp, appDir);
			Poi poi = Poi.fromJson(new JSONObject(readFile(new File(dir, "poi.json"))));
			database.put("pois", dir.getName(), poi.name, poi.address.city);
			poiIds.add(dir.getName());
			if (progress(callback, SyncProgress.Step.SYNCHRONIZING_POIS, poiCount, i + 1, trekCount, 0)) {
				return null;
			}
		}
		if (progress(callback, SyncProgress.Step.SYNCHRONIZING_TREKS, poiCount, poiCount, trekCount, 0)) {
			return null;
		}
		HashSet<String> trekIds = new HashSet<>();
		JSONArray trekPois = new JSONArray();
		for (int i = 0; i < trekCount; i++) {
			File dir = downloadObject(userUrl, "treks", treks.getJSONObject(i), temp, appDir);
			// the trek POIs of all treks are kept together in trek_pois.json
			File trekPoiFile = new File(dir, "trek_poi.json");
			JSONObject trekPoi = new JSONObject(readFile(trekPoiFile));
			trekPoiFile.delete();
			trekPois.put(trekPoi);
			Trek trek = Trek.fromJson(new JSONObject(readFile(new File(dir, "trek.json"))));
			database.put("treks", dir.getName(), trek.title, TrekPoi.fromJson(trekPoi).address.city.name);
			trekIds.add(dir.getName());
			if (progress(callback, SyncProgress.Step.SYNCHRONIZING_TREKS, poiCount, poiCount, trekCount, i + 1)) {
				return null;
			}
		}
		Files.write(new File(appDir, "trek_pois.json").toPath(), trekPois.toString().getBytes("UTF-8"));
		if (progress(callback, SyncProgress.Step.REMOVING_OLD_DATA, poiCount, poiCount, trekCount, trekCount)) {
			return null;
		}
		removeOthers(database, new File(appDir, "pois"), poiIds);
		removeOthers(database, new File(appDir, "treks"), trekIds);
		delete(temp);
		return IgnRandoSyncResult.SYNCED;
	}

	/** Tells the callback, if any, the progress; true when it asks to stop. */
	public static boolean progress(IgnRandoSyncCallback callback, SyncProgress.Step step, int poiCount, int syncedPoiCount,
			int trekCount, int syncedTrekCount) {
		if (callback == null) {
			return false;
		}
		callback.publishProgress(new SyncProgress(step, poiCount, syncedPoiCount, trekCount, syncedTrekCount));
		return callback.isStopping();
	}

	/**
	 * Downloads an object of the objects list ({"id", "files": paths in its folder}) to the temp
	 * folder, then puts it in place of the old one, as &lt;kind&gt;/&lt;id&gt; in the app folder.
	 */
	public static File downloadObject(String userUrl, String kind, JSONObject object, File temp, File appDir)
			throws IOException, JSONException {
		String id = object.getString("id");
		File tempDir = new File(temp, kind + "/" + id);
		tempDir.mkdirs();
		JSONArray files = object.getJSONArray("files");
		for (int i = 0; i < files.length(); i++) {
			String path = files.getString(i);
			File file = new File(tempDir, path);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), readBytes(userUrl + kind + "/" + id + "/" + path));
		}
		File dir = new File(appDir, kind + "/" + id);
		delete(dir);
		dir.getParentFile().mkdirs();
		if (!tempDir.renameTo(dir)) {
			throw new IOException("Unable to move " + tempDir);
		}
		return dir;
	}

	/** Removes the objects of a kind's folder whose ids are not kept. */
	public static void removeOthers(IgnRandoDatabase database, File kindDir, Set<String> keptIds) {
		File[] dirs = kindDir.listFiles();
		for (int i = 0; dirs != null && i < dirs.length; i++) {
			if (!keptIds.contains(dirs[i].getName())) {
				delete(dirs[i]);
				database.remove(kindDir.getName(), dirs[i].getName());
			}
		}
	}

	/** Deletes a file or a folder with all it holds. */
	public static void delete(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}

	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The base URL of a server the app calls: a setting whose default is the real host.
	 */
	public static String getServerUrl(Context context, String key, String defaultUrl) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultUrl);
	}

	public static String getIgnRandoServerUrl(Context context) {
		return getServerUrl(context, IGN_RANDO_SERVER_URL, "https://ignrando.fr");
	}

	/**
	 * Opens a connection; an https one trusts only the pinned certificate of IgnPluginApplication.
	 */
	public static HttpURLConnection openConnection(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (connection instanceof HttpsURLConnection && IgnPluginApplication.sslSocketFactory != null) {
			((HttpsURLConnection) connection).setSSLSocketFactory(IgnPluginApplication.sslSocketFactory);
		}
		return connection;
	}

	public static byte[] readBytes(String url) throws IOException {
		HttpURLConnection connection = openConnection(url);
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			connection.disconnect();
		}
	}

	public static String readUrl(String url) throws IOException {
		return new String(readBytes(url), "UTF-8");
	}
}
