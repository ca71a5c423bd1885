package de.galbevo.firstspirit.access.feature;

import java.io.Serializable;
import java.util.UUID;

/**
 * Diese Klasse stellt Metadaten für Features bereit.
 */
public class FeatureMeta implements Serializable, Comparable<FeatureMeta> {
	private static final long serialVersionUID = 2;

	private String _fileName;
	private String _displayName;
	private String _projectName;
	private String _symbolicHostname;

	private long _revisionId;
	private boolean _release;

	/**
	 * The uuid is kept as a string, and getUuid parses it again on every call.
	 */
	private String _uuid;
	private String _hostname;
	private String _ipAddress;
	private long _creationTime;
	private long _projectId;
	private long _systemUser;
	private String _creator;
	private String _nativeUser;

	/*
	 * Leerer Konstruktor für die Deserialisierung
	 */
	FeatureMeta() {
		// do nothing
	}

	/**
	 * Constructs a FeatureMeta object for the given values; the native user is taken from the system property "user.name".
	 */
	public FeatureMeta(
		final String fileName,
		final String displayName,
		final UUID uuid,
		final String hostname,
		final String ipAddress,
		final long creationTime,
		final long projectId,
		final String projectName,
		final long systemUser,
		final String creator,
		final String symbolicHostname,
		final long revisionId,
		final boolean release) {
		_fileName = fileName;
		_displayName = displayName;
		_projectName = projectName;
		_symbolicHostname = symbolicHostname;
		_revisionId = revisionId;
		_release = release;
		// uuid must not be null, otherwise toString on it throws NullPointerException.
		_uuid = uuid.toString();
		_hostname = hostname;
		_ipAddress = ipAddress;
		_creationTime = creationTime;
		_projectId = projectId;
		_systemUser = systemUser;
		_creator = creator;
		// Taken from the JVM running this constructor, not from any argument. It is null if the
		// property is unset.
		_nativeUser = System.getProperty("user.name");
	}

	public long getRevisionId() {
		return _revisionId;
	}

	public boolean isRelease() {
		return _release;
	}


	/**
	 * Returns the uuid of the feature
	 */
	public UUID getUuid() {
		// Parses the string on each call and returns a new UUID. It throws if _uuid is null, as
		// after the empty constructor.
		return UUID.fromString(_uuid);
	}

	/**
	 * Returns the hostname for this feature
	 */
	public String getHostname() {
		return _hostname;
	}

	/**
	 * Returns the ipAddress of the creator
	 */
	public String getIpAddress() {
		return _ipAddress;
	}

	/**
	 * Returns the creation time of this feature
	 */
	public long getCreationTime() {
		return _creationTime;
	}

	/**
	 * Returns the id of the project the feature is/was a part of
	 */
	public long getProjectId() {
		return _projectId;
	}

	/**
	 * Returns the id of the system user who created the feature
	 */
	public long getSystemUser() {
		return _systemUser;
	}

	/**
	 * Returns the creator name
	 */
	public String getCreator() {
		return _creator;
	}

	/**
	 * Gibt den Displaynamen des Features zurück
	 */
	public String getDisplayName() {
		return _displayName;
	}

	/**
	 * compares the given object with this instance
	 */
	@Override
	public boolean equals(final Object obj) {
		//----------------------------------------------------------------------
		// check trivial cases
		//----------------------------------------------------------------------
		if (this == obj) {
			return true;
		}

		if (!(obj instanceof FeatureMeta)) {
			return false;
		}

		//----------------------------------------------------------------------
		// compare the values
		//----------------------------------------------------------------------
		final FeatureMeta that = (FeatureMeta) obj;
		// Equality uses only creation time and uuid. Names, hosts, addresses and user fields are
		// ignored.
		if (this._creationTime != that._creationTime) {
			return false;
		}

		if (this._uuid != null ? !this._uuid.equals(that._uuid) : that._uuid != null) {
			return false;
		}

		return true;
	}

	/**
	 * Provides the hashcode for this instance
	 */
	@Override
	public int hashCode() {
		int result = _uuid != null ? _uuid.hashCode() : 0;
		// Uses the same two fields as equals, as 31 * uuid hash + folded time. For example, uuid
		// hash 1 and time 2 give 31 * 1 + 2 = 33.
		result = 31 * result + (int) (this._creationTime ^ (this._creationTime >>> 32));
		return result;
	}

	/**
	 * compares this instance to the given one by uuid.
	 */
	@Override
	public int compareTo(final FeatureMeta o) {
		// Orders by the uuid string alone, ignoring creation time. It throws NullPointerException
		// if either uuid is null.
		return _uuid.compareTo(o._uuid);
	}

	/**
	 * Gibt den Dateinamen des Features zurück.
	 */
	public String getFilename() {
		return _fileName;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("FeatureMeta");
		sb.append("{_fileName='").append(_fileName).append('\'');
		sb.append(", _displayName='").append(_displayName).append('\'');
		sb.append(", _projectName='").append(_projectName).append('\'');
		sb.append(", _symbolicHostname='").append(_symbolicHostname).append('\'');
		sb.append(", _uuid='").append(_uuid).append('\'');
		sb.append(", _hostname='").append(_hostname).append('\'');
		sb.append(", _ipAddress='").append(_ipAddress).append('\'');
		sb.append(", _creationTime=").append(_creationTime);
		sb.append(", _projectId=").append(_projectId);
		sb.append(", _systemUser=").append(_systemUser);
		sb.append(", _creator='").append(_creator).append('\'');
		sb.append(", _nativeUser='").append(_nativeUser).append('\'');
		// Appends Object.toString after the closing brace, so the class name and identity hash
		// follow the field list.
		sb.append('}').append(' ').append(super.toString());
		return sb.toString();
	}

	public String getProjectName() {
		return _projectName;
	}

	public String getSymbolicHostname() {
		return _symbolicHostname;
	}

	public String getNativeUser() {
		return _nativeUser;
	}
}
