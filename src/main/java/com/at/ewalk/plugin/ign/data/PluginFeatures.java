package com.at.ewalk.plugin.ign.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import shared.plugin.map.provider.impl.data.OfflineMapDatabase;

/**
 * What the plug-in offers the host app and the user's IGN Rando account, kept as settings.
 */
public class PluginFeatures {
	public enum AccessLevel { FREE, PREMIUM }

	public static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("plugin_features", Context.MODE_PRIVATE);
	}

	/** The IGN id of the logged-in user, null when nobody is logged in. */
	public static String getIgnId(Context context) {
		return preferences(context).getString("ign_id", null);
	}

	public static void setIgnId(Context context, String ignId) {
		preferences(context).edit().putString("ign_id", ignId).commit();
	}

	/** The account whose treks the host app gets: the IGN id. */
	public static String getTrekAccount(Context context) {
		return getIgnId(context);
	}

	public static void setAccessLevel(Context context, AccessLevel accessLevel) {
		preferences(context).edit().putString("access_level", accessLevel.name()).commit();
	}

	/** Whether the IGN Rando space (picking and sharing treks) is on; it is until the user disables it. */
	public static boolean isTrekEnabled(Context context) {
		return preferences(context).getBoolean("trek_enabled", true);
	}

	public static void setTrekEnabled(Context context, boolean enabled) {
		preferences(context).edit().putBoolean("trek_enabled", enabled).commit();
	}

	/** Whether the host app gets the plug-in's map sources: the "is_enabled" row of PLUGIN_INFO, which the host sets. */
	public static boolean isMapSourcesEnabled(Context context) {
		try (Cursor c = OfflineMapDatabase.getInstance(context).getReadableDatabase()
				.rawQuery("SELECT is_enabled FROM PLUGIN_INFO WHERE key = ?", new String[]{"is_enabled"})) {
			return c.moveToFirst() && c.getInt(0) != 0;
		}
	}
}
