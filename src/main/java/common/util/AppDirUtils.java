package common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.at.ewalk.plugin.ign.application.IgnPluginApplication;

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
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.plugin.core.shared.common.data.model.Poi;
import base.common.core.plugin.main.data.model.Trek;
import base.common.core.plugin.main.data.model.TrekPoi;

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

	/** Syncs the user's IGN Rando space to the app folder (see IgnRandoSyncService). */
	public static void syncTreks(Context context, String account) throws IOException, JSONException {
		throw new UnsupportedOperationException("written with the IGN Rando sync");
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
