/*
 * Immutable, serializable key for a session handler, made of project id, schema id and a
 * release-or-current flag, plus an optional schema uid. Equality and hashing use only the project
 * id, the schema id and the flag, so two identifiers that differ only in schema uid are equal.
 */
package de.galbevo.firstspirit.manager;

import java.io.Serializable;

/**
 * Instances of this class represent a unique identification of
 * {@link de.galbevo.firstspirit.client.gui.schemaview.RebuildSessionHandler}s.
 *
 * @see de.galbevo.firstspirit.manager.SessionManager
 */
public final class SessionHandlerIdentifier implements Serializable {

	private static final long serialVersionUID = 0L;

	private final long _projectId;
	private final long _schemaId;
	private final String _schemaUid;
	private final boolean _release;

	/**
	 * Leaves the schema uid null.
	 */
	public SessionHandlerIdentifier( final long projectId, final long schemaId,
									 final boolean release ) {
		this( projectId, schemaId, null, release );
	}

	public SessionHandlerIdentifier( final long projectId, final long schemaId,
									 final String schemaUid, final boolean release ) {
		_projectId = projectId;
		_schemaId = schemaId;
		_schemaUid = schemaUid;
		_release = release;
	}

	public long getProjectId() {
		return _projectId;
	}

	public boolean isRelease() {
		return _release;
	}

	public long getSchemaId() {
		return _schemaId;
	}

	public String getSchemaUid() {
		return _schemaUid;
	}

	@Override
	public int hashCode() {
		// The shift binds tighter than the XOR. Example: projectId 4096 and schemaId 5 give
		// 4096>>>11 = 2 and 2^5 = 7; release adds 13 for 20, and current stays 7.
		return _release ? ((int)(_projectId >>> 11 ^ _schemaId)) + 13 : ((int)(_projectId >>> 11 ^ _schemaId));
	}

	@Override
	public boolean equals( final Object o ) {
		return this == o || !( o == null || getClass() != o.getClass() ) && equals( (SessionHandlerIdentifier)o );

	}

	private boolean equals( final SessionHandlerIdentifier that ) {
		return _projectId == that._projectId && _schemaId == that._schemaId && _release == that._release;
	}

	@Override
	public String toString() {
		// The schema uid is not printed, matching its absence from equality.
		return super.toString() + "{project-id=" + _projectId + ", schema-id=" + _schemaId + ( _release ? ", release}" : ", current}" );
	}
}
