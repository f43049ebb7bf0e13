package com.at.ewalk.plugin.ign.model;

/**
 * Where a sync of the IGN Rando space stands: its step and, from the POI step on, how many POIs and
 * treks there are and how many of them are synced.
 */
public class SyncProgress {
	/** The steps of a sync, in their order. */
	public enum Step { CREATING_TEMP_FOLDER, DOWNLOADING_OBJECTS, SYNCHRONIZING_POIS, SYNCHRONIZING_TREKS, REMOVING_OLD_DATA }

	public final Step step;
	public final int poiCount;
	public final int syncedPoiCount;
	public final int trekCount;
	public final int syncedTrekCount;

	public SyncProgress(Step step, int poiCount, int syncedPoiCount, int trekCount, int syncedTrekCount) {
		this.step = step;
		this.poiCount = poiCount;
		this.syncedPoiCount = syncedPoiCount;
		this.trekCount = trekCount;
		this.syncedTrekCount = syncedTrekCount;
	}
}
