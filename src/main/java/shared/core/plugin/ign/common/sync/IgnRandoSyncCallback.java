package shared.core.plugin.ign.common.sync;

import com.at.ewalk.plugin.ign.model.SyncProgress;

/**
 * What a sync of the IGN Rando space reports to, and asks of, the one that runs it.
 */
public interface IgnRandoSyncCallback {
	/** Whether the sync must stop, at the next file. */
	boolean isStopping();

	void publishProgress(SyncProgress progress);

	void publishResult(IgnRandoSyncResult result);
}
