/*
 * Base record of what one export step did to files: a type and a status fixed at construction,
 * plus the file handles that were created, updated, deleted or moved. Created, updated and deleted
 * handles go into hash sets, so equal handles collapse into one. Moves are kept in order as (old,
 * new) pairs. The adders are package-private, and the final getters return the live collections,
 * so later additions are visible through collections fetched earlier. Subclasses supply `getName`.
 */
package de.galbevo.firstspirit.store.access.nexport;

import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.store.access.nexport.io.ExportInfoFileHandle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <b>Internal class</b>
 * 
 * Holds informations of export process.
 * 
 * not threadsafe.
 * 
 */
public abstract class ExportInfoImpl implements ExportInfo {
	
	private final Type _type;
	private final ExportStatus _exportStatus;
	/**
	 * The three sets are filled only through the package-private adders below.
	 */
	private final Set<ExportInfoFileHandle> _createdFiles;
	private final Set<ExportInfoFileHandle> _updatedFiles;
	private final Set<ExportInfoFileHandle> _deletedFiles;
	private final List<Pair<ExportInfoFileHandle, ExportInfoFileHandle>> _movedFiles;

	ExportInfoImpl(final Type type, final ExportStatus exportStatus) {
		_type = type;
		_exportStatus = exportStatus;

		_createdFiles = new HashSet<ExportInfoFileHandle>();
		_updatedFiles = new HashSet<ExportInfoFileHandle>();
		_deletedFiles = new HashSet<ExportInfoFileHandle>();
		_movedFiles = new ArrayList<Pair<ExportInfoFileHandle, ExportInfoFileHandle>>();
	}

	final void addCreatedFile(final ExportInfoFileHandle fileHandle) {
		_createdFiles.add(fileHandle);
	}

	final void addUpdatedFile(final ExportInfoFileHandle fileHandle) {
		_updatedFiles.add(fileHandle);
	}

	final void addDeletedFile(final ExportInfoFileHandle fileHandle) {
		_deletedFiles.add(fileHandle);
	}
	
	/**
	 * Moves are not deduplicated; the same pair added twice appears twice.
	 */
	final void addMovedFiles(final ExportInfoFileHandle from, final ExportInfoFileHandle to) {
		_movedFiles.add(new Pair<ExportInfoFileHandle, ExportInfoFileHandle>(from, to));
	}

	@Override
	public final Type getType() {
		return _type;
	}
	
	@Override
	public final ExportStatus getStatus() {
		return _exportStatus;
	}

	@Override
	public final Set<ExportInfoFileHandle> getCreatedFileHandles() {
		// The internal set itself is returned, not a copy.
		return _createdFiles;
	}

	@Override
	public final Set<ExportInfoFileHandle> getUpdatedFileHandles() {
		return _updatedFiles;
	}

	@Override
	public final Set<ExportInfoFileHandle> getDeletedFileHandles() {
		return _deletedFiles;
	}
	
	@Override
	public final Collection<Pair<ExportInfoFileHandle, ExportInfoFileHandle>> getMovedFileHandles() {
		return _movedFiles;
	}

}
