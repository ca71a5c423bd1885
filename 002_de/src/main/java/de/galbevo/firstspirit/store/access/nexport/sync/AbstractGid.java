/*
 * Base for global ids tied to a UUID: subclasses supply the UUID, and initializeIds derives two
 * longs from it. Equality compares UUIDs, while the hash uses _id, which is equal for equal UUIDs.
 */
package de.galbevo.firstspirit.store.access.nexport.sync;

import java.util.UUID;

/**
 * Global ID derived from a UUID.
 */
@SuppressWarnings("UnusedDeclaration")
public abstract class AbstractGid {

	private long _id;
	private long _projectId;

	public abstract UUID getUUID();

	public long getId() {
		return _id;
	}

	public long getProjectId() {
		return _projectId;
	}

	@Override
	public String toString() {
		return getUUID().toString();
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into an int by XOR-ing its high and low halves.
		return (int) (_id ^ (_id >>> 32));
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj instanceof AbstractGid) {
			final AbstractGid other = (AbstractGid) obj;
			return getUUID().equals(other.getUUID());
		} else {
			return false;
		}
	}

	/**
	 * Packs the UUID's high and low 64 bits into 16 bytes and hashes them with
	 * SyncUtil.getMD5Hash. It reads bytes 0 to 7 of the hash as _id and bytes 8 to 15 as
	 * _projectId.
	 */
	void initializeIds() {
		final UUID uuid = getUUID();
		byte[] buffer = new byte[16];
		SyncUtil.longToBytes(uuid.getMostSignificantBits(), buffer, 0);
		SyncUtil.longToBytes(uuid.getLeastSignificantBits(), buffer, 8);
		buffer = SyncUtil.getMD5Hash(buffer);
		_id = SyncUtil.bytesToLong(buffer, 0);
		_projectId = SyncUtil.bytesToLong(buffer, 8);
	}

}
