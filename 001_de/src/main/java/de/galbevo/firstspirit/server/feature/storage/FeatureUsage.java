/*
 * Records one read of a published feature: host, address, time, project id, system user id, server
 * user, symbolic host name and the operating-system user of the JVM that created it. equals,
 * hashCode and sameOrigin compare the same set of fields, which leaves out the symbolic host name.
 * compareTo orders usages by timestamp alone.
 */
package de.galbevo.firstspirit.server.feature.storage;

import java.io.Serializable;

public class FeatureUsage implements Serializable, Comparable<FeatureUsage> {

    private static final long serialVersionUID = -1;

    private String _hostname;

    private String _ipAddress;

    /**
     * _timestamp is a boxed Long and stays null after the no-arg constructor. Until it is set,
     * getTimestamp, equals, sameOrigin, hashCode and compareTo throw NullPointerException.
     */
    private Long _timestamp;

    private long _projectId;

    private long _systemUser;

    private String _user;

    private String _symbolicHostname;

    private String _nativeUser;

    FeatureUsage() {
    }

    FeatureUsage(String hostname, String ipAddress,
                 long timestamp, long projectId, String projectName, long systemUser,
                 String user, String symbolicHostname) {

        _hostname = hostname;
        _ipAddress = ipAddress;
        _timestamp = timestamp;
        _projectId = projectId;
        _systemUser = systemUser;
        _user = user;
        _symbolicHostname = symbolicHostname;
        // This value is not a parameter. It comes from the user.name property of the JVM creating
        // the record, which is the operating-system account running it, not the feature user.
        _nativeUser = System.getProperty("user.name");
    }

    public String getHostname() {
        return _hostname;
    }

    public String getIpAddress() {
        return _ipAddress;
    }

    public long getTimestamp() {
        return _timestamp;
    }

    public long getProjectId() {
        return _projectId;
    }

    public long getSystemUser() {
        return _systemUser;
    }

    public String getUser() {
        return _user;
    }

    public String getNativeUser() {
        return _nativeUser;
    }

    public String getSymbolicHostname() {
        return _symbolicHostname;
    }

    @Override
    public String toString() {
        return "FeatureUsage{" +
                "_hostname='" + _hostname + '\'' +
                ", _ipAddress='" + _ipAddress + '\'' +
                ", _timestamp=" + _timestamp +
                ", _projectId=" + _projectId +
                ", _systemUser=" + _systemUser +
                ", _user='" + _user + '\'' +
                ", _symbolicHostname='" + _symbolicHostname + '\'' +
                ", _nativeUser='" + _nativeUser + '\'' +
                "} " + super.toString();
    }

    /**
     * Performs the same field checks as equals but without the identity and type tests, so that
     * must not be null.
     */
    public boolean sameOrigin(FeatureUsage that) {
        if (_projectId != that._projectId) return false;
        if (_systemUser != that._systemUser) return false;
        if (!_timestamp.equals(that._timestamp)) return false;
        if (_hostname != null ? !_hostname.equals(that._hostname) : that._hostname != null) return false;
        if (_ipAddress != null ? !_ipAddress.equals(that._ipAddress) : that._ipAddress != null)
            return false;
        if (_nativeUser != null ? !_nativeUser.equals(that._nativeUser) : that._nativeUser != null) return false;
        if (_user != null ? !_user.equals(that._user) : that._user != null) return false;

        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FeatureUsage)) return false;
        FeatureUsage that = (FeatureUsage) o;
        if (_projectId != that._projectId) return false;
        if (_systemUser != that._systemUser) return false;
        if (!_timestamp.equals(that._timestamp)) return false;
        if (_hostname != null ? !_hostname.equals(that._hostname) : that._hostname != null) return false;
        if (_ipAddress != null ? !_ipAddress.equals(that._ipAddress) : that._ipAddress != null)
            return false;
        if (_nativeUser != null ? !_nativeUser.equals(that._nativeUser) : that._nativeUser != null) return false;
        if (_user != null ? !_user.equals(that._user) : that._user != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal usages hash alike. The expression
        // (int)(v ^ (v >>> 32)) folds each 64-bit value into 32 bits.
        int result = _hostname != null ? _hostname.hashCode() : 0;
        result = 31 * result + (_ipAddress != null ? _ipAddress.hashCode() : 0);
        result = 31 * result + (int) (_timestamp ^ (_timestamp >>> 32));
        result = 31 * result + (int) (_projectId ^ (_projectId >>> 32));
        result = 31 * result + (int) (_systemUser ^ (_systemUser >>> 32));
        result = 31 * result + (_user != null ? _user.hashCode() : 0);
        result = 31 * result + (_nativeUser != null ? _nativeUser.hashCode() : 0);
        return result;
    }

    @Override
    public int compareTo(FeatureUsage o) {
        // Ordering uses time only, so two usages with equal timestamps compare as 0 even when
        // equals is false, and a sorted set would keep just one of them.
        return _timestamp.compareTo(o.getTimestamp());
    }
}
