package de.galbevo.firstspirit.client.io;

/**
 * Marks a client service that belongs to the {@link ProjectConnection} of one project: it is registered at
 * that connection and lives only as long as it.
 */
public interface ProjectClientService {
}
