/*
 * Stores one archive's metadata as an entity through the Berkeley DB persist API, and converts to
 * and from ArchiveDTO by copying every field. Identity rests on the generated id alone.
 */
package de.galbevo.firstspirit.storage.archive;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.NotPersistent;
import com.sleepycat.persist.model.PrimaryKey;

import de.galbevo.firstspirit.manager.ArchiveDTO;

import java.io.Serializable;

@Entity
public class Archive implements Serializable, ArchiveEntity<ArchiveDTO> {
	private static final long serialVersionUID = 2118999682597629080L;
	/**
	 * Ids are drawn from the sequence named Archive when a new entity is stored.
	 */
	@PrimaryKey(sequence = "Archive")
	private long _id;
	private String _filename;
	private long _creationTime;
	private long _entryCount;
	private long _byteCount;
	private int _storeVersion;
	private long _revertRevisionId;
	/**
	 * Not written to the database; it only travels between the DTO and this object.
	 */
	@NotPersistent
	private boolean _fileExists;

	/** for serialisation. */
	Archive() {
	}

	Archive(final ArchiveDTO transferable) {
		this._id = transferable.getId();
		this._filename = transferable.getFilename();
		this._creationTime = transferable.getCreationTime();
		this._entryCount = transferable.getEntryCount();
		this._byteCount = transferable.getByteCount();
		this._storeVersion = transferable.getStoreVersion();
		this._revertRevisionId = transferable.getRevertRevisionId();
		this._fileExists = transferable.getFileExists();
	}

    @Override
	public ArchiveDTO toTransferable() {
		final ArchiveDTO transferable = new ArchiveDTO();
		updateTransferable(transferable);
		return transferable;
	}

    @Override
	public void updateTransferable(final ArchiveDTO obj) {
		obj.setId(this._id);
		obj.setFilename(this._filename);
		obj.setCreationTime(this._creationTime);
		obj.setEntryCount(this._entryCount);
		obj.setByteCount(this._byteCount);
		obj.setStoreVersion(this._storeVersion);
		obj.setRevertRevisionId(this._revertRevisionId);
		obj.setFileExists(this._fileExists);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
    public int hashCode() {
		// Folds the 64-bit id into an int: for id 0x100000002 the high word 1 is xored into the
		// low word, giving 3.
		return (int) (this._id ^ (this._id >>> 32));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj) {
		// Only the id is compared, matching hashCode, so records with the same id but different
		// file names are equal.
		return (obj == this) || (obj instanceof Archive && this._id == ((Archive) obj)._id);
	}
}
