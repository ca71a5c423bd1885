package de.galbevo.firstspirit.server.configuration;

/**
 * A typed server property, see {@link ServerProperties}.
 */
public interface ServerProperty<PROPERTY_TYPE>
{

    /**
     * Returns the name of the property provided on initialisation.
     * @return the name of the property
     */
    public String getName();
}
