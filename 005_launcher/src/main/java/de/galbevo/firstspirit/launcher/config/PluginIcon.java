package de.galbevo.firstspirit.launcher.config;

/**
 * Holds a plugin icon's URL and, when the descriptor embeds data, its Base64-decoded bytes.
 */
public class PluginIcon
{
    private String _url;
    private byte[] _bytes;

    public String getUrl()
    {
        return _url;
    }

    public void setUrl(String url)
    {
        this._url = url;
    }

    public byte[] getBytes()
    {
        return _bytes;
    }

    public void setBytes(byte[] bytes)
    {
        this._bytes = bytes;
    }
}
