package shared.plugin.map.provider.impl.tiles;

import android.content.Context;

import common.util.AppDirUtils;

/**
 * Where the plug-in's map-source definitions are refreshed from: the map-source server.
 */
public class TileStore {
	/** The setting that holds the map-source server's base URL. */
	public static final String MAP_SOURCE_SERVER_URL = "map_source_server_url";

	public final Context context;
	public final String serverUrl;

	/** serverUrl: the map-source server's base URL, null for the setting's. */
	public TileStore(Context context, String serverUrl) {
		this.context = context;
		this.serverUrl = serverUrl;
	}

	public String getServerUrl() {
		return serverUrl != null ? serverUrl
				: AppDirUtils.getServerUrl(context, MAP_SOURCE_SERVER_URL, "https://map-sources.example.org");
	}
}
