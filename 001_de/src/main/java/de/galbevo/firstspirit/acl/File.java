/*
 * Describes one project-directory file by its path, length, modification time and CRC32. It also
 * stores the id, UID and tag of a linked element, an ACL id and an optional last-update time.
 * Identity rests on the path alone: two instances with the same path are equal even if their other
 * fields differ.
 */
package de.galbevo.firstspirit.acl;

import java.io.Serializable;

/**
 * Dateien im Projektverzeichnis
 */
public class File implements Serializable {

    private static final long serialVersionUID = 2127221484042949291L;

    private String _path;

    private long _length;

    private long _lastModified;

    private long _crc32;

    private long _elementId;

    private String _elementUid;

    private String _elementTag;

    private long _acl;

    /**
     * Boxed, so an update time that was never set stays null instead of 0.
     */
    private Long _lastUpdate;

    public String getPath() {
        return _path;
    }

    public void setPath(String path) {
        _path = path;
    }

    public long getLength() {
        return _length;
    }

    public void setLength(long length) {
        _length = length;
    }

    public long getLastModified() {
        return _lastModified;
    }

    public void setLastModified(long lastModified) {
        _lastModified = lastModified;
    }

    public long getCrc32() {
        return _crc32;
    }

    public void setCrc32(long crc32) {
        _crc32 = crc32;
    }

    public long getAcl() {
        return _acl;
    }

    public void setAcl(long acl) {
        _acl = acl;
    }

    public long getLastUpdate() {
        // Returns -1 while touchLastUpdate has never been called; for example, a fresh File
        // reports -1, and after touchLastUpdate(1000) it reports 1000.
        return _lastUpdate == null ? -1 : _lastUpdate;
    }

    public void touchLastUpdate(long lastUpdate) {
        _lastUpdate = lastUpdate;
    }

    public long getElementId() {
        return _elementId;
    }

    public void setElementId(long elementId) {
        _elementId = elementId;
    }

    public String getElementUid() {
        return _elementUid;
    }

    public void setElementUid(String elementUid) {
        _elementUid = elementUid;
    }

    public String getElementTag() {
        return _elementTag;
    }

    public void setElementTag(String elementTag) {
        _elementTag = elementTag;
    }

    @Override
    public int hashCode() {
        // The path must be set before hashing; a null path throws NullPointerException here and in
        // equals.
        return _path.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this || (obj instanceof File && _path.equals(((File) obj).getPath()));
    }
}
