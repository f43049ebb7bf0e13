/*
 * Fetches the map-source JSON from the tile store's server URL plus /map_sources and upserts it
 * into the plug-in database through saveMapSources.
 */
package shared.plugin.map.provider.impl.task;

import android.util.Log;

import com.at.ewalk.plugin.ign.contentprovider.PluginContentProvider;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import common.util.AppDirUtils;
import shared.plugin.map.provider.impl.data.OfflineMapDatabase;
import shared.plugin.map.provider.impl.tiles.TileStore;

/**
 * Run once internet access is back: refreshes the plug-in's map-source definitions from the
 * map-source server (GET /map_sources, the JSON of OfflineMapDatabase.saveMapSources).
 */
public class DownloadTask implements Runnable {
	public final PluginContentProvider provider;

	public DownloadTask(PluginContentProvider provider) {
		this.provider = provider;
	}

	@Override
	public void run() {
		TileStore store = provider.tileStore;
		try {
			JSONObject sources = new JSONObject(AppDirUtils.readUrl(store.getServerUrl() + "/map_sources"));
			OfflineMapDatabase.saveMapSources(OfflineMapDatabase.getInstance(store.context).getWritableDatabase(), sources);
		} catch (IOException | JSONException e) {
			// Network and parse failures are only logged, so the stored sources stay as they were,
			// apart from entries that saveMapSources had already written before a bad one.
			Log.w(getClass().getName(), "Unable to refresh the map sources", e);
		}
	}
}
