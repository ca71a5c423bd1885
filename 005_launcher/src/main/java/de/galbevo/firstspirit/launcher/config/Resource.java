/*
 * Describes a downloadable file such as a runtime, jar or policy: its version, URL, expected CRC,
 * optional SHA-256 digest and size. Configuration fills it from a resources element, where the CRC
 * is required and the size is optional and defaults to 0. getName derives the file name from the
 * URL path. For example, a path "/dir/app.jar" gives "app.jar", and a path ending in "/" gives an
 * empty name. A null or malformed URL gives null.
 */
package de.galbevo.firstspirit.launcher.config;

import java.net.MalformedURLException;
import java.net.URL;

import org.jetbrains.annotations.Nullable;

/**
 * The Resource represents a File with a version and an URL.
 */
@LegacySupported
public class Resource
{
    private String _version;
    private long _crc;
    private long _size;
    private String _sha256;
    private String _url;

    @LegacySupported
    public String getVersion()
    {
        return _version;
    }

    public void setVersion(String version)
    {
        _version = version;
    }

    @LegacySupported
    public long getCrc()
    {
        return _crc;
    }

    public void setCrc(long crc)
    {
        _crc = crc;
    }

    @LegacySupported
    public String getUrl()
    {
        return _url;
    }

    @LegacySupported
    @Nullable
    public String getName()
    {
        try
        {
            if (_url == null)
            {
                return null;
            }
            final String path = new URL(_url).getPath();
            return path.substring(path.lastIndexOf('/') + 1);
        }
        catch (MalformedURLException e)
        {
            return null;
        }
    }

    public void setUrl(final String url)
    {
        _url = url;
    }

    @Nullable
    public String getSha256()
    {
        return _sha256;
    }

    public void setSha256(final String sha256)
    {
        // An empty digest is stored as null, so callers can test for null alone.
        _sha256 = sha256 != null && !sha256.isEmpty() ? sha256 : null;
    }

    public long getSize()
    {
        return _size;
    }

    public void setSize(final long size)
    {
        _size = size;
    }
}
