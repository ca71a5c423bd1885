package de.galbevo.firstspirit.server.module;

import java.io.Serializable;

/**
 * Unmodifiable value class containing information about a resource file: its location,
 * CRC and information if this resource is trusted.
 */
public final class ResourceFileInfo implements Serializable {
    private static final long serialVersionUID = 1;

    private final String _path;
    private final long _crc;
    private final boolean _trusted;

    /**
     * @param path Path of the file.
     * @param crc The CRC.
     * @param trusted If the signature of the resource file could be verified.
     */
    ResourceFileInfo(final String path, final long crc, final boolean trusted) {
        _path = path;
        _crc = crc;
        _trusted = trusted;
    }

    /**
     * @return The path of the file.
     */
    public String getPath() {
        return _path;
    }

    /**
     * @return The CRC.
     */
    public long getCrc() {
        return _crc;
    }

    /**
     * @return If the signature of the resource file could be verified. If the signature could
     * not be verified, {@code false} will be returned.
     */
    public boolean isResourceTrusted() {
        return _trusted;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // The CRC is folded to an int the same way Long.hashCode does. The trusted flag is
        // excluded, which matches equals.
        return _path.hashCode() * 31 ^ (int) (_crc ^ (_crc >>> 32));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object o) {
        return o == this || (o instanceof ResourceFileInfo && equals((ResourceFileInfo) o));
    }

    private boolean equals(final ResourceFileInfo o) {
        // The trusted flag is ignored, so infos that differ only in trust are equal.
        return _path.equals(o._path) && _crc == o._crc;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return super.toString() + '{' + _path + ',' + _crc + '}';
    }

}
