package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.ServerConfiguration;
import de.galbevo.firstspirit.server.configuration.ServerProperty;

import java.util.Optional;
import java.util.Set;

/**
 * Accesses the server configuration.
 */
public interface ServerConfigurationAgent
{
    /**
     * Type information for {@link SpecialistsBroker#requestSpecialist(SpecialistType)}.
     */
    SpecialistType<ServerConfigurationAgent> TYPE = new SpecialistType<ServerConfigurationAgent>()
    {
    };

    /**
     * Returns a server property specified by the given parameter
     *
     * @param property Defines the server property to return the value for
     * @return An {@link java.util.Optional} describing the particular value or an empty Optional if no
     * value is set for the given property
     */
    <PROPERTY_TYPE> Optional<PROPERTY_TYPE> getServerProperty(ServerProperty<PROPERTY_TYPE> property);

    /**
     * Sets a server property.
     *
     * @param property Defines the server property to set the value for
     * @param value    The {@link Object} that stores the value of the {@code property}. You have to ensure the object's
     *                 type matches the type that is specified in the {@link ServerProperty}
     */
    <PROPERTY_TYPE> void setServerProperty(ServerProperty<PROPERTY_TYPE> property, PROPERTY_TYPE value);

    /**
     * Returns the set of hosts which the login service allows as redirection targets.
     *
     * @return Set of allowed hosts and/or IP addresses.
     */
    Set<String> getAllowedRedirectHosts();

    /**
     * Returns all server configuration parameters.
     *
     * @return Server configuration
     * @see de.galbevo.firstspirit.access.ServerConfiguration
     */
    ServerConfiguration getServerConfiguration();
}
