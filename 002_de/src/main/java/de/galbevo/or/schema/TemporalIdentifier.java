package de.galbevo.or.schema;

import java.util.UUID;

/**
 * Identifier of a temporal row: the id plus its validity and release timestamps.
 */
public interface TemporalIdentifier extends Identifier
{
	public long getId();

	public long getValidFrom();

	public long getValidTo();

	public long getReleaseTo();

	/**
	 * Returns a TemporalIdentifier so calls can be chained; whether it is this or a copy depends
	 * on the implementation.
	 */
	public TemporalIdentifier setValidFrom(long timestamp);

	public TemporalIdentifier setReleaseTo(long timestamp);

	/** The global id of the entity, or null if not known. */
	public UUID getGid();

	public void setGid(UUID gid);
}
