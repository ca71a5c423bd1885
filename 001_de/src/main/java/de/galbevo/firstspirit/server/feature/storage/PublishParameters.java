/*
 * Holds the data describing one published feature file: the file, a UUID string, display name,
 * creation time, project id and name, and optionally the release flag and revision id. Both
 * constructors reject a null or malformed UUID. Equality and hashing use the UUID and creation
 * time, while ordering uses the UUID alone.
 */
package de.galbevo.firstspirit.server.feature.storage;

import de.galbevo.firstspirit.access.feature.FeatureParameters;

import java.io.File;
import java.io.Serializable;
import java.util.UUID;

/**
 * Defines the parameters needed for publishing a feature location file.
 */
public class PublishParameters implements Serializable, Comparable<PublishParameters>
{
    private static final long serialVersionUID = 2L;

    private File _file;
    private String _uuid;
    private String _displayName;
    private Long _creationTime;
    private long _projectId;
    private String _projectName;
    private boolean _release;
    private long _revisionId;

    /**
     * Here the release flag stays false and the revision id stays 0; only the FeatureParameters
     * constructor sets them.
     */
    public PublishParameters(final File file, final String uuid, final String displayName, final long creationTime, final long projectId, final String projectName)
    {
        _file = file;
        _uuid = uuid;
        _displayName = displayName;
        _creationTime = creationTime;
        _projectId = projectId;
        _projectName = projectName;

        // The null check runs after the fields are assigned, but an exception means no instance is
        // ever returned.
        if (_uuid == null)
        {
            throw new IllegalArgumentException("Expected not null UUID");
        }

        //Fail fast with test
        UUID.fromString(uuid);
    }

    public PublishParameters(final File file, final FeatureParameters parameters, final String projectName)
    {
        // The gid is converted to a String and must parse as a UUID, or the delegated constructor
        // throws IllegalArgumentException.
        this(file, parameters.getGid().toString(), parameters.getFeatureName(), parameters.getCreationTime(), parameters.getProjectId(), projectName);
        _release = parameters.isRelease();
        _revisionId = parameters.getRevisionId();
    }

    public boolean isRelease()
    {
        return _release;
    }

    public long getRevisionId()
    {
        return _revisionId;
    }

    public long getProjectId()
    {
        return _projectId;
    }

    public String getProjectName()
    {
        return _projectName;
    }

    public String getDisplayName()
    {
        return _displayName;
    }

    public String getUuid()
    {
        return _uuid;
    }

    public long getCreationTime()
    {
        // The field is a boxed Long filled from a long in the constructor, so unboxing here has a
        // value to read.
        return _creationTime;
    }

    public File getFile()
    {
        return _file;
    }

    @Override
    public int compareTo(final PublishParameters o)
    {
        // Only the UUID is compared. Two instances with the same UUID but different creation times
        // compare as 0 even though equals() returns false.
        return _uuid.compareTo(o.getUuid());
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof PublishParameters))
        {
            return false;
        }

        final PublishParameters that = (PublishParameters) o;

        if (_creationTime != null ? !_creationTime.equals(that._creationTime) : that._creationTime != null)
        {
            return false;
        }
        if (_uuid != null ? !_uuid.equals(that._uuid) : that._uuid != null)
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // This uses the same two fields as equals(), so equal objects hash alike. The standard 31
        // multiplier mixes the UUID hash with the creation time hash.
        int result = _uuid != null ? _uuid.hashCode() : 0;
        result = 31 * result + (_creationTime != null ? _creationTime.hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        // super.toString() is Object's class-name-and-hash form, appended after the closing brace.
        return "PublishParameters{" +
                "_file=" + _file +
                ", _uuid='" + _uuid + '\'' +
                ", _displayName='" + _displayName + '\'' +
                ", _projectId=" + _projectId +
                ", _projectName='" + _projectName + '\'' +
                ", _creationTime='" + _creationTime + '\'' +
                ", _release='" + _release + '\'' +
                ", _revisionId='" + _revisionId + '\'' +
                "} " + super.toString();
    }
}
