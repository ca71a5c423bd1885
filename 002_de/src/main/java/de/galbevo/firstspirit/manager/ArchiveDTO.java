package de.galbevo.firstspirit.manager;

/**
 * Individual descriptor for an installed archive.
 */
public class ArchiveDTO implements ArchiveTransferable {

	/**
	 * As the DTO-Class implements {@link java.io.Serializable}, you must
	 * set a serialVersionUID to keep compatibility with your validated
	 * container java serialization data beyond modifications on your class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * This is the only field that equals and hashCode read. Changing it on an instance held in a
	 * hash set or map makes that instance impossible to find again.
	 */
	private long _id;

	/**
	 * Returns the id of this archive
	 */
	public long getId() {
		return _id;
	}

	/**
	 * Sets the id of this archive
	 */
	public void setId(final long id) {
		_id = id;
	}

	private String _filename;

	/**
	 * Returns the filename of this archive.
	 */
	public String getFilename() {
		return _filename;
	}

	/**
	 * Sets the filename of this archive.
	 */
	public void setFilename(final String filename) {
		_filename = filename;
	}

	private long _creationTime;

	/**
	 * Returns the time this store was archived.
	 */
	public long getCreationTime() {
		return _creationTime;
	}

	/**
	 * Sets the time this store was archived.
	 */
	public void setCreationTime(final long creationTime) {
		_creationTime = creationTime;
	}

	private long _entryCount;

	/**
	 * Returns the number of entries contained in this archive.
	 */
	public long getEntryCount() {
		return _entryCount;
	}

	/**
	 * Sets the number of entries contained in this archive.
	 */
	public void setEntryCount(final long entryCount) {
		_entryCount = entryCount;
	}

	private long _byteCount;

	/**
	 * Returns the size of this archive in bytes.
	 */
	public long getByteCount() {
		return _byteCount;
	}

	/**
	 * Sets the size of this archive in bytes.
	 */
	public void setByteCount(final long byteCount) {
		_byteCount = byteCount;
	}

	private int _storeVersion;

	/**
	 * Returns the FirstSpirit store format version of this archive.
	 */
	public int getStoreVersion() {
		return _storeVersion;
	}

	/**
	 * Sets the FirstSpirit store format version of this archive.
	 */
	public void setStoreVersion(final int storeVersion) {
		_storeVersion = storeVersion;
	}

	private long _revertRevisionId;

	public long getRevertRevisionId() {
		return _revertRevisionId;
	}

	public void setRevertRevisionId(final long revertRevisionId) {
		_revertRevisionId = revertRevisionId;
	}

	private boolean _fileExists;

	public boolean getFileExists() {
		return _fileExists;
	}

	public void setFileExists(final boolean fileExists) {
		_fileExists = fileExists;
	}

	@Override
	public int hashCode() {
		// Folds the high and low 32 bits of the id into one int, the same way Long.hashCode does,
		// so the hash stays consistent with equals.
		return (int) (_id ^ (_id >>> 32));
	}

	@Override
	public boolean equals(final Object obj) {
		// Identity rests on the id alone, so two descriptors with the same id but different
		// filenames or counts compare as equal. Subclasses also match, because the check uses
		// instanceof.
		return (obj == this) || ((obj instanceof ArchiveDTO) && (_id == ((ArchiveDTO) obj).getId()));
	}

}
