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
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/**
 * The plug-in's folders, host app versions, network and number helpers.
 */
public class AppDirUtils {

	public static File getAppDir(Context context) {
		return context.getFilesDir();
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
