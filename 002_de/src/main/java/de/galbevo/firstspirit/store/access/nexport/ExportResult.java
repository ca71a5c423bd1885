/*
 * Collects the outcome of an export run. Package-private add methods record exported file handles
 * by kind (created, updated, deleted, moved), and addElement files each export info under its
 * status. The public getters of ExportOperation.Result read these back. The getters that return
 * plain FileHandle sets build them lazily from each handle's delegate and cache the first result,
 * so additions made after that first call do not appear in them.
 */
package de.galbevo.firstspirit.store.access.nexport;

import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.store.access.nexport.io.ExportInfoFileHandle;
import de.galbevo.firstspirit.store.access.nexport.io.ExportInfoFileHandleImpl;
import de.galbevo.firstspirit.store.access.nexport.operations.ExportOperation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Contains the file handles of all exported elements, sorted in their export
 * status, i.e. createdElements, updatedElements etc.
 *
 */
public class ExportResult implements ExportOperation.Result {

	private Set<ExportInfoFileHandle> _createdFiles;
	private Set<ExportInfoFileHandle> _updatedFiles;
	private Set<ExportInfoFileHandle> _deletedFiles		= new LinkedHashSet<ExportInfoFileHandle>();
	private final Collection<Pair<ExportInfoFileHandle, ExportInfoFileHandle>> _movedFiles;

	/**
	 * Caches for the delegate sets; null means the matching getter has not been called yet.
	 */
	private Set<FileHandle> _createdObsoleteFileHandles;
	private Set<FileHandle> _updatedObsoleteFileHandles;
	private Set<FileHandle> _deletedObsoleteFileHandles;

	/**
	 * Holds one list per ExportStatus. preFillMap creates every list up front, so the element
	 * getters return an empty list rather than null when nothing was recorded.
	 */
	private final EnumMap<ExportStatus, Collection<ExportInfo>> _exportInfosByStatus;
	

	ExportResult() {
		this._updatedFiles    = new LinkedHashSet<ExportInfoFileHandle>();
		this._createdFiles    = new LinkedHashSet<ExportInfoFileHandle>();
		this._movedFiles      = new ArrayList<Pair<ExportInfoFileHandle, ExportInfoFileHandle>>();

		_exportInfosByStatus = new EnumMap<ExportStatus, Collection<ExportInfo>>(ExportStatus.class);
		preFillMap();
	}

	private void preFillMap() {
		for (ExportStatus status : ExportStatus.values()) {
			_exportInfosByStatus.put(status, new ArrayList<ExportInfo>());
		}
	}

	/**
	 * Relies on preFillMap having created a list for every status, so no null check is needed
	 * before adding.
	 */
	public void addElement(final ExportInfo exportInfo) {
		final Collection<ExportInfo> exportInfos = _exportInfosByStatus.get(exportInfo.getStatus());
		exportInfos.add(exportInfo);
	}

	// Files

	@Override
	public Set<FileHandle> getCreatedFiles() {
		if (_createdObsoleteFileHandles == null) {
			// Built only once; for example, one created file, then this call, then a second
			// created file still returns a set of size one.
			_createdObsoleteFileHandles = copyDelegates(_createdFiles); // Lazy
		}
		return _createdObsoleteFileHandles;
	}

	/**
	 * Every handle must be an ExportInfoFileHandleImpl or the cast throws ClassCastException. The
	 * result is a HashSet, so the insertion order kept by the LinkedHashSet source is lost. A null
	 * source yields an immutable empty set.
	 */
	private Set<FileHandle> copyDelegates(final Set<ExportInfoFileHandle> exportFileHandles) {
		if(exportFileHandles == null) {
			return Collections.<FileHandle>emptySet();
		}
		final Set<FileHandle> obsoleteFileHandles = new HashSet<FileHandle>(exportFileHandles.size());
		for (ExportInfoFileHandle createdFile : exportFileHandles) {
			obsoleteFileHandles.add(((ExportInfoFileHandleImpl)createdFile).getDelegate());
		}
		return obsoleteFileHandles;
	}

