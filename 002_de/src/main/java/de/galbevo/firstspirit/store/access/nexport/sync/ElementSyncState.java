package de.galbevo.firstspirit.store.access.nexport.sync;

/**
 * This enum encapsulates element related synchronization actions.
 */
public enum ElementSyncState
{
	/**
	 * NO_SYNC is the default; every other value counts as a pending sync action.
	 */
	NO_SYNC, EXPORT, IMPORT_UPDATE, DELETE
}
