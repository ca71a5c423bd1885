package de.galbevo.firstspirit.manager;

import de.galbevo.common.PublicManager;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.storage.cleanup.CleanUpParameters;
import de.galbevo.firstspirit.storage.cleanup.CleanUpResult;
import de.galbevo.firstspirit.storage.cleanup.VariableStorage;

import java.io.IOException;
import java.io.InputStream;

/**
 * Manages archives to the store.
 */
@PublicManager
public interface ArchiveManager {

	/**
	 * Name of this manager in client.
	 */
	String NAME = "ArchiveManager";

	/**
	 * Retrieves the archive with given id.
	 * @param projectId The ID of the project.
	 * @param archiveId The ID of the archive to be retrieved.
	 * @return The descriptor of the requested archive.
	 * @throws java.io.IOException If there is a problem.
	 */
	ArchiveDTO getArchive(long projectId, long archiveId) throws IOException;

	/**
	 * Deletes an existing archive with the given ID.
	 * @param projectId The ID of the project.
	 * @param archiveId The ID of the archive to be deleted.
	 * @throws java.io.IOException If there is a problem.
	 */
	void deleteArchive(long projectId, long archiveId) throws IOException;

	/**
	 * Returns all existing archives.
	 * @param projectId The ID of the project.
	 * @return Input stream with the representation of the requested archives.
	 * @throws java.io.IOException If there is a problem.
	 */
	InputStream getArchives(long projectId) throws IOException;

	/**
	 * Retrieves the element entry with given id.
	 * @param projectId The ID of the project.
	 * @param entryId The ID of the element entry to be retrieved.
	 * @return A DTO of the specified element entry.
	 * @throws java.io.IOException If there is a problem.
	 */
	ElementEntryDTO getElementEntry(long projectId, long entryId) throws IOException;

	/**
	 * Retrieves the data described by {@link ElementEntryDTO} for a specified element.
	 * @param projectId The ID of the project which elementID is based on.
	 * @param elementId The Element ID of the requested element entries.
	 * @return A stream containing the element entries of the specified element.
	 * @throws java.io.IOException
	 */
	InputStream getElementEntries(long projectId, long elementId) throws IOException;


	/**
	 * Retrieves the data described by {@link ElementEntryDTO} for a specified element.
	 * @param projectId The ID of the project which elementID is based on.
	 * @param elementId The Element ID of the requested element entries.
	 * @return A stream containing the element entries of the specified element.
	 * @throws java.io.IOException
	 */
	InputStream getElementEntriesById(long projectId, long elementId) throws IOException;

	/**
	 * Retrieves the data described by {@link ElementEntryDTO} for a specified element.
	 * @param projectId The ID of the project which elementUid is based on.
	 * @param elementUid The Element UID of the requested element entries.
	 * @return A stream containing the element entries of the specified element.
	 * @throws java.io.IOException
	 */
	InputStream getElementEntriesByUid (long projectId, String elementUid) throws IOException;


	/**
	 * Performs the installation of previously uploaded data.
	 * @param projectId The ID of the project.
	 * @param archiveId The ID of the archive to be installed.
	 * @param password The optional password for archive data.
	 * @return Two counts describing the install of the archived data.
	 * @throws java.io.IOException Thrown if an IO problem occurs on installation.
	 */
	Pair<Long, Long> installArchive(long projectId, long archiveId, String password) throws IOException;

	/**
	 * Performs a cleanup of the storage.
	 * @param storageLayout The storage to be cleaned up.
	 * @param params The cleanup parameters.
	 * @return The cleanup result.
	 * @throws java.io.IOException
	 */
	CleanUpResult cleanUp(VariableStorage storageLayout, CleanUpParameters params) throws IOException;

	/**
	 * Reverts the project to the revision specified with a revision id.
	 * @param projectId The ID of the project.
	 * @param revisionId The revision id is used to identify the revision to which the project is reverted.
	 * @param force <c>true</c>, unsaved changes will be ignored.
	 * @return The project archive from the revert operation.
	 * @throws java.io.IOException
	 */
	ArchiveDTO revertProject(long projectId, long revisionId, boolean force) throws IOException;

	/**
	 * Retrieves the entity entries of a specified entity.
	 * @param projectId The ID of the project which entityID is based on.
	 * @param entityId The ID of the requested entity.
	 * @return A stream containing the entity entries of the specified entity.
	 * @throws java.io.IOException
	 */
	InputStream getEntityEntries(long projectId, long entityId) throws IOException;

	/**
	 * Retrieves the revision entries of a revision.
	 * @param projectId The ID of the project which revisionID is based on.
	 * @param revisionId The revisionId which determines the revision to be queried.
	 * @return A stream containing the revision entries.
	 */
	InputStream getRevisionEntries(long projectId, long revisionId) throws IOException;

	/**
	 * Retrieve the revision number of the minimum revision that is archived.
	 * @param projectId The project.
	 * @return The revision number of the minimum revision that is archived.
	 */
	long getMinArchivedRevision(long projectId);

	/**
	 * @return true while a clean up of the project's repository is running
	 */
	boolean isCleanUpRunning(long projectId);
}
