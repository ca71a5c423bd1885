package de.galbevo.storage;

import java.io.IOException;

/**
 * A store that can be frozen for backups.
 */
public interface BackupAware
{
	/**
	 * Starts the backup mode. No more updates will be allowed in the store until the backup mode
	 * is ended.
	 */
	void startBackupMode() throws IOException;

	/**
	 * Ends the backup mode allowing further updates in the store.
	 */
	void endBackupMode() throws IOException;

	/**
	 * True between startBackupMode and endBackupMode.
	 */
	boolean isInBackupMode();
}
