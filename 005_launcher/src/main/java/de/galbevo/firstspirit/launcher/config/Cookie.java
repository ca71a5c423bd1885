package de.galbevo.firstspirit.launcher.config;

/**
 * Cookie has for each Configuration a discrete set of Cookies.
 */
@LegacySupported
public class Cookie
{
    private String _name;
    private String _value;

    @LegacySupported
    public String getName()
    {
        return _name;
    }

    /**
     * The setters are package-private, so cookies are filled only by code in this package, such as
     * the configuration parser.
     */
    void setName(final String value)
    {
        _name = value;
    }

    @LegacySupported
    public String getValue()
    {
        return _value;
    }

    void setValue(final String value)
    {
        _value = value;
    }
}
