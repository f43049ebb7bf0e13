package shared.core.plugin.ign.common.sync;

/**
 * How a sync of the IGN Rando space ended.
 */
public enum IgnRandoSyncResult { SYNCED, NOT_LOGGED_IN, FAILED }
