/*
 * Represents one file from an ACL File record as a FileEntry: its path, the uid of the store
 * element it belongs to, and that element's uid type, resolved from the element tag. from returns
 * null for files that have no element uid. The name and extension are derived from the path on
 * first request and cached. getElement loads the referenced element through a StoreElementAgent
 * when both a uid type and a context are present.
 */
package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.acl.File;
import de.galbevo.firstspirit.agency.StoreElementAgent;
import de.galbevo.firstspirit.scheduling.agency.FileEntry;
import de.galbevo.firstspirit.store.access.StoreElements;

import java.util.NoSuchElementException;
import java.util.Objects;

public class FileEntryImpl implements FileEntry {

	static final String PATH_MUST_NOT_BE_NULL = "Path must not be null";
	static final String UID_MUST_NOT_BE_NULL = "UID must not be null";

	private final String _path;
	private final String _uid;
	private final IDProvider.UidType _uidType;

	private String _name;
	private String _extension;

	FileEntryImpl(String path, String uid, IDProvider.UidType uidType) {
		_path = Objects.requireNonNull(path, PATH_MUST_NOT_BE_NULL);
		_uid = Objects.requireNonNull(uid, UID_MUST_NOT_BE_NULL);
		_uidType = uidType;
	}

	/**
	 * Files not linked to any store element yield null instead of an entry.
	 */
	static FileEntryImpl from(File aclFile) {
		final String uid = aclFile.getElementUid();
		if (uid == null) {
			return null;
		}

		return new FileEntryImpl(aclFile.getPath(), uid, resolveUidType(aclFile.getElementTag()));
	}

	/**
	 * Maps an element tag to its uid type; a null or unknown tag gives null, which later makes
	 * getElement return null.
	 */
	static IDProvider.UidType resolveUidType(String elementTag) {
		if (elementTag != null) {
			try {
				final StoreElements.Features features = StoreElements.getFeatures(elementTag);
				return features.uidType();
			} catch (NoSuchElementException e) {
				// unknown element tag
			}
		}

		return null;
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		if (_name == null) {
			// Example with '/' as separator: "a/b/c.txt" gives index 4 and the name "c.txt"; a
			// path without a separator gives index 0 and the whole path.
			final int index = _path.lastIndexOf(java.io.File.separatorChar) + 1;
			if (index > 0) {
				_name = _path.substring(index);
			} else {
				_name = _path;
			}
		}

		return _name;
	}

	/** {@inheritDoc} */
	@Override
	public String getExtension() {
		if (_extension == null) {
			// For "a/b/c.txt" the last dot is at 5, so the extension is "txt"; a path without a
			// dot caches the empty string.
			final int index = _path.lastIndexOf('.') + 1;
			if (index > 0) {
				_extension = _path.substring(index);
			} else {
				_extension = "";
			}
		}

		return _extension;
	}

	/** {@inheritDoc} */
	@Override
	public String getPath() {
		return _path;
	}

	/**
	 * @return the uid of the referenced element in the store
	 */
	@Override
	public String getElementUid() {
		return _uid;
	}

	/**
	 * @return the type of the referenced uid in the store
	 */
	@Override
	public IDProvider.UidType getElementUidType() {
		return _uidType;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IDProvider getElement(BaseContext context, boolean release) {
		// Without a uid type the element cannot be looked up, so null is returned instead of
		// loading.
		if (_uidType == null || context == null) {
			return null;
		}

		StoreElementAgent agent = context.requireSpecialist(StoreElementAgent.TYPE);
		return agent.<IDProvider>loadStoreElement(_uid, _uidType, release);
	}
}
