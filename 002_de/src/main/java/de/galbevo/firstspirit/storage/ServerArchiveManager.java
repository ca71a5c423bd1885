package de.galbevo.firstspirit.storage;

import de.galbevo.firstspirit.manager.ArchiveDTO;
import de.galbevo.firstspirit.manager.ArchiveManager;
import de.galbevo.firstspirit.manager.ElementEntry;
import de.galbevo.firstspirit.manager.ElementEntryDTO;
import de.galbevo.firstspirit.manager.EntityEntryDTO;
import de.galbevo.firstspirit.manager.RevisionEntryDTO;
import de.galbevo.firstspirit.store.access.ElementInfoImpl;
import de.galbevo.or.impl.schema.EntityInfoImpl;

import java.io.IOException;

/**
 * Special {@link ArchiveManager} containing additional methods for management of archives which are not
 * accessible in external clients.
 */
public interface ServerArchiveManager extends ArchiveManager
{
	/** Create a new archive with the given name in the specified archive database.
	 * @param repositoryId the target repository id
	 * @param archiveName the name of the new archive
	 * @param archiveId the archive id
	 * @return the created archive dto
	 * @throws IOException if an error occurs
	 */
	ArchiveDTO createArchive(long repositoryId, String archiveName, long archiveId) throws IOException;

	/** Closes the given archive database.
	 * @param archiveId the archive database id
	 * @throws IOException if an error occurs
	 */
	void closeArchiveDb(long archiveId) throws IOException;

	/** Save the given archive dto in the database.
	 * @param repositoryId the target repository id
	 * @param archive the archive to persist
	 * @throws IOException if an error occurs
	 */
	void setArchive(long repositoryId, ArchiveDTO archive) throws IOException;

	/** Create a new element entry in the given archive database.
	 * @param archiveId the target repository id
	 * @param elementId the element id
	 * @param elementInfo the element info
	 * @param elementType the element type
	 * @param entryIds the entry ids of the children
	 * @return the created element entry dto
	 * @throws IOException if an error occurs
	 */
	ElementEntryDTO createElementEntry(long archiveId, long elementId, ElementInfoImpl elementInfo, ElementEntry.Type elementType, long[] entryIds) throws IOException;

	/** Delete the element entry with the given id from the archive.
	 * @param archiveId the target repository id
	 * @param entryId the entry id to delete
	 * @throws IOException if an error occurs
	 */
	void deleteElementEntry(long archiveId, long entryId) throws IOException;

	/** Save the given element entry dto in the database.
	 * @param repositoryId the target repository id
	 * @param elementEntry the element entry to persist
	 * @throws IOException if an error occurs
	 */
	void setElementEntry(final long repositoryId, ElementEntryDTO elementEntry) throws IOException;

	/** Create a new entity entry in the given archive database.
	 * @param archiveId the target repository id
	 * @param entityId the entity id
	 * @param entityInfo the entity info
	 * @return the created entity entry dto
	 * @throws IOException if an error occurs
	 */
	EntityEntryDTO createEntityEntry(long archiveId, long entityId, EntityInfoImpl entityInfo) throws IOException;

	/** Create a new revision entry in the given archive database.
	 * @param repositoryId the target repository id
	 * @param handleId the revision entry information
	 * @param revision the target revision of the revision entry
	 * @return the created revision entry dto
	 * @throws IOException if an error occurs
	 */
	RevisionEntryDTO createRevisionEntry(long repositoryId, long handleId, Revision revision) throws IOException;

}
