package shared.core.plugin.ign.common.task;

import android.util.Log;

import com.at.ewalk.plugin.ign.data.PluginFeatures;
import com.at.ewalk.plugin.ign.service.IgnRandoSyncService;

import common.util.AppDirUtils;
import shared.core.plugin.ign.common.sync.IgnRandoSyncResult;

/**
 * Started by IgnRandoSyncService.cancelSync, whose stopping flag ends the sync under way after its
 * current step or object: once that sync has ended (both hold AppDirUtils' lock), runs a new one
 * and publishes its result, unless that one is stopped in turn.
 */
public class SyncCancelTask implements Runnable {
	public final IgnRandoSyncService service;

	public SyncCancelTask(IgnRandoSyncService service) {
		this.service = service;
	}

	@Override
	public void run() {
		synchronized (AppDirUtils.class) {
			service.stopping = false;
			IgnRandoSyncResult result;
			try {
				result = AppDirUtils.syncTreks(service, PluginFeatures.getIgnId(service), service);
			} catch (Exception e) {
				Log.w(getClass().getName(), "IGN Rando sync failed", e);
				result = IgnRandoSyncResult.FAILED;
			}
			if (result != null) {
				service.publishResult(result);
			}
		}
	}
}
