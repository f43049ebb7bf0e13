package com.at.ewalk.plugin.ign.activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.at.ewalk.plugin.ign.data.PluginFeatures;
import com.at.ewalk.plugin.ign.service.IgnRandoSyncService;

import common.util.AppDirUtils;

/**
 * Joins IgnRandoActivity and its sync service, and shows the state they are in: the not-set panel
 * when nobody is logged in; on the screen's first connection, the sync (started here when online)
 * or, offline, the synced treks and POIs. Later connections (the menu is rebuilt after login or
 * logout) leave the screen as onActivityResult set it.
 */
public class SyncServiceConnection implements ServiceConnection {
	public final IgnRandoActivity activity;

	public SyncServiceConnection(IgnRandoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		IgnRandoSyncService service = ((IgnRandoSyncService.LocalBinder) binder).getService();
		boolean opening = activity.syncService == null;
		activity.syncService = service;
		activity.syncConnection = this;
		service.activity = activity;

		if (PluginFeatures.getIgnId(activity) == null) {
			activity.showIgnNotSet();
		} else if (opening) {
			if (!AppDirUtils.isNetworkAvailable(activity)) {
				activity.refreshTabs();
			} else {
				activity.showSynchronizing();
				if (!service.stopping) {
					service.cancelSync();
				}
			}
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		activity.syncService = null;
	}
}
