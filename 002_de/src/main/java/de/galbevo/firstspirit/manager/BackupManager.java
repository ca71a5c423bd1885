package de.galbevo.firstspirit.manager;

import de.galbevo.common.PublicManager;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.backup.ServerBackupProgress;
import de.galbevo.firstspirit.common.TimeoutException;
import de.galbevo.firstspirit.server.backup.ProjectBackupListener;
import de.galbevo.firstspirit.server.backup.ServerBackupListener;

import java.io.IOException;
import java.util.List;

/**
 * The manager for triggering and influencing the backup process.
 */
@PublicManager
public interface BackupManager {

	String NAME = "BackupManager";

	/**
	 * This file name is a fixed constant, so every reader and writer of the restore list has to
	 * use this same name.
	 */
	String RESTORE_PROJECTS_FILE_NAME = "RestoreProjects.txt";

	/**
	 * A listener is registered for server-wide backups. It should be removed again with the
	 * matching remove method.
	 */
	void addServerBackupListener( final ServerBackupListener listener );

	void removeServerBackupListener( final ServerBackupListener listener );

	/**
	 * A listener is registered for single-project backups. It should be removed again with the
	 * matching remove method.
	 */
	void addProjectBackupListener(final ProjectBackupListener listener );

	void removeProjectBackupListener( final ProjectBackupListener listener );

	/**
	 * For server use to prepare other components for server backup.
	 */
	void serverBackupPrepare( final long timeout, final long timeoutID ) throws TimeoutException;

	/**
	 * For server use to clean the components for server backup.
	 */
	void serverBackupDone();

	/**
	 * Starts the single project backup mode.
	 * @param agentId The id of the agent, which has activated the project backup mode.
	 */
	void startProjectBackupMode( final long agentId );

	/**
	 * Ends the single project backup mode.
	 * @param agentId The id of the agent, which has activated the project backup mode.
	 */
	void endProjectBackupMode( final long agentId );

	/**
	 * Start the server backup process for all components, which have registered their backup listeners.
	 * @throws de.galbevo.firstspirit.common.TimeoutException If the backup could not be started within the timeout.
	 */
	void startServerBackup( final long timeoutID, final long timeout ) throws TimeoutException;

	/**
	 * Return the server backup progress information.
	 * @return The server backup progress information.
	 */
	ServerBackupProgress getServerBackupProgress();

	/**
	 * Reads the list of projects to be restored.
	 * @return The list of meta data for the projects to be restored.
	 * @throws java.io.IOException
	 */
	List<Pair<Long,String>> getRestoreProjects() throws IOException;
}
