/*
 * Declares storage for archives and for the element, entity and revision entries that belong to
 * them, on top of the cache and closeable contracts. An implementation is opened with string
 * properties and closed again, and it reports a last-used time. Single records are read, written
 * or deleted by id. Queries over many records do not return collections; they push each result
 * into an ArchiveDbListener.
 */
package de.galbevo.firstspirit.storage;

import de.galbevo.firstspirit.manager.ArchiveDTO;
import de.galbevo.firstspirit.manager.ElementEntry;
import de.galbevo.firstspirit.manager.ElementEntryDTO;
import de.galbevo.firstspirit.manager.EntityEntryDTO;
import de.galbevo.firstspirit.manager.RevisionEntryDTO;
import de.galbevo.firstspirit.store.access.ElementInfoImpl;
import de.galbevo.or.impl.schema.EntityInfoImpl;
import de.galbevo.storage.Cache;

import java.io.Closeable;
import java.util.Map;

public interface ArchiveDb extends Cache, Closeable  {
	void open(final Map<String, String> properties) throws StorageException;

	@Override
	void close();

	long getLastUsed();


	void touch();


	/**
	 * Each archive, element-entry and revision-entry group follows the same pattern: get, delete
	 * and set by id, plus create, which returns the new DTO.
	 */
	ArchiveDTO getArchive(final long archiveId) throws StorageException;

	void deleteArchive(final long archiveId) throws StorageException;

	void setArchive(final ArchiveDTO archive) throws StorageException;

	ArchiveDTO createArchive(final String name, final long type) throws StorageException;

	/**
	 * Results arrive through the listener's setCount, next and finish callbacks, and next can
	 * return false to stop early.
	 */
	void getArchives(final ArchiveDbListener<ArchiveDTO> listener) throws StorageException;


	ElementEntryDTO getElementEntry(final long elementEntryId) throws StorageException;

	void deleteElementEntry(final long elementEntryId) throws StorageException;

	void setElementEntry(final ElementEntryDTO elementEntry) throws StorageException;

	/**
	 * The task ids are passed as a plain long array next to the element info and the entry type.
	 */
	ElementEntryDTO createElementEntry(final long archiveId, final ElementInfoImpl elementInfo, final ElementEntry.Type type, final long[] taskIds) throws StorageException;

	void getElementEntries(final long archiveId, final ArchiveDbListener<ElementEntryDTO> listener) throws StorageException;

	/**
	 * Looks up by element id. The overload below uses the element uid string instead, and both
	 * report matches through the listener.
	 */
	public void getElementEntriesById(final long elementId, final ArchiveDbListener<ElementEntryDTO> listener) throws StorageException;

	public void getElementEntriesByUid(final String elementUid, final ArchiveDbListener<ElementEntryDTO> listener) throws StorageException;


	/**
	 * Entity entries can only be created or listed by archive; no get, set or delete by id is
	 * declared for them.
	 */
	EntityEntryDTO createEntityEntry(final long archiveId, final EntityInfoImpl entityInfo) throws StorageException;

	void getEntityEntries(final long archiveId, final ArchiveDbListener<EntityEntryDTO> listener) throws StorageException;


	RevisionEntryDTO getRevisionEntry(final long revisionEntryId) throws StorageException;

	void deleteRevisionEntry(final long revisionEntryId) throws StorageException;

	void setRevisionEntry(final RevisionEntryDTO revisionEntry) throws StorageException;

	RevisionEntryDTO createRevisionEntry(final long archiveId, final Revision revision) throws StorageException;

	/**
	 * This overload shares its name with the id lookup above, but it takes an archive id and a
	 * listener instead of returning a single DTO.
	 */
	void getRevisionEntry(final long archiveId, final ArchiveDbListener<RevisionEntryDTO> listener) throws StorageException;

	void getRevisionEntryById(final long revisionId, ArchiveDbListener<RevisionEntryDTO> listener) throws StorageException;

	void getRevisionEntries(final long archiveId, final ArchiveDbListener<RevisionEntryDTO> listener) throws StorageException;
}
