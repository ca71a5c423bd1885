package de.galbevo.firstspirit.access.schedule;

/**
 * Encode the kind of available task at the server.
 */
public enum RemoteTaskType {
	/**
	 * NONE marks a task that runs locally rather than on another cluster node.
	 */
	NONE,
	BACKUP,
	GENERATE
}
