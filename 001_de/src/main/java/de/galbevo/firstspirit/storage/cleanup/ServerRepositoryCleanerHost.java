package de.galbevo.firstspirit.storage.cleanup;

/**
 * Provides access to managers from server repository context.
 */
public interface ServerRepositoryCleanerHost
{
	/**
	 * Returns the manager for a type from the provider.
	 * 
	 * @param managerType The type of the manager to return
	 * @return The manager 
	 */
	<T> T getManager(Class<T> managerType);
	
	/**
	 * Checks if the project with given id exists.
	 * 
	 * @param projectId the project id to check.
	 * @return true if project exists, else false
	 */
	boolean projectExists(final Long projectId);
}