	@Override
	public Set<FileHandle> getUpdatedFiles() {
		if (_updatedObsoleteFileHandles == null) {
			_updatedObsoleteFileHandles = copyDelegates(_updatedFiles); // Lazy
		}
		return _updatedObsoleteFileHandles;
	}

	@Override
	public Set<FileHandle> getDeletedFiles() {
		if (_deletedObsoleteFileHandles == null) {
			_deletedObsoleteFileHandles = copyDelegates(_deletedFiles); // Lazy
		}
		return _deletedObsoleteFileHandles;
	}

	@Override
	public Set<ExportInfoFileHandle> getCreatedFileHandles() {
		return getReturnedExportInfoFileHandles(_createdFiles);
	}

	@Override
	public Set<ExportInfoFileHandle> getUpdatedFileHandles() {
		return getReturnedExportInfoFileHandles(_updatedFiles);
	}

	@Override
	public Set<ExportInfoFileHandle> getDeletedFileHandles() {
		return getReturnedExportInfoFileHandles(_deletedFiles);
	}

	/**
	 * Returns the internal set itself rather than a copy, so callers see later additions and can
	 * modify it. A null set becomes an immutable empty set.
	 */
	private Set<ExportInfoFileHandle> getReturnedExportInfoFileHandles(final Set<ExportInfoFileHandle> fileHandles) {
		return fileHandles != null ? fileHandles : Collections.<ExportInfoFileHandle>emptySet();
	}

	@Override
	public Collection<Pair<ExportInfoFileHandle, ExportInfoFileHandle>> getMovedFileHandles() {
		return _movedFiles;
	}

	/**
	 * The set is created lazily because callers may reach here with it null. Adding the same
	 * handle twice keeps one entry in its first position.
	 */
	void addDeletedFile(final ExportInfoFileHandle fileHandle) {
		if (_deletedFiles == null) {
			_deletedFiles = new LinkedHashSet<ExportInfoFileHandle>();
		}
		_deletedFiles.add(fileHandle);
	}

	void addDeletedFiles(final Collection<ExportInfoFileHandle> fileHandles) {
		if (_deletedFiles == null) {
			_deletedFiles = new LinkedHashSet<ExportInfoFileHandle>();
		}
		_deletedFiles.addAll(fileHandles);
	}

	void addCreatedFile(final ExportInfoFileHandle fileHandle) {
		if (_createdFiles == null) {
			_createdFiles = new LinkedHashSet<ExportInfoFileHandle>();
		}
		_createdFiles.add(fileHandle);
	}

	void addCreatedFiles(final Collection<ExportInfoFileHandle> fileHandles) {
		if (_createdFiles == null) {
			_createdFiles = new LinkedHashSet<ExportInfoFileHandle>();
		}
		_createdFiles.addAll(fileHandles);
	}

	void addUpdatedFiles(final Collection<ExportInfoFileHandle> fileHandles) {
		if (_updatedFiles == null) {
			_updatedFiles = new LinkedHashSet<ExportInfoFileHandle>();
		}
		_updatedFiles.addAll(fileHandles);
	}

	/**
	 * Uses a list, so duplicate pairs are kept in insertion order.
	 */
	void addMovedFile(Pair<ExportInfoFileHandle, ExportInfoFileHandle> movedPair) {
		_movedFiles.add(movedPair);
	}

	// Elements

	@Override
	public Collection<ExportInfo> getCreatedElements() {
		// Returns the live list from the map, so later addElement calls with this status show up
		// in it.
		return _exportInfosByStatus.get(ExportStatus.CREATED);
	}

	@Override
	public Collection<ExportInfo> getUpdatedElements() {
		return _exportInfosByStatus.get(ExportStatus.UPDATED);
	}

	@Override
	public Collection<ExportInfo> getDeletedElements() {
		return _exportInfosByStatus.get(ExportStatus.DELETED);
	}

	@Override
	public Collection<ExportInfo> getMovedElements() {
		return _exportInfosByStatus.get(ExportStatus.MOVED);
	}

}
